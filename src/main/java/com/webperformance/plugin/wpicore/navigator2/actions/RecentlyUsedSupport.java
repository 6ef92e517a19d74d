/*
 * Keeps the paths as one newline-separated preference string under recently_used, newest first and
 * at most MAX long. addPath moves or inserts a path at the front, trims the list and saves the
 * store at once. fillMenu turns the current list into numbered Entry actions, and running one
 * reopens its file through OpenRepositoryFileAction.open. The entries can go into a submenu from
 * createMenu that refreshes itself, or between markers in an existing menu.
 */
package com.webperformance.plugin.wpicore.navigator2.actions;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.webperfcenter.util.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.IPersistentPreferenceStore;

/**
 * The recently used repository files, newest first, kept in the bundle's preferences.
 */
public class RecentlyUsedSupport {
    static final String KEY = "recently_used";
    static final int MAX = 10;
    private static RecentlyUsedSupport _instance;
    private final IPersistentPreferenceStore _store;

    /**
     * Package-private, so a store can be given directly instead of the bundle's.
     */
    RecentlyUsedSupport(IPersistentPreferenceStore store) {
        _store = store;
    }

    public static synchronized RecentlyUsedSupport getRecentlyUsedInstance() {
        if (_instance == null)
            _instance = new RecentlyUsedSupport((IPersistentPreferenceStore) WpiCore.getDefault().getPreferenceStore());
        return _instance;
    }

    List<String> getPaths() {
        // Blank pieces are dropped, so an empty stored value gives an empty list. The copy is
        // mutable, which lets addPath edit it.
        return new ArrayList<>(Arrays.stream(_store.getString(KEY).split("\n")).filter(p -> !p.isEmpty()).toList());
    }

    public synchronized void addPath(String path) {
        List<String> paths = getPaths();
        // Example: [a, b, c] plus b gives [b, a, c]. Adding a new path to a full list of 10 drops
        // the oldest entry when subList cuts at MAX.
        paths.remove(path);
        paths.add(0, path);
        _store.setValue(KEY, String.join("\n", paths.subList(0, Math.min(MAX, paths.size()))));
        try {
            _store.save();
        } catch (IOException e) {
            // A failed save is only logged; the new order stays in the in-memory store for this
            // run.
            Debug.log.out("RecentlyUsedSupport: unable to save the list", e);
        }
    }

    /**
     * Adds numbered entries, at most max: appended to a menu of its own (standalone), else
     * between the menu's recently_used markers.
     */
    public void fillMenu(IMenuManager menu, boolean standalone, int max) {
        List<String> paths = getPaths();
        // Entries are numbered from 1 in list order.
        for (int i = 0; i < Math.min(max, paths.size()); i++) {
            ActionContributionItem item = new ActionContributionItem(new Entry(i + 1, paths.get(i)));
            if (standalone)
                menu.add(item);
            else
                menu.insertBefore("recently_used_end", item);
        }
    }

    /**
     * A menu of the recently used files, filled each time it is shown.
     */
    public MenuManager createMenu() {
        MenuManager menu = new MenuManager();
        // Clearing the menu on every show and then refilling it keeps the submenu in step with any
        // addPath calls made since it was last opened.
        menu.setRemoveAllWhenShown(true);
        menu.addMenuListener(m -> fillMenu(m, true, MAX));
        return menu;
    }

    public static boolean isRecentlyUsedItem(IContributionItem item) {
        // Matches only items that wrap this class's Entry, which lets a caller tell these entries
        // apart from the menu's other items.
        return item instanceof ActionContributionItem action && action.getAction() instanceof Entry;
    }

    private static class Entry extends Action {
        private final String _path;

        Entry(int number, String path) {
            // The leading & makes the number a mnemonic, and doubling each & in the path keeps
            // those characters literal. Example: entry 2 for "a&b.wpt" is labelled "&2 a&&b.wpt".
            super("&" + number + " " + path.replace("&", "&&"));
            _path = path;
        }

        @Override
        public void run() {
            OpenRepositoryFileAction.open(_path);
        }
    }
}
