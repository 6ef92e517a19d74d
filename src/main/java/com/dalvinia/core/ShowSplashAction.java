/*
 * Action that, when run on a live UI thread, shows the custom splash for five seconds over the
 * editor-area bounds computed for the active workbench window.
 */
package com.dalvinia.core;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Workbench action that shows the splash screen for a fixed duration.
 */
public class ShowSplashAction extends Action
{
    private static final int SPLASH_DURATION_MS = 5000; // 5 seconds

    public ShowSplashAction()
    {
        super("Show Splash Screen");
        setId("com.dalvinia.showSplash");
    }

    @Override
    public void run()
    {
        Display display = Display.getCurrent();
        // Display.getCurrent returns null off a UI thread, so run does nothing there or once the
        // display is disposed.
        if (display == null || display.isDisposed()) {
            return;
        }

        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        CustomSplash.showForDuration(display, SPLASH_DURATION_MS,
                CoreWorkbenchWindowAdvisor.computeEditorAreaBounds(window), true);
    }
}
