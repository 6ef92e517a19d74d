/*
 * Static builders that create fresh action instances on every call and pass each one through the
 * given factory before adding it, always with icon size 16. createNewMenu returns its own submenu
 * with id "new". createRepositoryFileMenuItems appends to a menu the caller owns. The two save
 * actions differ only in the Save As flag, with plain Save first.
 */
package com.webperformance.plugin.wpicore.navigator2.actions;

import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;

/**
 * The repository items of the File menu.
 */
public class NavigatorMenus {
    /**
     * New: Repository, Recording.
     */
    public static MenuManager createNewMenu(ActionContributionItemFactory factory) {
        MenuManager menu = new MenuManager(TextFactory.getText("NavigatorMenus.new"), "new");
        menu.add(factory.wrap(new NewRepositoryFileAction(16)));
        // true makes the recording action ask for the testcase name.
        menu.add(factory.wrap(new NewRecordingAction(16, true)));
        return menu;
    }

    /**
     * Open, Close, Save, Save As.
     */
    public static void createRepositoryFileMenuItems(IMenuManager menu, ActionContributionItemFactory factory) {
        menu.add(factory.wrap(new OpenRepositoryFileAction(16)));
        menu.add(factory.wrap(new CloseRepositoryFileAction(16)));
        menu.add(factory.wrap(new SaveRepositoryFileAction(false, 16)));
        menu.add(factory.wrap(new SaveRepositoryFileAction(true, 16)));
    }
}
