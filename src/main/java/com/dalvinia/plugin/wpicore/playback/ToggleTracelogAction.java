/*
 * Check-box action that turns the replay trace on or off by setting a static file shared by all
 * instances. trace appends one timestamped line per call and does nothing while no file is set.
 * Both static methods are synchronized on the class, so lines from concurrent replays are not
 * interleaved and the file cannot change during a write.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.LocalDateTime;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;

/**
 * While checked, replays append each request line and response status to tracelog.txt in the
 * workspace.
 */
public class ToggleTracelogAction extends Action {
    private static File _trace_file;

    public ToggleTracelogAction() {
        super(TextFactory.getText("Trace_log"), AS_CHECK_BOX);
        // A new instance starts checked if tracing is already on, so menus built later match the
        // current state.
        setChecked(_trace_file != null);
    }

    @Override
    public void run() {
        setTraceFile(isChecked() ? new File(Platform.getInstanceLocation().getURL().getFile(), "tracelog.txt") : null);
    }

    /**
     * The file to trace to; null stops tracing.
     */
    public static synchronized void setTraceFile(File file) {
        _trace_file = file;
    }

    public static synchronized void trace(String line) {
        if (_trace_file == null)
            return;
        // The file is opened in append mode and closed for each line, so lines from earlier runs
        // are kept; a write failure is only logged and tracing stays on.
        try (Writer out = new FileWriter(_trace_file, true)) {
            out.write(LocalDateTime.now() + " " + line + System.lineSeparator());
        } catch (IOException e) {
            Debug.log.out("ToggleTracelogAction: unable to write " + _trace_file, e);
        }
    }
}
