/*
 * A stateless singleton whose getSystem returns the same instance. isWindows depends only on the
 * os.name property the JVM reports.
 */
package com.webperfcenter.trainer.server;

/**
 * Facts about the operating system the program runs on.
 */
public class SystemFactory {
    private static final SystemFactory _instance = new SystemFactory();

    public static SystemFactory getInstance() {
        return _instance;
    }

    public SystemFactory getSystem() {
        return this;
    }

    public boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
