/*
 * Launches the program as a separate process on a fresh temporary workspace, with its output and
 * errors merged into a log beside it. It then polls the X window tree until a window with the
 * expected title is listed and the runtime preferences file has been written. Every failure
 * message carries the log.
 */
package com.dalvinia.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The assembled program, started as a user starts it, with a fresh workspace.
 */
public class StartIT {
    @Test
    public void programStartsAndOpensItsWindow() throws Exception {
        File workspace = new File(Files.createTempDirectory("start").toFile(), "workspace");
        File log = new File(workspace.getParentFile(), "output.txt");
        Process program = new ProcessBuilder(new File("../loadtester").getAbsolutePath(), "-data", workspace.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        File prefs = new File(workspace, ".metadata/.plugins/org.eclipse.core.runtime/.settings/com.dalvinia.rcpcore.prefs");
        try {
            boolean window = false;
            // Checks every 500 ms for up to 90 s. The sleep is the loop's update step, so the
            // first check runs at once, and the loop ends early only when both the window and the
            // file have been seen.
            for (long end = System.currentTimeMillis() + 90_000; !(window && prefs.isFile()) && System.currentTimeMillis() < end; Thread.sleep(500)) {
                assertTrue("the program ended:\n" + Files.readString(log.toPath()), program.isAlive());
                Process windows = new ProcessBuilder("xwininfo", "-root", "-tree").start();
                window = new String(windows.getInputStream().readAllBytes()).contains("\"Load Tester");
            }
            assertTrue("no window titled Load Tester:\n" + Files.readString(log.toPath()), window);
            assertTrue("the first start of the version is kept", Files.readString(prefs.toPath()).contains("last_version_run=7.0.0"));
        } finally {
            // Children are destroyed first, because destroying the parent alone leaves them
            // running.
            program.descendants().forEach(ProcessHandle::destroy);
            program.destroy();
        }
    }
}
