/*
 * View that shows, in a read-only scrolled text, the response text of the transaction selected in
 * the workbench page. The listener is registered when the control is built and called at once with
 * the page's current selection, so the view is filled as it opens; it is removed on dispose.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.webperfcenter.trainer.model.Transaction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.part.ViewPart;

/**
 * The response content of the selected transaction.
 */
public class ContentView extends ViewPart {
    public static final String ID = "com.dalvinia.plugin.wpicore.content.ContentView";
    private Text _text;
    private final ISelectionListener _listener = (part, selection) -> {
        Transaction t = SelectionAttachment.selected(selection, Transaction.class);
        // Selections that hold no transaction leave the previous text in place, and events that
        // arrive after the widget is disposed are ignored.
        if (t != null && !_text.isDisposed())
            _text.setText(t.responseText());
    };

    @Override
    public void createPartControl(Composite parent) {
        _text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
        getSite().getPage().addSelectionListener(_listener);
        _listener.selectionChanged(null, getSite().getPage().getSelection());
    }

    @Override
    public void dispose() {
        getSite().getPage().removeSelectionListener(_listener);
        super.dispose();
    }

    @Override
    public void setFocus() {
        _text.setFocus();
    }
}
