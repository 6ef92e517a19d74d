/*
 * Builds the initial window layout: the navigator takes the left quarter beside the editor area,
 * and a placeholder folder below the editor, taking the lower 30 percent, receives the Errors,
 * Search and Content views when they are opened. All four views get show-view shortcuts.
 */
package com.dalvinia.plugin.wpicore.perspective;

import com.dalvinia.plugin.wpicore.content.ContentView;
import com.dalvinia.plugin.wpicore.errors.ErrorView;
import com.dalvinia.plugin.wpicore.view.search.SearchView;
import com.webperformance.plugin.wpicore.navigator2.Navigator2;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;

/**
 * The navigator on the left of the editor area; the Errors, Search and Content views below it,
 * where the window's start-up opens them.
 */
public class WebPerformancePerspective implements IPerspectiveFactory {
    @Override
    public void createInitialLayout(IPageLayout layout) {
        String editor_area = layout.getEditorArea();
        layout.addView(Navigator2.ID, IPageLayout.LEFT, 0.25f, editor_area);
        // With BOTTOM, the 0.7 ratio keeps 70 percent for the editor area above; the folder stays
        // hidden until one of its views is shown.
        IPlaceholderFolderLayout bottom = layout.createPlaceholderFolder("bottom", IPageLayout.BOTTOM, 0.7f, editor_area);
        for (String id : new String[] { ErrorView.ID, SearchView.ID, ContentView.ID }) {
            bottom.addPlaceholder(id);
            layout.addShowViewShortcut(id);
        }
        layout.addShowViewShortcut(Navigator2.ID);
    }
}
