/*
 * Runs the chosen play mode on the selected testcase as a playback job, stores the result list as
 * the testcase's last replay and notifies the repository.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.dalvinia.repository.RepositoryManager;
import com.webperfcenter.trainer.model.Testcase;

/**
 * Replays the selected testcase in a background job; the results are kept as its last replay.
 */
public class PlayAction extends TestcaseAction {
    private final PlayModes _mode;

    public PlayAction(int iconSize, PlayModes mode) {
        super(mode.getName());
        _mode = mode;
    }

    @Override
    public void run() {
        // Copied to a local so that a selection change while the job runs cannot switch the
        // testcase.
        Testcase testcase = _testcase;
        StopEverythingAction.schedule(getText() + ": " + testcase.name, 0, monitor -> {
            try {
                // A replay stopped by cancellation returns its partial results, which are still
                // stored here.
                testcase.lastReplay = _mode.replay(testcase, monitor);
            } catch (InterruptedException e) {
                // On interruption the previous last replay is kept and the repository is not
                // notified.
                return;
            }
            RepositoryManager.getInstance().testcaseChanged(testcase);
        });
    }
}
