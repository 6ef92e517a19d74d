/*
 * Holds the file-dialog helpers that the other repository actions share. createRepository asks for
 * a save path, has RepositoryManager create the repository there and records its path as recently
 * used. Cancelling returns null without a message, while an IOException is shown in an error
 * dialog before null is returned. shell supplies the workbench's modal parent for every one of
 * these dialogs.
 */
package com.webperformance.plugin.wpicore.navigator2.actions;

import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.util.TextFactory;

import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Asks for a new .wpt file, creates an empty repository there and opens it.
 */
public class NewRepositoryFileAction extends Action {
    public NewRepositoryFileAction(int iconSize) {
        super(TextFactory.getText("New_Repository"));
    }

    @Override
    public void run() {
        createRepository();
    }

    /**
     * The new repository, or null when the user cancelled or it could not be written.
     */
    static WptRepository createRepository() {
        String path = askPath(SWT.SAVE);
        if (path == null)
            return null;
        try {
            WptRepository repository = RepositoryManager.getInstance().createWptRepository(path);
            // The recorded path is the repository's own getFilePath, not the text the user typed.
            RecentlyUsedSupport.getRecentlyUsedInstance().addPath(repository.getFilePath());
            return repository;
        } catch (IOException e) {
            MessageDialog.openError(shell(), TextFactory.getText("New_Repository"), e.toString());
            return null;
        }
    }

    /**
     * A .wpt file from a file dialog of the style (SWT.OPEN or SWT.SAVE), or null.
     */
    static String askPath(int style) {
        FileDialog dialog = new FileDialog(shell(), style);
        // The "*" filter also lets files without the .wpt extension be chosen.
        dialog.setFilterExtensions(new String[] { "*.wpt", "*" });
        // In a save dialog, this asks for confirmation before an existing file is chosen.
        dialog.setOverwrite(true);
        String path = dialog.open();
        // Example: saving as "load" returns "load.wpt", "load.wpt" stays as it is, and an open
        // dialog returns the chosen path unchanged.
        return path == null || style == SWT.OPEN || path.endsWith(".wpt") ? path : path + ".wpt";
    }

    static Shell shell() {
        return PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
    }
}
