/*
 * Enables the action only while a recorder runs, rechecking on each repository change; running it
 * asks the current recorder to put the next transactions into a new page.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.dalvinia.repository.RepositoryManager;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.action.Action;

/**
 * While recording: the next transactions go into a new page.
 */
public class StartPageAction extends Action {
    public StartPageAction(int iconSize) {
        super(TextFactory.getText("Start_Page"));
        setEnabled(Recorder.getCurrent() != null);
        RepositoryManager.getInstance().addChangeListener(() -> setEnabled(Recorder.getCurrent() != null));
    }

    @Override
    public void run() {
        Recorder recorder = Recorder.getCurrent();
        // The recorder may have stopped since the action was last enabled.
        if (recorder != null)
            recorder.startPage();
    }
}
