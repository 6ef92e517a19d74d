/*
 * Error dialog with a single OK button whose text is picked by the repository's error code,
 * followed by the path on its own line.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.dalvinia.repository.RepositoryManager;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Says why a repository file could not be opened.
 */
public class NavigatorDialog extends MessageDialog {
    public NavigatorDialog(Shell shell, String path, int errorCode) {
        // The 0 makes OK, the only button, the default.
        super(shell, TextFactory.getText("NavigatorDialog.title"), null, message(path, errorCode), ERROR, 0,
                IDialogConstants.OK_LABEL);
    }

    /**
     * Example: FILE_NOT_FOUND for /a/b gives the not_found text, a newline, then /a/b; any code
     * not listed falls back to the read_error text.
     */
    static String message(String path, int errorCode) {
        String key = switch (errorCode) {
            case RepositoryManager.FILE_NOT_FOUND -> "NavigatorDialog.not_found";
            case RepositoryManager.NOT_A_REPOSITORY -> "NavigatorDialog.not_a_repository";
            case RepositoryManager.ALREADY_OPEN -> "NavigatorDialog.already_open";
            default -> "NavigatorDialog.read_error";
        };
        return TextFactory.getText(key) + "\n" + path;
    }
}
