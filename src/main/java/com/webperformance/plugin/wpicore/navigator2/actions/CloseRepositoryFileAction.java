/*
 * Runs only while RepositoryAction holds a selected repository. A dirty repository first gets a
 * Yes/No/Cancel question. Yes saves and then closes, but stops with an error if the save returns
 * false. No closes without saving, and Cancel or dismissing the dialog leaves the repository open.
 */
package com.webperformance.plugin.wpicore.navigator2.actions;

import com.dalvinia.repository.RepositoryManager;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Closes the selected repository, offering first to save its unsaved changes.
 */
public class CloseRepositoryFileAction extends RepositoryAction {
    public CloseRepositoryFileAction(int iconSize) {
        super(TextFactory.getText("Close_Repository"));
        setId("com.webperformance.navigator2.close");
    }

    @Override
    public void run() {
        if (_repository.isDirty()) {
            int answer = new MessageDialog(NewRepositoryFileAction.shell(), getText(), null,
                    String.format(TextFactory.getText("Close_Repository.save"), _repository.getShortName()), MessageDialog.QUESTION, 0,
                    IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL).open();
            // open returns the button index: 0 for Yes, 1 for No, 2 for Cancel, or -1 when the
            // dialog is closed another way. Anything other than 0 or 1 aborts.
            if (answer != 0 && answer != 1)
                return;
            if (answer == 0 && !RepositoryManager.getInstance().saveWptRepository(_repository)) {
                // The message is the Save_failed text with the file path appended directly.
                MessageDialog.openError(NewRepositoryFileAction.shell(), getText(), TextFactory.getText("Save_failed") + _repository.getFilePath());
                return;
            }
        }
        RepositoryManager.getInstance().closeWptRepository(_repository);
    }
}
