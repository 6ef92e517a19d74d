/*
 * Base for title-area dialogs: subclasses build the content control, which is laid out to fill the
 * dialog area, and may choose the message type of the banner. The title passed to the constructor
 * is used both as the dialog title and as the banner message.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A title-area dialog whose subclasses give the content and the kind of message shown on top.
 */
public abstract class WpiTitleAreaDialog extends TitleAreaDialog {
    private final String _title;

    protected WpiTitleAreaDialog(Shell parentShell, String title) {
        super(parentShell);
        _title = title;
    }

    protected abstract Control createDialogAreaControl(Composite parent);

    /**
     * Override to show the banner message as information, warning or error; by default it is shown
     * plainly.
     */
    protected int getDefaultMessageType() {
        return IMessageProvider.NONE;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // A null title leaves the default title, but setMessage below is still called with that
        // null.
        if (_title != null)
            setTitle(_title);
        setMessage(_title, getDefaultMessageType());
        // Any layout data the subclass set on its control is replaced with FILL_BOTH grid data,
        // which fits the grid layout of the superclass's area.
        createDialogAreaControl(area).setLayoutData(new GridData(GridData.FILL_BOTH));
        return area;
    }
}
