/*
 * Gives replays and load tests one job family so that a single call can cancel them all, along
 * with the current recording. schedule wraps a body in a job of that family, delayed by the given
 * milliseconds. stopEverything cancels every job of the family, whether running or still waiting
 * out its delay, then tells the repository's listeners that something changed.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.dalvinia.plugin.wpicore.recording.Recorder;
import com.dalvinia.repository.RepositoryManager;
import com.webperfcenter.util.TextFactory;
import com.webperformance.plugin.wpicore.navigator2.Navigator2;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;

/**
 * Stops the recording, the replays, the load tests and the scheduled load tests.
 */
public class StopEverythingAction extends Action {
    /** The job family of every replay and load test, running or scheduled. */
    public static final Object PLAYBACK = new Object();

    public StopEverythingAction(int iconSize) {
        super(TextFactory.getText("Stop_Everything"));
    }

    @Override
    public void run() {
        stopEverything();
        // The action also clears the navigator status; callers of the static method alone keep it.
        Navigator2.setStatus(null);
    }

    public static void stopEverything() {
        Recorder.stopCurrent();
        // A waiting job, such as a scheduled load test, is removed; a running one only has its
        // monitor flagged and stops where its body checks it.
        Job.getJobManager().cancel(PLAYBACK);
        RepositoryManager.getInstance().fireChanged();
    }

    /**
     * Runs the body in a job of the playback family after the delay (ms).
     */
    public static Job schedule(String name, long delay, ICoreRunnable body) {
        Job job = new Job(name) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    body.run(monitor);
                } catch (CoreException e) {
                    // A CoreException from the body becomes the job's result status.
                    return e.getStatus();
                }
                // Reports cancel whenever the monitor was cancelled, even if the body returned
                // normally.
                return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
            }

            @Override
            public boolean belongsTo(Object family) {
                // Compared by identity, so only the PLAYBACK object itself matches.
                return family == PLAYBACK;
            }
        };
        job.schedule(delay);
        return job;
    }
}
