/*
 * Drives the shared RepositoryManager singleton through creating, saving, closing and reopening
 * .wpt repository files on temporary paths. Open results come back through a listener that appends
 * either the repository or the integer error code to _outcomes. The tests read that list right
 * after open returns. After each test every open repository is closed, so the singleton starts the
 * next test empty.
 */
package com.dalvinia.repository;

import static org.junit.Assert.*;

import com.dalvinia.plugin.wpicore.view.search.SearchView;
import com.webperfcenter.trainer.model.Page;
import com.webperfcenter.trainer.model.Testcase;
import com.webperfcenter.trainer.model.Transaction;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Repository files: create, save, reopen, save as, read-only files and each open error.
 */
public class RepositoryManagerTest {
    private final RepositoryManager _manager = RepositoryManager.getInstance();
    private final List<Object> _outcomes = new ArrayList<>();
    private final OpenRepositoryListener _listener = new OpenRepositoryListener() {
        public void repositoryOpened(Repository repository) { _outcomes.add(repository); }
        public void repositoryOpenFailed(String filepath, int errorCode) { _outcomes.add(errorCode); }
    };

    @After
    public void closeAll() {
        // The singleton outlives the test, so any repository left open would show up in the next
        // test's repository list.
        _manager.getRepositoryList().forEach(_manager::closeWptRepository);
    }

    /**
     * Takes a unique temporary name and deletes the file, leaving a free path: create writes it
     * fresh, and open reports it as missing.
     */
    private static File file() throws Exception {
        File file = File.createTempFile("repo", ".wpt");
        file.delete();
        return file;
    }

    private static Testcase testcase(String name, String url, String content) {
        Testcase testcase = new Testcase(name);
        Page page = new Page("Page 1", 0);
        Transaction t = new Transaction();
        t.method = "GET";
        t.url = url;
        t.responseBody = content.getBytes();
        page.transactions.add(t);
        testcase.pages.add(page);
        return testcase;
    }

    @Test
    public void savedRepositoryReopensWithItsTestcases() throws Exception {
        File file = file();
        WptRepository created = _manager.createWptRepository(file.getPath());
        assertTrue(created.isWriteEnabled());
        // The short name is the file name without its .wpt ending.
        assertEquals(file.getName().replace(".wpt", ""), created.getShortName());
        Testcase testcase = testcase("visit", "http://127.0.0.1/a", "hello");
        created.getTestcases().add(testcase);
        // Reporting the change makes the repository dirty; a successful save returns true and
        // clears it.
        _manager.testcaseChanged(testcase);
        assertTrue(created.isDirty());
        assertTrue(_manager.saveWptRepository(created));
        assertFalse(created.isDirty());
        _manager.closeWptRepository(created);

        // Reopening keeps the saved response body and stores the path in absolute form; the closed
        // original is no longer listed.
        _manager.open(file.getPath(), _listener);
        WptRepository reopened = (WptRepository) _outcomes.get(0);
        assertEquals(file.getAbsolutePath(), reopened.getFilePath());
        assertEquals("hello", reopened.getTestcases().get(0).pages.get(0).transactions.get(0).responseText());
        assertEquals(List.of(reopened), _manager.getRepositoryList());
    }

    @Test
    public void openFailuresGiveTheirErrorCodes() throws Exception {
        // One path for each error: one deleted, one holding plain text, and one already opened by
        // create.
        File missing = file();
        File text = File.createTempFile("text", ".wpt");
        Files.writeString(text.toPath(), "not a repository");
        File open = file();
        _manager.createWptRepository(open.getPath());
        _manager.open(missing.getPath(), _listener);
        _manager.open(text.getPath(), _listener);
        _manager.open(open.getPath(), _listener);
        // Each failure reports its own code in call order, and none of them adds a repository.
        assertEquals(List.of(RepositoryManager.FILE_NOT_FOUND, RepositoryManager.NOT_A_REPOSITORY, RepositoryManager.ALREADY_OPEN), _outcomes);
        assertEquals(1, _manager.getRepositoryList().size());
    }

    @Test
    public void readOnlyFileOpensNotWriteEnabledAndIsNotSaved() throws Exception {
        File file = file();
        _manager.closeWptRepository(_manager.createWptRepository(file.getPath()));
        // The file is read-only on disk, so the repository opens without write access, and save
        // must refuse and leave the file at its recorded size.
        file.setReadOnly();
        long size = file.length();
        _manager.open(file.getPath(), _listener);
        WptRepository repository = (WptRepository) _outcomes.get(0);
        assertFalse(repository.isWriteEnabled());
        repository.getTestcases().add(testcase("visit", "http://127.0.0.1/a", "hello"));
        assertFalse(_manager.saveWptRepository(repository));
        assertEquals(size, file.length());
    }

    @Test
    public void saveAsWritesTheNewFileAndKeepsItOpenUnderThatName() throws Exception {
        File file = file();
        File copy = file();
        WptRepository repository = _manager.createWptRepository(file.getPath());
        repository.getTestcases().add(testcase("visit", "http://127.0.0.1/a", "hello"));
        // Save as returns the repository under the new path, and that repository replaces the old
        // one in the list.
        WptRepository saved = _manager.saveWptRepositoryAs(repository, copy.getPath());
        assertEquals(List.of(saved), _manager.getRepositoryList());
        assertEquals(copy.getAbsolutePath(), saved.getFilePath());
        _manager.closeWptRepository(saved);
        _manager.open(copy.getPath(), _listener);
        assertEquals("visit", ((WptRepository) _outcomes.get(0)).getTestcases().get(0).name);
    }

    @Test
    public void searchFindsTransactionsOfOpenRepositoriesByUrlOrContent() throws Exception {
        WptRepository repository = _manager.createWptRepository(file().getPath());
        repository.getTestcases().add(testcase("one", "http://127.0.0.1/cart", "total 42"));
        repository.getTestcases().add(testcase("two", "http://127.0.0.1/home", "welcome"));
        // Search looks through the transactions of open repositories, including unsaved ones. It
        // matches the URL for cart and the response body for welcome.
        assertEquals("http://127.0.0.1/cart", SearchView.search("cart").get(0).url);
        assertEquals("http://127.0.0.1/home", SearchView.search("welcome").get(0).url);
        assertEquals(0, SearchView.search("nowhere").size());
    }
}
