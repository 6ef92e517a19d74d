/*
 * A lazily created singleton that takes the engine version from the WpiCore bundle and its
 * persistent preference store. The first call to isFirstTimeRunningCurrentVersion compares that
 * version with the stored last_version_run value. It then writes the current version back, saves,
 * and caches the answer. Later calls in the same run therefore keep the first answer, even though
 * the store already holds the new version.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.webperfcenter.util.Debug;

import java.io.IOException;

import org.eclipse.jface.preference.IPersistentPreferenceStore;

/**
 * Engine version and start-up settings. The last version run is kept in the bundle's instance
 * preferences, so the first start of a version in a workspace can be told apart.
 */
public class SystemProperties {
    static final String LAST_VERSION = "last_version_run";
    private static SystemProperties _instance;
    private final IPersistentPreferenceStore _store;
    private final String _version;
    private Boolean _first_time;

    /**
     * Package-private, so a store and version can be given directly instead of the bundle's.
     */
    SystemProperties(IPersistentPreferenceStore store, String version) {
        _store = store;
        _version = version;
    }

    public static synchronized SystemProperties getInstance() {
        if (_instance == null) {
            WpiCore core = WpiCore.getDefault();
            _instance = new SystemProperties((IPersistentPreferenceStore) core.getPreferenceStore(),
                    core.getBundle().getVersion().toString());
        }
        return _instance;
    }

    public String getEngineVersion() {
        return _version;
    }

    /**
     * Decided on the first call and fixed for the rest of the run.
     */
    public synchronized boolean isFirstTimeRunningCurrentVersion() {
        if (_first_time == null) {
            // Example: stored 6.9.0 while running 7.0.0 gives true, and stored 7.0.0 gives false.
            _first_time = !_version.equals(_store.getString(LAST_VERSION));
            _store.setValue(LAST_VERSION, _version);
            try {
                // A failed save is only logged, and the cached answer still holds for this run.
                _store.save();
            } catch (IOException e) {
                Debug.log.out("SystemProperties: unable to save the version run", e);
            }
        }
        return _first_time;
    }

    public boolean shouldUseExtendedToolbar() {
        // True only when the JVM system property is set to "true", ignoring case.
        return Boolean.getBoolean("wploadtester.extendedToolbar");
    }
}
