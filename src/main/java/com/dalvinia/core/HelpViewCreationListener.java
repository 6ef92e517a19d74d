/*
 * Reacts to part activation: each time the help view becomes active, in-place document display is
 * turned off on the last active help part; the window advisor registers it after the window opens.
 */
package com.dalvinia.core;

import org.eclipse.help.ui.internal.views.HelpView;
import org.eclipse.help.ui.internal.views.ReusableHelpPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;

class HelpViewCreationListener implements IPartListener {

	@Override
	public void partActivated(IWorkbenchPart part) {
		if (part instanceof HelpView) {
			// When no help part has been active yet this is null, and activation changes nothing.
			ReusableHelpPart help_part = ReusableHelpPart.getLastActiveInstance();
			if (help_part != null)
				help_part.setShowDocumentsInPlace(false);
		}
	}

	@Override
	public void partBroughtToTop(IWorkbenchPart part) {
	}

	@Override
	public void partClosed(IWorkbenchPart part) {
	}

	@Override
	public void partDeactivated(IWorkbenchPart part) {
	}

	@Override
	public void partOpened(IWorkbenchPart part) {
	}

}
