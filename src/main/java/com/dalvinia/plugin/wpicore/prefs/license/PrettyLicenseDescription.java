/*
 * Builds one wrapping label of three lines from a Licenses record: the functional privileges, the
 * load privileges and the installed sets. Each line shows either a comma-separated list or a
 * message for the empty case.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Shows the privileges of each kind and the installed licenses, or that none is installed.
 */
public class PrettyLicenseDescription {
    public record Licenses(Collection<String> functional, Collection<String> load, Collection<String> sets) {}

    private final Label _label;

    public PrettyLicenseDescription(Composite parent) {
        _label = new Label(parent, SWT.WRAP);
    }

    public void setLicenses(Licenses licenses) {
        // With all three collections empty, the text is the functional label followed by none, the
        // load label followed by none, and then the none-installed message instead of the
        // installed label.
        _label.setText(TextFactory.getText("License.functional") + " " + list(licenses.functional()) + "\n"
                + TextFactory.getText("License.load") + " " + list(licenses.load()) + "\n"
                + (licenses.sets().isEmpty() ? TextFactory.getText("License.none_installed")
                        : TextFactory.getText("License.installed") + " " + list(licenses.sets())));
        // Lays out the parent again so the wrapped label takes the size of its new text.
        _label.getParent().layout();
    }

    private static String list(Collection<String> items) {
        return items.isEmpty() ? TextFactory.getText("License.none") : String.join(", ", items);
    }

    public Control getControl() {
        return _label;
    }
}
