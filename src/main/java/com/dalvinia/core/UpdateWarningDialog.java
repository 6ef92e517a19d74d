/*
 * Warning-styled title-area dialog whose body is a single wrapped text label.
 * OpenUpdateManagerAction opens it and treats Cancel as the signal to abort.
 */
package com.dalvinia.core;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class UpdateWarningDialog extends WpiTitleAreaDialog
{

	public UpdateWarningDialog(Shell parentShell)
	{
		super(parentShell, null);
	}

	@Override
	protected Control createDialogAreaControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout(1, true));

		Label label = new Label(composite, SWT.WRAP);
		// Filling and grabbing space in both directions lets the wrapped text use the whole area,
		// inset 15 pixels from the top and left.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalIndent = 15;
		gridData.verticalIndent = 15;
		label.setLayoutData(gridData);
		label.setText(TextFactory.getText("UpdateWarningDialog.detail"));

		return composite;
	}

	@Override
	protected int getDefaultMessageType()
	{
		// Makes the title area show its message with warning styling.
		return IMessageProvider.WARNING;
	}

}
