/*
 * Builds the workbench window's menu bar, the optional cool bar and a set of actions registered
 * only for their key bindings. The workbench calls makeActions first, which creates the about
 * action and registers the shortcut actions, and then calls fillMenuBar and fillCoolBar, which
 * assemble menus and toolbars from newly created actions. Many items are wrapped by an
 * ActionContributionItemFactory tied to the window's SelectionAttachment. Standard actions such as
 * undo, redo, cut and copy come from registerGlobalAction, which also registers them with the
 * action bar configurer. The edit menu and the edit toolbar share fillCommonEditOptions, so both
 * carry the same items and group markers.
 */
package com.dalvinia.core;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.webperformance.plugin.wpicore.navigator2.actions.CloseRepositoryFileAction;
import com.webperformance.plugin.wpicore.navigator2.actions.NavigatorMenus;
import com.webperformance.plugin.wpicore.navigator2.actions.NewRecordingAction;
import com.webperformance.plugin.wpicore.navigator2.actions.NewRepositoryFileAction;
import com.webperformance.plugin.wpicore.navigator2.actions.OpenRepositoryFileAction;
import com.webperformance.plugin.wpicore.navigator2.actions.RecentlyUsedSupport;
import com.webperformance.plugin.wpicore.navigator2.actions.SaveRepositoryFileAction;
import com.dalvinia.jface.MenuManagerMenuCreator;
import com.dalvinia.plugin.wpicore.playback.ToggleTracelogAction;
import com.dalvinia.plugin.wpicore.playback.actions.ConfigureForReplayAction;
import com.dalvinia.plugin.wpicore.playback.actions.PlayAction;
import com.dalvinia.plugin.wpicore.playback.actions.PlayModes;
import com.dalvinia.plugin.wpicore.playback.actions.ScheduleLoadtestAction;
import com.dalvinia.plugin.wpicore.playback.actions.StartLoadTestAction;
import com.dalvinia.plugin.wpicore.playback.actions.StopEverythingAction;
import com.dalvinia.plugin.wpicore.portal.PortalActions;
import com.dalvinia.plugin.wpicore.prefs.OpenPreferencePageAction;
import com.dalvinia.plugin.wpicore.recording.StartPageAction;
import com.dalvinia.plugin.wpicore.utils.ActionContributionItemFactory;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

public class CoreActionBarAdvisor extends ActionBarAdvisor {
    /**
     * Window given at construction; most builder methods read it through getWorkbenchWindow.
     */
    private IWorkbenchWindow _window;
    /**
     * Created in registerAboutAction and later placed in the help menu by createHelpMenu, so
     * makeActions must run before fillMenuBar, which is the order the ActionBarAdvisor lifecycle
     * uses.
     */
    private AboutBoxAction _aboutAction;

    public CoreActionBarAdvisor(IWorkbenchWindow window, IActionBarConfigurer configurer) {
        super(configurer);
        _window = window;
    }

    /**
     * Registering through ActionBarAdvisor.register hands each action to the key binding service
     * and disposes it with the advisor. Only the about action is later put in a menu; the other
     * actions registered here are separate instances from those built into the menus and toolbars.
     */
    protected void makeActions(IWorkbenchWindow window) {
        registerFileActionShortcuts(window);
        registerStartRecordingShortcut();
        registerDetectionRulesShortcut();
        registerAboutAction(window);
    }

    private void registerAboutAction(IWorkbenchWindow window) {
        _aboutAction = new AboutBoxAction(window, TextFactory.getText("About_Web_Performance_Tester"));
        // The standard about id lets anything that refers to ActionFactory.ABOUT's id find this
        // action.
        _aboutAction.setId(ActionFactory.ABOUT.getId());
        register(_aboutAction);
    }

