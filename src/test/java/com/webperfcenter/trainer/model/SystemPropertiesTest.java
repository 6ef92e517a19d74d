/*
 * Checks that SystemProperties reports a version's first run only once across runs, by recording
 * it in the preferences file that each new instance loads.
 */
package com.webperfcenter.trainer.model;

import static org.junit.Assert.*;

import java.io.File;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Test;

public class SystemPropertiesTest {
    @Test
    public void firstRunOfAVersionIsToldOnceAcrossRuns() throws Exception {
        String file = File.createTempFile("prefs", ".properties").getPath();
        // Each instance reloads the same file. The first answers true for its whole life, a later
        // 7.0.0 load answers false, and 7.1.0 answers true again.
        SystemProperties first_run = new SystemProperties(load(file), "7.0.0");
        assertTrue(first_run.isFirstTimeRunningCurrentVersion());
        assertTrue("fixed for the whole run", first_run.isFirstTimeRunningCurrentVersion());
        assertFalse(new SystemProperties(load(file), "7.0.0").isFirstTimeRunningCurrentVersion());
        assertTrue(new SystemProperties(load(file), "7.1.0").isFirstTimeRunningCurrentVersion());
    }

    private static PreferenceStore load(String file) throws Exception {
        PreferenceStore store = new PreferenceStore(file);
        store.load();
        return store;
    }
}
