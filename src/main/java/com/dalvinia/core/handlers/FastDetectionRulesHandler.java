/*
 * Command handler that opens the preferences dialog limited to four detection-related pages,
 * starting on the detector page. It builds an OpenPreferencePageAction for the active window, sets
 * its label, visible pages and default page, then runs it at once instead of adding it to a menu.
 */
package com.dalvinia.core.handlers;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.OpenPreferencePageAction;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for the Fast Detection Rules command (Cmd+Shift+U).
 * Opens Preferences directly to Detection Rules page.
 */
public class FastDetectionRulesHandler extends AbstractHandler
{
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        // DEBUG: Confirm handler is being called
        System.out.println("[DEBUG FastDetectionRulesHandler] execute() called - Cmd+Shift+U triggered!");

        // The checked variant throws ExecutionException when the event has no active window, so
        // the action is never built with a null window.
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        System.out.println("[DEBUG FastDetectionRulesHandler] Got workbench window: " + window);

        // Create Detection Rules action with proper configuration
        OpenPreferencePageAction action = new OpenPreferencePageAction(window);
        action.setText(TextFactory.getText("Detection_Rules..."));
        // Only these page ids are shown, and the default set below is the first entry in the list.
        action.setVisiblePageIds(new String[] {
            "com.dalvinia.plugin.wpicore.prefs.asm.DetectorPreferencePage2",
            "com.dalvinia.plugin.wpicore.prefs.FieldNameEquivalencyPreferencePage",
            "com.dalvinia.plugin.wpicore.prefs.asm.DynamicallyNamedFieldsPreferencesPage",
            "com.dalvinia.plugin.wpicore.prefs.asm.IgnoredFieldsPreferencePage",
        });
        action.setDefaultPageId("com.dalvinia.plugin.wpicore.prefs.asm.DetectorPreferencePage2");
        // The action is enabled and run directly. The handler itself always returns null.
        action.setEnabled(true);

        // Run the action directly
        action.run();

        return null;
    }
}
