/*
 * An Eclipse workbench action that opens a modal About dialog for the window it was built with.
 * run() first logs its caller to standard error. It then builds an anonymous JFace Dialog whose
 * area shows the engine version and a license description filled from PrivilegeManager's
 * functional-test privileges, load-test privileges and privilege sets. If building that
 * description throws, a wrapped message label is shown instead. The button bar holds a More...
 * button, which runs the platform's standard About action for the same window, and an OK button
 * left to Dialog's default handling.
 */
package com.dalvinia.core;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.license.PrettyLicenseDescription;
import com.dalvinia.privilege.PrivilegeManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

final class AboutBoxAction extends Action implements ActionFactory.IWorkbenchAction
{
    /**
     * Parents the dialog's shell and is passed to the standard About action; when it is null,
     * run() only logs an error.
     */
    private final IWorkbenchWindow _window;

    AboutBoxAction(IWorkbenchWindow window, String textKey)
    {
        // textKey goes to Action as its display text as given; it is not looked up through
        // TextFactory here.
        super(textKey);
        _window = window;
        
        System.err.println("[AboutBoxAction] Constructor called:");
        System.err.println("  - Text: " + textKey);
        System.err.println("  - Window: " + (window != null ? "Present" : "NULL"));
        System.err.println("  - Action ID will be set to: " + org.eclipse.ui.actions.ActionFactory.ABOUT.getId());
    }

    @Override
    public void run()
    {
        // Identify who invoked this action
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String caller = "Unknown";
        // stack[0] is normally getStackTrace and stack[1] is run(), so index 3 is two frames above
        // run(); the length check avoids an out-of-bounds read on a short stack.
        if (stack.length > 3) {
            caller = stack[3].toString();
        }
        
        System.err.println("==========================================");
        System.err.println("[AboutBoxAction] run() INVOKED");
        System.err.println("  - Action ID: " + getId());
        System.err.println("  - Window: " + (_window != null ? "Present" : "NULL"));
        System.err.println("  - Caller: " + caller);
        // The label depends only on whether the caller frame's text contains "cocoa" or "Cocoa";
        // every other caller is reported as Help Menu.
        System.err.println("  - Invoked from: " + (caller.contains("cocoa") || caller.contains("Cocoa") ? "macOS App Menu" : "Help Menu"));
        System.err.println("==========================================");
        
        // Both checks keep the dialog from being created without a parent shell.
        if (_window != null && _window.getShell() != null)
        {
            Dialog d = new Dialog(_window.getShell())
            {
                @Override
                public Control createDialogArea(Composite parent)
                {
                    getShell().setText(TextFactory.getText("About_Web_Performance_Tester"));
                    // A fresh one-column composite stacks the version label above the license
                    // widget with default SWT margins.
                    parent = new Composite(parent, SWT.NONE);
                    parent.setLayout(GridLayoutFactory.swtDefaults().numColumns(1).create());
                    Label l = new Label(parent, SWT.NONE);
                    l.setText(TextFactory.getText("Version") + " " + SystemProperties.getInstance().getEngineVersion());
                    l.setLayoutData(GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.BEGINNING).create());
                    
                    // Create license description widget with error handling
                    try {
                        PrettyLicenseDescription desc = new PrettyLicenseDescription(parent);
                        desc.setLicenses(new PrettyLicenseDescription.Licenses(
                            PrivilegeManager.getInstance().getFunctionalTestPrivileges(),
                            PrivilegeManager.getInstance().getLoadTestPrivileges(),
                            PrivilegeManager.getInstance().getPrivilegeSets()
                        ));
                        desc.getControl().setLayoutData(GridDataFactory.fillDefaults().create());
                        // On success the license control, not the wrapping composite, becomes the
                        // dialog area.
                        return desc.getControl();
                    }
                    catch (RuntimeException e) {
                        // If license description fails, show simplified version
                        System.err.println("AboutBoxAction: Error creating license description: " + e.getMessage());
                        e.printStackTrace();
                        
                        Label errorLabel = new Label(parent, SWT.WRAP);
                        errorLabel.setText("License information temporarily unavailable.\nPlease try again in a moment.");
                        // The 400-pixel width hint gives the SWT.WRAP label a width to wrap its
                        // two lines at.
                        errorLabel.setLayoutData(GridDataFactory.fillDefaults().hint(400, SWT.DEFAULT).create());
                        return parent;
                    }
                }

                @Override
                public void buttonPressed(int buttonId)
                {
                    // DETAILS_ID is the "More..." button
                    if (buttonId == IDialogConstants.DETAILS_ID)
                    {
                        // Creates and runs a new standard About action; this dialog is not closed
                        // here and stays open underneath.
                        ActionFactory.ABOUT.create(_window).run();
                    }
                    else
                    {
                        // Other IDs, such as OK, get Dialog's default handling, which for OK sets
                        // the return code and closes the dialog.
                        super.buttonPressed(buttonId);
                    }
                }

                @Override
                public void createButtonsForButtonBar(Composite parent)
                {
                    // Replaces Dialog's default OK and Cancel pair; OK is made the default button.
                    super.createButton(parent, IDialogConstants.DETAILS_ID, TextFactory.getText("More..."), false);
                    super.createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
                }
            };
            // A JFace Dialog blocks on open by default, so run() returns only after the dialog
            // closes.
            d.open();
        }
        else
        {
            System.err.println("[AboutBoxAction] ERROR: No workbench window available to show About dialog");
        }
    }

    /**
     * Nothing to release: the action only references the window and does not own it.
     */
    @Override
    public void dispose()
    {
    }
}
