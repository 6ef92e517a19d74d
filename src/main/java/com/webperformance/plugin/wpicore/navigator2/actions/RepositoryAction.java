/*
 * A base for actions on one repository. The selection service must call selectionChanged to set
 * _repository, which subclasses then read in run. The action starts disabled until a selection
 * holding a WptRepository arrives.
 */
package com.webperformance.plugin.wpicore.navigator2.actions;

import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.repository.WptRepository;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action on the repository selected in the navigator, enabled only while one is.
 */
abstract class RepositoryAction extends Action implements ISelectionListener {
    protected WptRepository _repository;

    RepositoryAction(String text) {
        super(text);
        setEnabled(false);
    }

    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        // A selection without a repository clears the field and disables the action.
        _repository = SelectionAttachment.selected(selection, WptRepository.class);
        setEnabled(_repository != null);
    }
}
