/*
 * Opens the workbench preferences dialog, optionally starting on a given page and showing only the
 * listed page ids. Callers set the fields through the setters before calling run, and
 * createLicenseAction is a preset that starts on the license page. Each run builds a new dialog
 * from the current fields.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.dalvinia.plugin.wpicore.prefs.license.LicensePreferencePage;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class OpenPreferencePageAction
extends
	Action
implements
	ActionFactory.IWorkbenchAction
{
	public OpenPreferencePageAction(IWorkbenchWindow window)
	{
		_window = window;
	}

	/**
	 * Help > License: the preferences, opened on the license page.
	 */
	public static OpenPreferencePageAction createLicenseAction(IWorkbenchWindow window)
	{
		OpenPreferencePageAction action = new OpenPreferencePageAction(window);
		action.setText(TextFactory.getText("License..."));
		action.setDefaultPageId(LicensePreferencePage.ID);
		return action;
	}

	public void setVisiblePageIds(String... page_ids)
	{
		// A null argument clears the filter flag, while any array, even an empty one, sets it. For
		// example, starting from OPTION_NONE, the filter flag ends up as the only bit set.
		_visible_page_ids = page_ids;
		setOption(PreferencesUtil.OPTION_FILTER_LOCKED, page_ids != null);
	}

	private void setOption(int option, boolean value)
	{
		// Sets or clears just the given bits and leaves every other option bit as it was.
		if (value)
			_option = (_option | option);
		else
			_option = (_option & ~option);
	}

	public void setDefaultPageId(String default_page_id)
	{
		_default_page_id = default_page_id;
	}

	@Override
	public void run()
	{
		Shell shell = null;
		// After dispose, or when no window was given, the shell stays null.
		if (_window != null)
			shell = _window.getShell();

		PreferencesUtil.createPreferenceDialogOn
		(
			shell,
			_default_page_id,
			_visible_page_ids,
			null,
			_option
		).open();

	}//run()

	public void dispose()
	{
		_window = null;
	}//dispose()

	private int _option = PreferencesUtil.OPTION_NONE;
	private IWorkbenchWindow _window;
	private String _visible_page_ids[];
	private String _default_page_id;
}
