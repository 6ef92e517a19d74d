/*
 * Workbench advisor that records itself as a static instance during initialize, opens on a fixed
 * perspective and turns off saving and restoring of workbench state. Files queued by the
 * OpenFileListener are opened once the windows are open.
 */
package com.dalvinia.core;

import com.dalvinia.plugin.wpicore.WpiCore;

import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class CoreAppWorkbenchAdvisor extends WorkbenchAdvisor {

    private static CoreAppWorkbenchAdvisor _instance;
    private final OpenFileListener _file_opener;

    CoreAppWorkbenchAdvisor(OpenFileListener listener) {
        _file_opener = listener;
    }

    @Override
    @SuppressWarnings("restriction")
    public void initialize(IWorkbenchConfigurer configurer) {
        super.initialize(configurer);

        // getInstance returns null until initialize has run.
        _instance = this;

        // get the display onscreen early.
        WpiCore.getDefault().ensureDisplayInitialized();

        // Workbench state is neither saved on exit nor restored at startup.
        configurer.setSaveAndRestore(false);
    }

    @Override
    public boolean openWindows() {
        boolean result = super.openWindows();
        // Queued files are opened only if super.openWindows succeeded.
        if (result) {
            _file_opener.openQueuedFiles();
        }
        return result;
    }

    public String getInitialWindowPerspectiveId() {
        return "com.dalvinia.plugin.wpicore.perspective.WebPerformancePerspective";
    }

    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new CoreWorkbenchWindowAdvisor(configurer);
    }

    public static CoreAppWorkbenchAdvisor getInstance() {
        return _instance;
    }


}