    private void registerFileActionShortcuts(IWorkbenchWindow window) {
        SelectionAttachment selection = SelectionAttachment.attachedTo(window);
        OpenRepositoryFileAction open = new OpenRepositoryFileAction(16);
        CloseRepositoryFileAction close = new CloseRepositoryFileAction(16);
        SaveRepositoryFileAction save = new SaveRepositoryFileAction(false, 16);

        // Only close and save are attached to the selection attachment; open is registered without
        // one.
        selection.attach(close);
        selection.attach(save);

        ActionFactory.IWorkbenchAction undo = ActionFactory.UNDO.create(window);
        ActionFactory.IWorkbenchAction redo = ActionFactory.REDO.create(window);

        // Undo and redo here are separate from the undo and redo that fillCommonEditOptions
        // creates for the menu and toolbar.
        register(undo);
        register(redo);
        register(open);
        register(close);
        register(save);

    }

    private void registerStartRecordingShortcut() {
        Action fast_recording = new NewRecordingAction(16, false);
        // The selection attachment here is built from the window's selection service, not from the
        // window as in the other methods.
        SelectionAttachment.attachedTo(getWorkbenchWindow().getSelectionService()).attach(fast_recording);
        fast_recording.setId("fast_recording_action");
        // The fixed id and command id let a key binding declared for fast_recording_action reach
        // this action.
        fast_recording.setActionDefinitionId("fast_recording_action");
        register(fast_recording);
    }

    private void registerDetectionRulesShortcut() {
        OpenPreferencePageAction action = new OpenPreferencePageAction(getWorkbenchWindow());
        action.setText(TextFactory.getText("Detection_Rules..."));
        // Limits the preference dialog to the four detection-related pages; the default page set
        // below is one of them, so the dialog opens on a page that is shown.
        action.setVisiblePageIds(new String[]{
                "com.dalvinia.plugin.wpicore.prefs.asm.DetectorPreferencePage2",
                "com.dalvinia.plugin.wpicore.prefs.FieldNameEquivalencyPreferencePage",
                "com.dalvinia.plugin.wpicore.prefs.asm.DynamicallyNamedFieldsPreferencesPage",
                "com.dalvinia.plugin.wpicore.prefs.asm.IgnoredFieldsPreferencePage"
        });
        action.setDefaultPageId("com.dalvinia.plugin.wpicore.prefs.asm.DetectorPreferencePage2");
        action.setId("fast_detection_rules");
        action.setActionDefinitionId("fast_detection_rules");
        action.setEnabled(true);
        register( action );
    }

    /**
     * Adds the file, edit and control menus, an additions marker, then the window and help menus;
     * contributions aimed at MB_ADDITIONS therefore land between control and window.
     */
    public void fillMenuBar(IMenuManager menuBar) {
        menuBar.add(createFileMenu(getWorkbenchWindow()));
        menuBar.add(createEditMenu(getWorkbenchWindow(), getActionBarConfigurer()));
        menuBar.add(createControlMenu(getWorkbenchWindow(), getActionBarConfigurer()));
        menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        MenuManager winMenuMgr = createWindowMenu(getWorkbenchWindow());
        menuBar.add(winMenuMgr);
        menuBar.add(createHelpMenu(getWorkbenchWindow()));
        // Reset perspective is appended after createWindowMenu has finished, so it comes after the
        // open-windows list at the end of that menu; registering it as a global action also
        // activates its key binding.
        IAction resetAction = ActionFactory.RESET_PERSPECTIVE.create(getWorkbenchWindow());
        resetAction.setEnabled(true);
        winMenuMgr.add(resetAction);
        getActionBarConfigurer().registerGlobalAction(resetAction);
        // Refreshes the bar once every menu is in place.
        menuBar.update();
    }

