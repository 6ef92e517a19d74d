/*
 * Behind New Recording, this action tracks the repository selected in the workbench and picks a
 * write-enabled target when run, creating a repository file if none is open. It then adds a
 * Testcase named from that repository's testcase count and starts a Recorder on it. The port, or
 * the failure, is reported both on the status line and in a dialog.
 */
package com.webperformance.plugin.wpicore.navigator2.actions;

import com.dalvinia.plugin.wpicore.recording.Recorder;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.trainer.model.Testcase;
import com.webperfcenter.util.TextFactory;
import com.webperformance.plugin.wpicore.navigator2.Navigator2;

import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Starts recording into a new testcase of the selected (else the first write-enabled) repository,
 * asking for a new repository file when none is open. Enabled while no recording runs.
 */
public class NewRecordingAction extends Action implements ISelectionListener {
    private final boolean _ask;
    /**
     * The last repository found in the selection, or null. Unlike RepositoryAction, it has no
     * effect on enablement.
     */
    private WptRepository _selected;

    public NewRecordingAction(int iconSize, boolean ask) {
        super(TextFactory.getText("New_Recording"));
        _ask = ask;
        setEnabled(Recorder.getCurrent() == null);
        // Enablement is checked again only when the manager reports a change, so a recorder
        // starting or stopping updates the action only if such a notice follows.
        RepositoryManager.getInstance().addChangeListener(() -> setEnabled(Recorder.getCurrent() == null));
    }

    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        _selected = SelectionAttachment.selected(selection, WptRepository.class);
    }

    @Override
    public void run() {
        // A selected repository that is not write-enabled is ignored.
        WptRepository repository = _selected != null && _selected.isWriteEnabled() ? _selected : null;
        // Keeps the first write-enabled repository in list order and fills repository only while
        // it is null, so a usable selection wins.
        for (WptRepository open : RepositoryManager.getInstance().getRepositoryList()) {
            if (repository == null && open.isWriteEnabled())
                repository = open;
        }
        if (repository == null)
            repository = NewRepositoryFileAction.createRepository();
        if (repository == null)
            return;
        // Example: a repository already holding 2 testcases suggests the Recording text followed
        // by " 3".
        String name = TextFactory.getText("Recording") + " " + (repository.getTestcases().size() + 1);
        if (_ask) {
            InputDialog dialog = new InputDialog(NewRepositoryFileAction.shell(), getText(), TextFactory.getText("Testcase_name"),
                    name, text -> text.isBlank() ? TextFactory.getText("Testcase_name") : null);
            if (dialog.open() != Window.OK)
                return;
            name = dialog.getValue();
        }
        Testcase testcase = new Testcase(name);
        // The testcase is added before the recorder starts, so it stays in the repository even
        // when starting fails.
        repository.getTestcases().add(testcase);
        String message;
        try {
            // The Runnable given to Recorder.start calls testcaseChanged for this testcase each
            // time the recorder runs it.
            Recorder recorder = Recorder.start(testcase, () -> RepositoryManager.getInstance().testcaseChanged(testcase));
            message = String.format(TextFactory.getText("Recording.started"), recorder.getPort());
        } catch (IOException e) {
            message = TextFactory.getText("Recording.failed") + " " + e;
        }
        // Notifies once right away, so views show the new testcase whether or not recording
        // started.
        RepositoryManager.getInstance().testcaseChanged(testcase);
        Navigator2.setStatus(message);
        MessageDialog.openInformation(NewRepositoryFileAction.shell(), getText(), message);
    }
}
