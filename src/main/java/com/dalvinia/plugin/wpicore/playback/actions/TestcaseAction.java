/*
 * Base for actions on one testcase. As a selection listener it keeps the testcase from the latest
 * selection and is enabled only while one is present. shell gives subclasses the workbench's modal
 * parent for their dialogs.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.webperfcenter.trainer.model.Testcase;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * An action on the testcase selected in the navigator, enabled only while one is.
 */
abstract class TestcaseAction extends Action implements ISelectionListener {
    protected Testcase _testcase;

    TestcaseAction(String text) {
        // Stays disabled until a selection event delivers a testcase.
        super(text);
        setEnabled(false);
    }

    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        // A selection without a testcase resets the field to null and disables the action.
        _testcase = SelectionAttachment.selected(selection, Testcase.class);
        setEnabled(_testcase != null);
    }

    static Shell shell() {
        return PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
    }
}