    /**
     * Builds a file toolbar and an edit toolbar, added to the cool bar under the ids file and
     * edit, but only when SystemProperties enables the extended toolbar.
     */
    protected void fillCoolBar(ICoolBarManager coolBar) {
        // Only do this if they have requested extended functionality...
        if (!SystemProperties.getInstance().shouldUseExtendedToolbar())
            return;

        IWorkbenchWindow window = getWorkbenchWindow();
        SelectionAttachment selection = SelectionAttachment.attachedTo(window);
        ActionContributionItemFactory factory = new ActionContributionItemFactory();
        factory.setSelectionAttachment(selection);

        // Both toolbars take the cool bar's style.
        IToolBarManager fileToolBar = new ToolBarManager(coolBar.getStyle());
        Action new_action = new NewRepositoryFileAction(16);
        // The drop-down on the new button is built from the same NavigatorMenus new menu that the
        // file menu uses.
        new_action.setMenuCreator(new MenuManagerMenuCreator(NavigatorMenus.createNewMenu(factory)));
        fileToolBar.add(new_action);

        Action open_action = new OpenRepositoryFileAction(16);
        // The drop-down on the open button is the recently used list.
        open_action.setMenuCreator(new MenuManagerMenuCreator(RecentlyUsedSupport.getRecentlyUsedInstance().createMenu()));
        fileToolBar.add(open_action);

        SaveRepositoryFileAction save_action = new SaveRepositoryFileAction(false, 16);
        // The save button's drop-down holds two further save actions, created with false and true
        // and each wrapped by the factory; the button itself is a third instance.
        MenuManager save_menu = new MenuManager();
        save_menu.add(factory.wrap(new SaveRepositoryFileAction(false, 16)));
        save_menu.add(factory.wrap(new SaveRepositoryFileAction(true, 16)));

        save_action.setMenuCreator(new MenuManagerMenuCreator(save_menu));

        fileToolBar.add(factory.wrap(save_action));
        fileToolBar.add(factory.wrap(new CloseRepositoryFileAction(16)));
        // The named additions separator gives contributions a slot at the end of the file toolbar.
        fileToolBar.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        coolBar.add(new ToolBarContributionItem(fileToolBar, "file"));
        if (SystemProperties.getInstance().shouldUseExtendedToolbar()) {
            IToolBarManager editToolBar = new ToolBarManager(coolBar.getStyle());
            // Reuses the edit menu's items, which creates and registers another set of global
            // actions with the configurer.
            fillCommonEditOptions(window, getActionBarConfigurer(), editToolBar);
            // Passing false applies the added items without forcing every item to be rebuilt.
            editToolBar.update(false);
            coolBar.add(new ToolBarContributionItem(editToolBar, "edit"));
        }
    }

