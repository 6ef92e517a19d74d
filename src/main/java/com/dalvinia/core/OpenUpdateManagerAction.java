/*
 * Opens the update install wizard, either as a workbench menu delegate through run(IAction) or as
 * a plain action through run(). Both paths go to openInstaller, which stops at three gates in
 * order: a wizard that is already running, a warning dialog shown under the "compatible" update
 * policy when the license lacks the next version, and a check that the install configuration has
 * at least one site and that every site is updatable. The site check and the wizard itself run
 * under a busy cursor. init must be called before run(IAction), because it stores the window that
 * run(IAction) uses, and dispose clears that window.
 */
package com.dalvinia.core;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.util.DetailedError;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.internal.core.UpdateCore;
import org.eclipse.update.internal.ui.UpdateUIMessages;
import org.eclipse.update.internal.ui.wizards.InstallWizard;
import org.eclipse.update.internal.ui.wizards.ResizableInstallWizardDialog;
import org.eclipse.update.search.UpdateSearchRequest;

public class OpenUpdateManagerAction
extends
	Action
implements
	IWorkbenchWindowActionDelegate
{
	/**
	 * Keeps the window for run(IAction); the field stays null until this is called and becomes
	 * null again after dispose.
	 */
	public void init(IWorkbenchWindow window)
	{
		_workbench = window;
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
	}

	/**
	 * Ignores the stored window and uses whichever workbench window is active at the moment of the
	 * call.
	 */
	public void run()
	{
		openInstaller(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
	}

	public void run(IAction action)
	{
		openInstaller(_workbench);
	}

	private void openInstaller(final IWorkbenchWindow workbench)
	{
		// Only one install wizard may be open at a time, so a second request just tells the user
		// and does nothing else.
		if (InstallWizard.isRunning())
		{
			MessageDialog.openInformation(
					workbench.getShell(),
					UpdateUIMessages.InstallWizard_isRunningTitle,
					UpdateUIMessages.InstallWizard_isRunningInfo);
			return;
		}

		String updateVersions = UpdateCore.getPlugin().getPluginPreferences()
				.getString("org.eclipse.update.core.updateVersions");

		// Both conditions must hold for the warning to appear; pressing Cancel stops before the
		// site check, and any other result carries on.
		if ("compatible".equals(updateVersions) && !PrivilegeManager.getInstance().hasNextVersionLicense())
		{
			Debug.log.out("OpenUpdateManagerAction.openInstaller() - show warning dialog!");
			UpdateWarningDialog dialog = new UpdateWarningDialog(workbench.getShell());

			if (dialog.open() == Window.CANCEL)
				return;

		}

		// The runnable executes synchronously on the display thread, and the busy cursor is shown
		// only until it returns.
		BusyIndicator.showWhile(workbench.getShell().getDisplay(), new Runnable()
		{
			@Override
			public void run()
			{
				// every configured site must be updatable
				try
				{
					IInstallConfiguration configuration = SiteManager.getLocalSite().getCurrentConfiguration();
					if (!canUpdate(configuration))
					{
						DetailedError detailed_error = new DetailedError(TextFactory.getText("OpenUpdateManagerAction.noupdate.shortdescription"));
						detailed_error.setTitle(TextFactory.getText("OpenUpdateManagerAction.noupdate.title"));
						detailed_error.setLongDescription(TextFactory.getText("OpenUpdateManagerAction.noupdate.longdescription"));
						detailed_error.setDetailedDescription(TextFactory.getText("OpenUpdateManagerAction.noupdate.detaileddescription"));
						detailed_error.setSolution(TextFactory.getText("OpenUpdateManagerAction.noupdate.solution1"));

						DetailedErrorDialog dialog = new DetailedErrorDialog(workbench.getShell(), detailed_error);

						// With blocking turned off, open returns at once, so the runnable ends and
						// the busy cursor goes away while the error stays on screen.
						dialog.setBlockOnOpen(false);

						dialog.open();
						return;
					}
				}
				catch (CoreException e1)
				{
					// Shows the failure's status with info, warning and error entries included.
					ErrorDialog dialog = new ErrorDialog(workbench.getShell(), null, null, e1.getStatus(), IStatus.INFO | IStatus.WARNING | IStatus.ERROR);

					dialog.setBlockOnOpen(false);

					dialog.open();
					return;
				}

				InstallWizard wizard = new InstallWizard((UpdateSearchRequest) null);
				WizardDialog dialog = new ResizableInstallWizardDialog(workbench.getShell(), wizard, UpdateUIMessages.InstallWizardAction_title);
				dialog.create();
				dialog.open();
			}// run()
		});// BusyIndicator.showWhile()

	}// openInstaller()

	/*
	 * checks that every configured site is updatable and that there is at least one
	 */
	static boolean canUpdate(IInstallConfiguration configuration)
	{
		// With zero sites the loop is skipped and the length check returns false. With three sites
		// where the second is not OK, the method returns false at once and never checks the third.
		IConfiguredSite[] configurations = configuration.getConfiguredSites();
		for (IConfiguredSite configuredSite : configurations)
		{
			if (!configuredSite.verifyUpdatableStatus().isOK())
				return false;
		}
		// must have at least one config site
		return configurations.length > 0;
	}

	public void dispose()
	{
		// Drops the window reference, so a later run(IAction) would have no window to use.
		_workbench = null;
	}

	private IWorkbenchWindow _workbench = null;
}
