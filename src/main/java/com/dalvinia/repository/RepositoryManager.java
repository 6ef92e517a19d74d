/*
 * Holds the single list of open repositories and the list of change listeners, both copy-on-write
 * so one thread can iterate while a background open adds to them. Opening runs in a job and
 * reports through OpenRepositoryListener with one of the error constants. Creating, saving, saving
 * as and closing run on the caller's thread and throw or return their failures. Every successful
 * change to the list, or to a repository's saved or dirty state, ends with fireChanged.
 */
package com.dalvinia.repository;

import com.webperfcenter.trainer.model.Testcase;
import com.webperfcenter.util.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Keeps the open repositories. A .wpt file is the Java serialization of its list of testcases.
 * Change listeners are told of every open, close, save and change, on the thread that made it.
 */
public class RepositoryManager {
    /**
     * Error codes passed to repositoryOpenFailed; they are distinct and none is zero.
     */
    public static final int FILE_NOT_FOUND = 1;
    public static final int NOT_A_REPOSITORY = 2;
    public static final int ALREADY_OPEN = 3;
    public static final int READ_ERROR = 4;

    private static final RepositoryManager _instance = new RepositoryManager();
    private final List<WptRepository> _repositories = new CopyOnWriteArrayList<>();
    private final List<Runnable> _listeners = new CopyOnWriteArrayList<>();

    public static RepositoryManager getInstance() {
        return _instance;
    }

    public List<WptRepository> getRepositoryList() {
        // This is the live list itself, not a copy; iterating it sees a snapshot taken when the
        // iteration starts.
        return _repositories;
    }

    public void addChangeListener(Runnable listener) {
        _listeners.add(listener);
    }

    public void removeChangeListener(Runnable listener) {
        _listeners.remove(listener);
    }

    public void fireChanged() {
        // Listeners run in the order they were added, on the calling thread, which after
        // openWptRepository is the job's thread.
        for (Runnable listener : _listeners)
            listener.run();
    }

    /**
     * Opens the file in a background job, then tells the listener.
     */
    public void openWptRepository(String path, OpenRepositoryListener listener) {
        // Returns at once; the listener is called later from the job.
        Job.create("Opening " + path, monitor -> {
            open(path, listener);
        }).schedule();
    }

    @SuppressWarnings("unchecked")
    void open(String path, OpenRepositoryListener listener) {
        // An absolute path lets the duplicate check compare like with like; a relative path
        // resolves against the working directory.
        File file = new File(path).getAbsoluteFile();
        if (!file.isFile()) {
            listener.repositoryOpenFailed(path, FILE_NOT_FOUND);
            return;
        }
        for (WptRepository open : _repositories) {
            // Paths are compared as absolute File values, without resolving links or dot segments.
            if (new File(open.getFilePath()).getAbsoluteFile().equals(file)) {
                listener.repositoryOpenFailed(path, ALREADY_OPEN);
                return;
            }
        }
        List<Testcase> testcases;
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Only the List cast is checked at run time; a file holding some other object throws
            // ClassCastException, which is reported as NOT_A_REPOSITORY.
            testcases = (List<Testcase>) in.readObject();
        } catch (ObjectStreamException | EOFException | ClassNotFoundException | ClassCastException e) {
            listener.repositoryOpenFailed(path, NOT_A_REPOSITORY);
            return;
        } catch (IOException e) {
            listener.repositoryOpenFailed(path, READ_ERROR);
            return;
        }
        // file.getPath() is already absolute here, so the stored path has the same form the
        // duplicate check uses.
        WptRepository repository = new WptRepository(file.getPath(), testcases);
        _repositories.add(repository);
        // Change listeners hear of the new repository before the requester's listener does.
        fireChanged();
        listener.repositoryOpened(repository);
    }

    /**
     * Writes an empty repository at path and opens it.
     */
    public WptRepository createWptRepository(String path) throws IOException {
        // The file is written first, so if the write throws, nothing is added and no listener
        // runs. An existing file at path is overwritten.
        write(new File(path), new ArrayList<>());
        WptRepository repository = new WptRepository(new File(path).getAbsolutePath(), new ArrayList<>());
        _repositories.add(repository);
        fireChanged();
        return repository;
    }

    /**
     * Writes the repository to its file; false when it is not write-enabled or the write failed.
     */
    public boolean saveWptRepository(WptRepository repository) {
        // A file that was read-only when opened is never written, and its dirty flag stays as it
        // was.
        if (!repository.isWriteEnabled())
            return false;
        try {
            // Serializes an ArrayList copy of the live list rather than the copy-on-write list
            // itself.
            write(new File(repository.getFilePath()), new ArrayList<>(repository.getTestcases()));
        } catch (IOException e) {
            Debug.log.out("RepositoryManager: unable to save " + repository.getFilePath(), e);
            return false;
        }
        // The flag is cleared only after a successful write.
        repository.setDirty(false);
        fireChanged();
        return true;
    }

    /**
     * Writes the repository to a new file and keeps it open under that name.
     */
    public WptRepository saveWptRepositoryAs(WptRepository repository, String path) throws IOException {
        // If the write throws, the open list and the repository are left unchanged.
        write(new File(path), new ArrayList<>(repository.getTestcases()));
        // The old object is dropped and a new one is made for the new path, so callers must switch
        // to the returned repository. It copies the testcase list, reads its write permission from
        // the new file and starts clean.
        _repositories.remove(repository);
        WptRepository saved = new WptRepository(new File(path).getAbsolutePath(), repository.getTestcases());
        _repositories.add(saved);
        fireChanged();
        return saved;
    }

    public void closeWptRepository(WptRepository repository) {
        _repositories.remove(repository);
        fireChanged();
    }

    /**
     * Marks the repository that holds the testcase as changed.
     */
    public void testcaseChanged(Testcase testcase) {
        // A testcase held by several repositories marks each of them; one held by none changes no
        // flag, but listeners are still told.
        for (WptRepository repository : _repositories) {
            if (repository.getTestcases().contains(testcase))
                repository.setDirty(true);
        }
        fireChanged();
    }

    private static void write(File file, ArrayList<Testcase> testcases) throws IOException {
        // Closing the stream at the end of the block flushes the buffer before the method returns;
        // a failure on close is thrown as an IOException as well.
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeObject(testcases);
        }
    }
}
