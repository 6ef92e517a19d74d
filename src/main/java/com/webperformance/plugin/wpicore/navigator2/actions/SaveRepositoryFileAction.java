/*
 * One class serves both commands, chosen by the saveAs flag, which also picks the label and the
 * id. Save needs a write-enabled repository, while Save As needs only a selection. Save reports an
 * error when saveWptRepository returns false. Save As asks for a path, saves through
 * saveWptRepositoryAs and records the resulting file as recently used, reporting an IOException
 * together with the chosen path.
 */
package com.webperformance.plugin.wpicore.navigator2.actions;

import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.util.TextFactory;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Writes the selected repository to its file (Save, only when it is write-enabled) or to a new
 * file that it is then open under (Save As).
 */
public class SaveRepositoryFileAction extends RepositoryAction {
    private final boolean _save_as;

    public SaveRepositoryFileAction(boolean saveAs, int iconSize) {
        super(TextFactory.getText(saveAs ? "Save_Repository_As" : "Save_Repository"));
        _save_as = saveAs;
        setId(saveAs ? "com.webperformance.navigator2.saveAs" : "com.webperformance.navigator2.save");
    }

    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        super.selectionChanged(part, selection);
        // Replaces the enablement that the base method just set. Skipping the write-enabled check
        // for Save As lets a read-only repository be written to a new file.
        setEnabled(_repository != null && (_save_as || _repository.isWriteEnabled()));
    }

    @Override
    public void run() {
        RepositoryManager manager = RepositoryManager.getInstance();
        if (!_save_as) {
            if (!manager.saveWptRepository(_repository))
                MessageDialog.openError(NewRepositoryFileAction.shell(), getText(), TextFactory.getText("Save_failed") + _repository.getFilePath());
            return;
        }
        String path = NewRepositoryFileAction.askPath(SWT.SAVE);
        if (path == null)
            return;
        try {
            WptRepository saved = manager.saveWptRepositoryAs(_repository, path);
            // The recorded path comes from the repository that saveWptRepositoryAs returns.
            RecentlyUsedSupport.getRecentlyUsedInstance().addPath(saved.getFilePath());
        } catch (IOException e) {
            // The message names the chosen target path rather than the repository's current file.
            MessageDialog.openError(NewRepositoryFileAction.shell(), getText(), TextFactory.getText("Save_failed") + path);
        }
    }
}
