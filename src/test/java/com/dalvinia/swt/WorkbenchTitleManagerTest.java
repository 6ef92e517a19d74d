/*
 * Checks that the window title is the bare base title while no repository is open. Once
 * repositories are open, their short names follow a dash, joined by commas in order of creation.
 */
package com.dalvinia.swt;

import static org.junit.Assert.assertEquals;

import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

import java.io.File;

import org.junit.Test;

public class WorkbenchTitleManagerTest {
    @Test
    public void titleNamesTheOpenRepositories() throws Exception {
        RepositoryManager manager = RepositoryManager.getInstance();
        // Relies on the shared manager having nothing open when the test starts.
        assertEquals("Load Tester", WorkbenchTitleManager.title());
        File dir = java.nio.file.Files.createTempDirectory("title").toFile();
        WptRepository first = manager.createWptRepository(new File(dir, "shop.wpt").getPath());
        WptRepository second = manager.createWptRepository(new File(dir, "blog.wpt").getPath());
        assertEquals("Load Tester - shop, blog", WorkbenchTitleManager.title());
        manager.closeWptRepository(first);
        manager.closeWptRepository(second);
        assertEquals("Load Tester", WorkbenchTitleManager.title());
    }
}
