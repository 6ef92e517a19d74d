/*
 * Gives the preference tree a root page that only shows its description text; with no fields, it
 * hides the Restore Defaults and Apply buttons.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The root of the program's preferences: a description of the pages below it.
 */
public class WpiCorePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    @Override
    public void init(IWorkbench workbench) {
        setDescription(TextFactory.getText("WpiCorePreferencePage.description"));
        noDefaultAndApplyButton();
    }

    @Override
    protected Control createContents(Composite parent) {
        // An empty composite is enough, because PreferencePage draws the description set in init
        // above whatever content is returned.
        return new Composite(parent, SWT.NONE);
    }
}
