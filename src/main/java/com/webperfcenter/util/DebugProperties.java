/*
 * A switch is on only when its property equals "true", ignoring case.
 */
package com.webperfcenter.util;

/**
 * Debug switches, set as Java system properties (-Dname=true).
 */
public class DebugProperties {
    public static boolean getDebugState(String name) {
        return Boolean.getBoolean(name);
    }
}
