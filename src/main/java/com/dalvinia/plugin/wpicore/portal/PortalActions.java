/*
 * Hands an address to the operating system's launcher; if launching fails, an information dialog
 * shows the no-browser text followed by the address.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.PlatformUI;

/**
 * Opens addresses in the system's web browser.
 */
public class PortalActions {
    public static void openURL(String url) {
        // Program.launch returns false when no program can handle the address.
        if (!Program.launch(url))
            MessageDialog.openInformation(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                    TextFactory.getText("PortalActions.title"), TextFactory.getText("PortalActions.no_browser") + "\n" + url);
    }
}
