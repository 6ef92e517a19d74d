/*
 * Shows, without any editing, what the privilege manager reports: the page asks PrivilegeManager
 * for its three collections and hands them to PrettyLicenseDescription, whose label becomes the
 * page's whole content.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.privilege.PrivilegeManager;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Shows what the installed licenses grant.
 */
public class LicensePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    public static final String ID = "com.dalvinia.plugin.wpicore.prefs.license.LicensePreferencePage";

    @Override
    public void init(IWorkbench workbench) {
        // Nothing on this page can be edited, so the Restore Defaults and Apply buttons are
        // hidden.
        noDefaultAndApplyButton();
    }

    @Override
    protected Control createContents(Composite parent) {
        PrettyLicenseDescription description = new PrettyLicenseDescription(parent);
        PrivilegeManager privileges = PrivilegeManager.getInstance();
        description.setLicenses(new PrettyLicenseDescription.Licenses(privileges.getFunctionalTestPrivileges(),
                privileges.getLoadTestPrivileges(), privileges.getPrivilegeSets()));
        // The description's label was created directly inside parent, so it is the control the
        // page returns.
        return description.getControl();
    }
}
