/*
 * One shared logger. The two-argument out prints the time-stamped line, then the throwable's stack
 * trace, which also goes to standard error.
 */
package com.webperfcenter.util;

import java.time.LocalDateTime;

/**
 * Diagnostic log: each message is a time-stamped line on standard error.
 */
public class Debug {
    public static final Debug log = new Debug();

    public void out(String message) {
        System.err.println(LocalDateTime.now() + " " + message);
    }

    public void out(String message, Throwable thrown) {
        out(message);
        thrown.printStackTrace();
    }
}