    /**
     * Builds the file menu: new and repository items first, then group markers, then quit. The
     * recently used entries are rebuilt each time the menu opens.
     */
    private MenuManager createFileMenu(IWorkbenchWindow window) {
        SelectionAttachment selection = SelectionAttachment.attachedTo(window);
        ActionContributionItemFactory factory = new ActionContributionItemFactory();
        factory.setSelectionAttachment(selection);

        MenuManager menu = new MenuManager(TextFactory.getText(
                "CoreAppWorkbenchAdvisor.menu.file"), IWorkbenchActionConstants.M_FILE);
        menu.add(NavigatorMenus.createNewMenu(factory));
        NavigatorMenus.createRepositoryFileMenuItems(menu, factory);
        menu.add(new GroupMarker(IWorkbenchActionConstants.FILE_START));
        menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menu.add(new Separator());
        menu.add(new GroupMarker("recently_used"));
        menu.add(new GroupMarker("recently_used_end"));
        menu.add(new Separator());
        ActionFactory.IWorkbenchAction quit = ActionFactory.QUIT.create(window);
        // Quit keeps its standard behaviour but gets a custom id in place of ActionFactory.QUIT's
        // id.
        quit.setId("com.webperformance.quit");
        menu.add(quit);
        menu.add(new GroupMarker(IWorkbenchActionConstants.FILE_END));
        menu.update();
        // Before each showing, removes the recently used items from the previous showing and asks
        // RecentlyUsedSupport to fill the menu again, passing false and 10, so each showing starts
        // without the old entries.
        menu.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager menu) {
                // getItems returns an array, so removing items inside the loop does not disturb
                // the iteration.
                for (IContributionItem item : menu.getItems()) {
                    if (RecentlyUsedSupport.isRecentlyUsedItem(item)) {
                        menu.remove(item);
                    }
                }
                RecentlyUsedSupport.getRecentlyUsedInstance().fillMenu(menu, false, 10);
            }
        });
        return menu;
    }

    /**
     * Edit menu: the shared edit items, then select all and find appended into the FIND_EXT group.
     */
    private MenuManager createEditMenu(IWorkbenchWindow window, IActionBarConfigurer actionconfig) {
        MenuManager menu = new MenuManager(TextFactory.getText(
                "CoreAppWorkbenchAdvisor.menu.edit"), IWorkbenchActionConstants.M_EDIT);

        // Updating on each showing refreshes item state before the menu is drawn.
        menu.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                manager.update();
            }
        });

        fillCommonEditOptions(window, actionconfig, menu);

        // appendToGroup relies on the FIND_EXT marker that fillCommonEditOptions added; if that
        // marker is missing, JFace throws IllegalArgumentException. Unlike find, select all is not
        // registered as a global action.
        menu.appendToGroup(IWorkbenchActionConstants.FIND_EXT,
                ActionFactory.SELECT_ALL.create(window));
        menu.appendToGroup(IWorkbenchActionConstants.FIND_EXT,
                registerGlobalAction(ActionFactory.FIND, window, actionconfig));
        menu.update();
        return menu;
    }

    /**
     * Control menu of recording, replay, load test, stop and scheduling actions; every item except
     * the trace log toggle is wrapped by the factory. Unlike the other menus built here, this one
     * is given no id.
     */
    private MenuManager createControlMenu(IWorkbenchWindow window, IActionBarConfigurer actionconfig) {
        MenuManager menu = new MenuManager(TextFactory.getText(
                "CoreAppWorkbenchAdvisor.menu.control"));

        menu.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                manager.update();
            }
        });
        ActionContributionItemFactory factory = new ActionContributionItemFactory();
        factory.setSelectionAttachment(SelectionAttachment.attachedTo(window));

        NewRecordingAction action = new NewRecordingAction(16, true);
        // The recording action's text is replaced with the Record_HTTP string.
        action.setText(TextFactory.getText("Record_HTTP"));
        menu.add(factory.wrap(action));
        menu.add(factory.wrap(new StartPageAction(16)));
        menu.add(new Separator());
        menu.add(factory.wrap(new ConfigureForReplayAction(16)));
        menu.add(factory.wrap(new PlayAction(16, PlayModes.playWithLimitedThinkTime())));
        menu.add(factory.wrap(new PlayAction(16, PlayModes.playWithoutThinkTime())));
        menu.add(factory.wrap(new StartLoadTestAction(16)));
        menu.add(new Separator());
        menu.add(factory.wrap(new StopEverythingAction(16)));
        menu.add(new Separator());
        menu.add(factory.wrap(new ScheduleLoadtestAction()));
        menu.add(new Separator());
        menu.add(new ToggleTracelogAction());
        menu.update();
        return menu;
    }

    /**
     * Static and typed to IContributionManager so it can fill either a menu (createEditMenu) or a
     * toolbar (fillCoolBar). The group markers are named slots, such as UNDO_EXT and FIND_EXT,
     * that later code and contributions insert into; removing or renaming one breaks any
     * appendToGroup that targets it. Each call creates and registers new action instances.
     */
    private static void fillCommonEditOptions(IWorkbenchWindow window, IActionBarConfigurer actionconfig, IContributionManager menu) {
        menu.add(new GroupMarker(IWorkbenchActionConstants.EDIT_START));
        menu.add(registerGlobalAction(ActionFactory.UNDO, window, actionconfig));
        menu.add(registerGlobalAction(ActionFactory.REDO, window, actionconfig));
        menu.add(new GroupMarker(IWorkbenchActionConstants.UNDO_EXT));
        menu.add(new Separator());
        menu.add(registerGlobalAction(ActionFactory.CUT, window, actionconfig));
        menu.add(new GroupMarker(IWorkbenchActionConstants.CUT_EXT));
        menu.add(registerGlobalAction(ActionFactory.COPY, window, actionconfig));
        menu.add(registerGlobalAction(ActionFactory.PASTE, window, actionconfig));
        menu.add(new GroupMarker(IWorkbenchActionConstants.ADD_EXT));
        menu.add(registerGlobalAction(ActionFactory.DELETE, window, actionconfig));
        menu.add(new Separator());
        menu.add(registerGlobalAction(ActionFactory.RENAME, window, actionconfig));
        menu.add(registerGlobalAction(ActionFactory.PROPERTIES, window, actionconfig));
        menu.add(new Separator());
        menu.add(new GroupMarker(IWorkbenchActionConstants.FIND_EXT));
        menu.add(new Separator());
        // A push-style item for the OpenReport command, with a null id for the contribution item
        // itself.
        menu.add(new CommandContributionItem(new CommandContributionItemParameter(window,
                null,
                "com.dalvinia.plugin.wpicore.workbench.commands.OpenReport",
                CommandContributionItem.STYLE_PUSH)));
        menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menu.add(new GroupMarker(IWorkbenchActionConstants.EDIT_END));
    }

    /**
     * Creates the factory's action for this window, registers it with the configurer as a global
     * action, which also registers it with the key binding service, and returns it for the caller
     * to place.
     */
    private static IAction registerGlobalAction(ActionFactory factory, IWorkbenchWindow window, IActionBarConfigurer config) {
        IAction result = factory.create(window);
        config.registerGlobalAction(result);
        return result;
    }

    private MenuManager createWindowMenu(IWorkbenchWindow window) {

        MenuManager menu = new MenuManager(TextFactory.getText(
                "CoreAppWorkbenchAdvisor.menu.window"), IWorkbenchActionConstants.M_WINDOW);

        // Window menu: new window, perspective and view shortlists, an additions separator,
        // preferences and the open-windows list.
        menu.add(ActionFactory.OPEN_NEW_WINDOW.create(window));
        menu.add(new Separator());
        MenuManager perspectiveMenu = new MenuManager(TextFactory
                .getText("CoreAppWorkbenchAdvisor.menu.window.open_perspective"), "openPerspective");
        IContributionItem perspectiveList = ContributionItemFactory.PERSPECTIVES_SHORTLIST.create(window);
        perspectiveMenu.add(perspectiveList);
        menu.add(perspectiveMenu);
        MenuManager viewMenu = new MenuManager(TextFactory
                .getText("CoreAppWorkbenchAdvisor.menu.window.show_view"));
        IContributionItem viewList = ContributionItemFactory.VIEWS_SHORTLIST.create(window);
        viewMenu.add(viewList);
        menu.add(viewMenu);
        menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        // Preferences takes the standard ActionFactory.PREFERENCES id and opens on the core prefs
        // page; unlike the detection rules action, it sets no list of visible pages.
        OpenPreferencePageAction prefsaction = new OpenPreferencePageAction(window);
        prefsaction.setDefaultPageId("com.dalvinia.plugin.wpicore.prefs");
        prefsaction.setId(ActionFactory.PREFERENCES.getId());
        prefsaction.setText(TextFactory.getText("Preferences"));
        menu.add(prefsaction);
        menu.add(ContributionItemFactory.OPEN_WINDOWS.create(window));
        menu.update();
        return menu;
    }

    private MenuManager createHelpMenu(IWorkbenchWindow window) {
        MenuManager menu = new MenuManager(TextFactory.getText(
                "CoreAppWorkbenchAdvisor.menu.help"), IWorkbenchActionConstants.M_HELP);
        // getting_started and support_request are named slots for later contributions.
        menu.add(new GroupMarker("getting_started"));
        // Opens a fixed documentation address through PortalActions; its label is a literal
        // string, not one from TextFactory.
        Action helpContentsAction =
                new Action("Help Contents") {
                    public void run() {
                        PortalActions.openURL("https://docs.example");
                    }
                };
        menu.add(helpContentsAction);
        menu.add(new GroupMarker("support_request"));
        menu.add(OpenPreferencePageAction.createLicenseAction(window));
        menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));

        menu.add(new Separator());
        menu.add(new ShowSplashAction());
        menu.add(new Separator());
        // The instance created in makeActions.
        menu.add(_aboutAction);
        // Passing true forces a refresh of this menu and its submenus.
        menu.updateAll(true);
        return menu;
    }

    /**
     * Returns the window given at construction.
     */
    private IWorkbenchWindow getWorkbenchWindow() {
        return _window;
    }

}
