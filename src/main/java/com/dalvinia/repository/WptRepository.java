/*
 * Wraps one open file: a path fixed at creation, a copy-on-write copy of its testcase list, a
 * write permission read once from the file, and a volatile dirty flag that the manager sets and
 * clears. toString shows the short name with markers for unsaved changes and read-only files.
 */
package com.dalvinia.repository;

import com.webperfcenter.trainer.model.Testcase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An open .wpt file: its testcases, whether it may be written and whether it has unsaved changes.
 */
public class WptRepository implements Repository {
    private final String _path;
    private final boolean _write_enabled;
    private final List<Testcase> _testcases;
    private volatile boolean _dirty;

    WptRepository(String path, List<Testcase> testcases) {
        _path = path;
        _testcases = new CopyOnWriteArrayList<>(testcases);
        // The permission is read only once, so later changes on disk are not seen until the file
        // is opened again.
        _write_enabled = isWritable(new File(path));
    }

    /**
     * The owner's write permission where the file system has one (root may write any file).
     */
    private static boolean isWritable(File file) {
        try {
            // On POSIX file systems only the owner write bit counts; elsewhere File.canWrite
            // decides, and a missing or unreadable file counts as not writable.
            return Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_WRITE);
        } catch (UnsupportedOperationException e) {
            return file.canWrite();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getFilePath() {
        return _path;
    }

    public String getShortName() {
        // Only a trailing lower-case .wpt is removed: tests.wpt gives tests, while tests.WPT stays
        // as it is.
        return new File(_path).getName().replaceFirst("\\.wpt$", "");
    }

    public boolean isWriteEnabled() {
        return _write_enabled;
    }

    public List<Testcase> getTestcases() {
        return _testcases;
    }

    public boolean isDirty() {
        return _dirty;
    }

    public void setDirty(boolean dirty) {
        _dirty = dirty;
    }

    @Override
    public String toString() {
        // Example: a dirty, read-only tests.wpt shows as "tests * [read-only]".
        return getShortName() + (_dirty ? " *" : "") + (_write_enabled ? "" : " [read-only]");
    }
}
