/*
 * Opens a welcome editor once at startup and draws it as one wrapping label with the heading, the
 * engine version and the text. startup shows the splash, finds a window that has an active page,
 * and opens the editor on a shared input that is not persisted. The editor saves nothing and is
 * never dirty.
 */
package com.dalvinia.plugin.wpicore.welcome;

import com.dalvinia.core.CustomSplash;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

/**
 * The welcome page: the program's name, version and main actions.
 */
public class WPWelcomeEditor extends EditorPart {
    public static final String ID = "com.dalvinia.plugin.wpicore.welcome.WPWelcomeEditor";
    private static final int SPLASH_DURATION_MS = 5000;

    /**
     * One input is shared by every opening. exists returning false and a null persistable keep it
     * out of the recently opened list and out of the saved workbench state.
     */
    private static final IEditorInput INPUT = new IEditorInput() {
        public boolean exists() { return false; }
        public ImageDescriptor getImageDescriptor() { return null; }
        public String getName() { return TextFactory.getText("WPWelcomeEditor.title"); }
        public IPersistableElement getPersistable() { return null; }
        public String getToolTipText() { return getName(); }
        public <T> T getAdapter(Class<T> adapter) { return null; }
    };

    /**
     * Shows the splash over the window and opens the welcome page.
     */
    public static void startup() {
        // Display.getCurrent returns a display only when called on a UI thread; on any other
        // thread CustomSplash receives null.
        CustomSplash.showForDuration(Display.getCurrent(), SPLASH_DURATION_MS);
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // During startup there may be no active window yet, in which case the first open window is
        // used.
        if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0)
            window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
        // With no window, or no page in it, the welcome page is skipped without any message.
        if (window == null || window.getActivePage() == null)
            return;
        try {
            // Passing false opens the editor without taking focus from the active part.
            window.getActivePage().openEditor(INPUT, ID, false);
        } catch (PartInitException e) {
            // A failure is only logged, and startup goes on without the welcome page.
            Debug.log.out("WPWelcomeEditor.startup()", e);
        }
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) {
        setSite(site);
        setInput(input);
        // The tab shows the input's name, which for INPUT is the title text.
        setPartName(input.getName());
    }

    @Override
    public void createPartControl(Composite parent) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText(TextFactory.getText("WPWelcomeEditor.heading") + " "
                + SystemProperties.getInstance().getEngineVersion() + "\n\n" + TextFactory.getText("WPWelcomeEditor.text"));
    }

    @Override
    public void setFocus() {
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isDirty() {
        // Never dirty, so closing the editor does not prompt to save.
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }
}
