/*
 * Connects actions that implement ISelectionListener to the selection of the Navigator2.ID part in
 * a window's selection service. The static selected method pulls a typed first element out of any
 * selection.
 */
package com.dalvinia.plugin.wpicore.utils;

import com.webperformance.plugin.wpicore.navigator2.Navigator2;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Feeds the navigator's selection to actions that are selection listeners: the current one at
 * once, then each change.
 */
public class SelectionAttachment {
    private final ISelectionService _service;

    private SelectionAttachment(ISelectionService service) {
        _service = service;
    }

    public static SelectionAttachment attachedTo(IWorkbenchWindow window) {
        return attachedTo(window.getSelectionService());
    }

    public static SelectionAttachment attachedTo(ISelectionService service) {
        return new SelectionAttachment(service);
    }

    public void attach(IAction action) {
        if (action instanceof ISelectionListener listener) {
            // The current selection is pushed once, with a null part, so the action starts in the
            // right state before any change arrives; the action is then registered for later
            // changes.
            listener.selectionChanged(null, _service.getSelection(Navigator2.ID));
            _service.addSelectionListener(Navigator2.ID, listener);
        }
    }

    /**
     * The first selected element when it is of the type, else null.
     */
    public static <T> T selected(ISelection selection, Class<T> type) {
        // A selection that is not structured, an empty selection, or a first element of another
        // type all give null, because isInstance is false for null.
        if (selection instanceof IStructuredSelection structured && type.isInstance(structured.getFirstElement()))
            return type.cast(structured.getFirstElement());
        return null;
    }
}
