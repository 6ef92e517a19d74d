/*
 * A singleton that keeps the configurer of every workbench window and sets each window's title
 * from the current repository list. The first configurer also subscribes one change listener with
 * RepositoryManager. That listener posts update to the display of that first call, and later
 * configurers share it. update forgets configurers whose shell is missing or disposed, so a closed
 * window leaves the list the next time titles change.
 */
package com.dalvinia.swt;

import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;

/**
 * Keeps each window's title: the program's name and the short names of the open repositories.
 */
public class WorkbenchTitleManager {
    private static final WorkbenchTitleManager _instance = new WorkbenchTitleManager();
    private final List<IWorkbenchWindowConfigurer> _configurers = new CopyOnWriteArrayList<>();

    public static WorkbenchTitleManager getInstance() {
        return _instance;
    }

    public void setConfigurer(IWorkbenchWindowConfigurer configurer) {
        if (_configurers.isEmpty()) {
            Display display = Display.getCurrent();
            // Registered once, on the first call; this must run on the UI thread, since
            // Display.getCurrent is null anywhere else.
            RepositoryManager.getInstance().addChangeListener(() -> display.asyncExec(this::update));
        }
        _configurers.add(configurer);
        update();
    }

    private void update() {
        for (IWorkbenchWindowConfigurer configurer : _configurers) {
            // Removing while looping is allowed because a CopyOnWriteArrayList iterator walks a
            // snapshot.
            if (configurer.getWindow().getShell() == null || configurer.getWindow().getShell().isDisposed())
                _configurers.remove(configurer);
            else
                configurer.setTitle(title());
        }
    }

    /**
     * Example: repositories with short names A and B give "Load Tester - A, B", and none gives
     * "Load Tester".
     */
    static String title() {
        StringBuilder title = new StringBuilder("Load Tester");
        String separator = " - ";
        for (WptRepository repository : RepositoryManager.getInstance().getRepositoryList()) {
            title.append(separator).append(repository.getShortName());
            separator = ", ";
        }
        return title.toString();
    }
}
