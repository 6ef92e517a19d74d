/*
 * Edits one newline-separated list of strings in the core bundle's preference store. The key and
 * the text keys come from the id that the extension declares for the page. The workbench first
 * calls setInitializationData, which sets _key, then init, which picks the store and the
 * description, then createFieldEditors, which builds the single list editor. init and
 * createFieldEditors both depend on _key already being set. Other code reads a stored list back
 * through getList, which splits it the same way the editor does.
 */
package com.dalvinia.plugin.wpicore.prefs.asm;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.webperfcenter.util.TextFactory;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.ListEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * One list of strings that Configure for Replay uses, kept in the bundle's preferences under the
 * page's id. The same class serves the four pages.
 */
public class DetectionRulesPreferencePage extends FieldEditorPreferencePage
        implements IWorkbenchPreferencePage, IExecutableExtension {
    /** Regular expressions of field names that are always dynamic. */
    public static final String DETECTION_RULES = "com.dalvinia.plugin.wpicore.prefs.asm.DetectorPreferencePage2";
    /** Lines a=b: field a is treated as field b. */
    public static final String EQUIVALENCIES = "com.dalvinia.plugin.wpicore.prefs.FieldNameEquivalencyPreferencePage";
    /** Regular expressions of names whose varying part is ignored. */
    public static final String DYNAMIC_NAMES = "com.dalvinia.plugin.wpicore.prefs.asm.DynamicallyNamedFieldsPreferencesPage";
    /** Regular expressions of field names that are never dynamic. */
    public static final String IGNORED_FIELDS = "com.dalvinia.plugin.wpicore.prefs.asm.IgnoredFieldsPreferencePage";

    /**
     * The page's extension id, used both as the preference key and as the prefix of its text keys;
     * null until setInitializationData runs.
     */
    private String _key;

    public DetectionRulesPreferencePage() {
        super(GRID);
    }

    @Override
    public void setInitializationData(IConfigurationElement config, String property, Object data) {
        _key = config.getAttribute("id");
    }

    @Override
    public void init(IWorkbench workbench) {
        setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
        setDescription(TextFactory.getText(_key + ".description"));
    }

    public static List<String> getList(IPreferenceStore store, String key) {
        return split(store.getString(key));
    }

    private static List<String> split(String list) {
        // Blank lines are dropped but whitespace inside a kept line stays, so "a\n\n b\n" gives
        // [a, " b"]; an empty stored string gives an empty, unmodifiable list.
        return Arrays.stream(list.split("\n")).filter(s -> !s.isBlank()).toList();
    }

    @Override
    protected void createFieldEditors() {
        addField(new ListEditor(_key, TextFactory.getText(_key), getFieldEditorParent()) {
            @Override
            protected String createList(String[] items) {
                // Stored form is the items joined by newlines, which split turns back into the
                // same items as long as none is blank.
                return String.join("\n", items);
            }

            @Override
            protected String getNewInputObject() {
                InputDialog dialog = new InputDialog(getShell(), getLabelText(), getLabelText(), "", null);
                // Returning null makes ListEditor add nothing, which happens on Cancel and on
                // blank input, so this dialog never adds a blank line to the list.
                return dialog.open() == Window.OK && !dialog.getValue().isBlank() ? dialog.getValue() : null;
            }

            @Override
            protected String[] parseString(String list) {
                return split(list).toArray(new String[0]);
            }
        });
    }
}
