/*
 * Scans the selected testcase's request fields in recording order against the detection-rule
 * preferences, stores the names found as the testcase's dynamic fields, notifies the repository
 * and shows their count and names. Ignored names are dropped first; a field then counts when its
 * canonical name matches a detection rule or its recorded value appears as a whole word in an
 * earlier response of the testcase.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import static com.dalvinia.plugin.wpicore.prefs.asm.DetectionRulesPreferencePage.getList;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.prefs.asm.DetectionRulesPreferencePage;
import com.dalvinia.repository.RepositoryManager;
import com.webperfcenter.trainer.model.Page;
import com.webperfcenter.trainer.model.Testcase;
import com.webperfcenter.trainer.model.Transaction;
import com.webperfcenter.util.TextFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Finds the dynamic fields of the selected testcase with the detection rules and keeps them in it.
 */
public class ConfigureForReplayAction extends TestcaseAction {
    public ConfigureForReplayAction(int iconSize) {
        super(TextFactory.getText("Configure_for_Replay"));
    }

    @Override
    public void run() {
        // The new list replaces any earlier one; it is what PlayModes.substitute uses on replay.
        _testcase.dynamicFields = findDynamicFields(_testcase, WpiCore.getDefault().getPreferenceStore());
        RepositoryManager.getInstance().testcaseChanged(_testcase);
        MessageDialog.openInformation(shell(), getText(), String.format(TextFactory.getText("ConfigureForReplay.found"),
                _testcase.dynamicFields.size(), String.join(", ", _testcase.dynamicFields)));
    }

    /**
     * A request field is dynamic when its name, made equivalent and pattern-reduced, matches a
     * detection rule, or its recorded value stands as a whole word in an earlier response; and it is not ignored.
     */
    public static List<String> findDynamicFields(Testcase testcase, IPreferenceStore rules) {
        List<String> detection = getList(rules, DetectionRulesPreferencePage.DETECTION_RULES);
        List<String> dynamic_names = getList(rules, DetectionRulesPreferencePage.DYNAMIC_NAMES);
        List<String> ignored = getList(rules, DetectionRulesPreferencePage.IGNORED_FIELDS);
        List<String> equivalencies = getList(rules, DetectionRulesPreferencePage.EQUIVALENCIES);
        // Keeps first-seen order and lists a field only once, even when it recurs in later
        // transactions.
        Set<String> found = new LinkedHashSet<>();
        StringBuilder earlier_responses = new StringBuilder();
        for (Page page : testcase.pages) {
            for (Transaction t : page.transactions) {
                // Each field is a pair: index 0 the name, index 1 the recorded value.
                for (String[] field : t.fields()) {
                    String name = canonicalName(field[0], equivalencies, dynamic_names);
                    if (matchesAny(name, ignored))
                        continue;
                    // The value is quoted literally and must have no word character on either
                    // side: 42 is found in "id=42&" but not in "1420"; an empty value is never
                    // searched for.
                    if (matchesAny(name, detection) || (!field[1].isEmpty()
                            && Pattern.compile("(?<!\\w)" + Pattern.quote(field[1]) + "(?!\\w)").matcher(earlier_responses).find()))
                        found.add(field[0]);
                }
                // A transaction's own response is added only after its fields are checked, so a
                // value counts only if an earlier response gave it.
                earlier_responses.append(t.responseText());
            }
        }
        // The raw field names are returned, not their canonical forms.
        return new ArrayList<>(found);
    }

    /**
     * A dynamically named field's name is its pattern, so a rule matches it when equal to it.
     */
    private static boolean matchesAny(String name, List<String> patterns) {
        // Example: with the dynamic-name pattern sess[0-9]+, field sess42 becomes "sess[0-9]+",
        // and a rule written the same way matches by equality, though that pattern does not match
        // its own text.
        return patterns.stream().anyMatch(pattern -> pattern.equals(name) || name.matches(pattern));
    }

    private static String canonicalName(String name, List<String> equivalencies, List<String> dynamicNames) {
        // Each line reads "from = to" and lines are applied in order, so a later line can map the
        // result of an earlier one; a line with no "=", or starting with one, is skipped.
        for (String line : equivalencies) {
            int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).trim().equals(name))
                name = line.substring(eq + 1).trim();
        }
        // The first dynamic-name pattern that matches replaces the name with the pattern itself.
        for (String pattern : dynamicNames) {
            if (name.matches(pattern))
                return pattern;
        }
        return name;
    }
}
