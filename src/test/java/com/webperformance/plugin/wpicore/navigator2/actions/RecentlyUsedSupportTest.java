/*
 * Checks RecentlyUsedSupport's list of repository paths, which is kept in a preferences file, and
 * the entries it adds to a File menu.
 */
package com.webperformance.plugin.wpicore.navigator2.actions;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Test;

public class RecentlyUsedSupportTest {
    @Test
    public void newestFirstWithoutRepeatsAtMostTenAndKeptAcrossRuns() throws Exception {
        String file = File.createTempFile("prefs", ".properties").getPath();
        RecentlyUsedSupport recent = new RecentlyUsedSupport(new PreferenceStore(file));
        // After twelve adds, only 12 down to 3 fit the cap of ten. Adding 5 again moves it to the
        // front instead of repeating it, so 1 and 2 are gone.
        for (int i = 1; i <= 12; i++)
            recent.addPath("/r/" + i + ".wpt");
        recent.addPath("/r/5.wpt");
        List<String> paths = recent.getPaths();
        assertEquals(10, paths.size());
        assertEquals(List.of("/r/5.wpt", "/r/12.wpt", "/r/11.wpt"), paths.subList(0, 3));
        assertFalse(paths.contains("/r/2.wpt"));

        // A fresh store loaded from the same file yields the same list, so the list is written to
        // the file.
        PreferenceStore reloaded = new PreferenceStore(file);
        reloaded.load();
        assertEquals(paths, new RecentlyUsedSupport(reloaded).getPaths());
    }

    @Test
    public void fileMenuEntriesAreNumberedBetweenTheMarkers() throws Exception {
        RecentlyUsedSupport recent = new RecentlyUsedSupport(new PreferenceStore(File.createTempFile("prefs", ".properties").getPath()));
        recent.addPath("/r/a.wpt");
        recent.addPath("/r/b.wpt");
        MenuManager menu = new MenuManager();
        menu.add(new GroupMarker("recently_used"));
        menu.add(new GroupMarker("recently_used_end"));
        menu.add(new GroupMarker("after"));
        // Entries go after the recently_used marker and before recently_used_end, newest first,
        // numbered from 1 with an & mnemonic. Item 0 is the marker itself, which
        // isRecentlyUsedItem rejects.
        recent.fillMenu(menu, false, 10);
        List<IContributionItem> items = Arrays.asList(menu.getItems());
        assertEquals("&1 /r/b.wpt", ((ActionContributionItem) items.get(1)).getAction().getText());
        assertEquals("&2 /r/a.wpt", ((ActionContributionItem) items.get(2)).getAction().getText());
        assertEquals("recently_used_end", items.get(3).getId());
        assertTrue(RecentlyUsedSupport.isRecentlyUsedItem(items.get(1)));
        assertFalse(RecentlyUsedSupport.isRecentlyUsedItem(items.get(0)));
    }
}
