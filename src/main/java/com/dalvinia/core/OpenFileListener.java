/*
 * Receives SWT document-open events whose text is a file path and opens each path as a WPT
 * repository. Until openQueuedFiles is called, paths are held in a queue. After that call, each
 * path opens as soon as it arrives, and the held paths open in the order they arrived. Each open
 * passes the path to RepositoryManager with a listener that records the path as recently used on
 * success or shows a dialog on failure. It then shows the Navigator view and brings the best
 * workbench window forward. The special focus name opens nothing and only activates a window.
 */
package com.dalvinia.core;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperformance.plugin.wpicore.navigator2.Navigator2;
import com.webperformance.plugin.wpicore.navigator2.actions.RecentlyUsedSupport;
import com.dalvinia.plugin.wpicore.dialogs.NavigatorDialog;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.async.AsyncProxy;

import java.util.LinkedList;
import java.util.Queue;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Listens for OPENDOC events and opens the requested repository files.
 */
class OpenFileListener implements Listener
{
    @Override
    public void handleEvent(Event event)
    {
        // The path arrives in event.text, and an event without text is ignored.
        String file = event.text;
        if (file == null) {
            return;
        }
        if (DEBUG_PROGRESS) {
            Debug.log.out("OpenFileListener: received OPENDOC request for file: " + file);
        }

        // Check for a special magic filename indicating that we should simply focus the
        // current Eclipse Workbench.
        if (MAGIC_FOCUS_FILENAME.equals(file)) {
            // While queuing, a focus request is dropped rather than stored, so it has no effect
            // once queued files are opened later.
            if (!_queue) {
                activateWorkbenchWindow(getBestWindow());
            }
        }
        else if (_queue) {
            // Paths are kept in arrival order and duplicates are not merged, so the same path sent
            // twice is opened twice.
            _files.add(event.text);
        }
        else {
            openFile(event.text);
        }
    }

    //---------------------------------------------------------------------
    public void openQueuedFiles()
    {
        // Once the flag is cleared, later events bypass the queue. poll returns null on an empty
        // queue, which ends the loop and leaves the queue empty.
        _queue = false;

        String file;
        while ((file = _files.poll()) != null) {
            openFile(file);
        }
    }

    //---------------------------------------------------------------------
    private void openFile(String filename)
    {
        if (DEBUG_PROGRESS) {
            Debug.log.out("OpenFileListener: opening file " + filename);
        }

        // The Navigator view is shown right after this call returns, without waiting for
        // repositoryOpened or repositoryOpenFailed.
        RepositoryManager.getInstance().openWptRepository(filename,
                                                          getOpenRepositoryListener());
        // Now show & focus the Navigator View
        showNavigatorView();
    }

    private static OpenRepositoryListener getOpenRepositoryListener()
    {
        OpenRepositoryListener listener = new OpenRepositoryListener()
        {
            @Override
            public void repositoryOpened(Repository wr)
            {
                // On success the repository's own file path is added to the recently used list,
                // not the string that was requested.
                RecentlyUsedSupport.getRecentlyUsedInstance().addPath( wr.getFilePath() );
            }

            @Override
            public void repositoryOpenFailed(String filepath, int errorCode)
            {
                // On failure the dialog is parented to the workbench's modal dialog shell and
                // receives the failed path and error code.
                NavigatorDialog dlg = new NavigatorDialog(
                        PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                        filepath, errorCode);
                dlg.open();
            }
        };

        // Callers receive the AsyncProxy built for the workbench Display, not the anonymous
        // listener itself.
        return (OpenRepositoryListener) AsyncProxy.createAsyncProxy(
                PlatformUI.getWorkbench().getDisplay(),
                listener,
                OpenRepositoryListener.class);
    }

    //---------------------------------------------------------------------
    static IWorkbenchWindow getBestWindow()
    {
        IWorkbench workbench = PlatformUI.getWorkbench();
        // If no window is active, the fallback scans from the last window to the first and takes
        // the first one with a shell. For example, with windows [A, B] where B has no shell, A is
        // chosen. If no window has a shell, null is returned.
        IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
        if ( window==null ) {
            // Find most recent active window...
            IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
            if (windows.length == 0) {
                return null;
            }
            for (int idx = windows.length-1; idx >= 0; idx--) {
                IWorkbenchWindow ww = windows[idx];
                if (ww.getShell() != null) {
                    window = ww;
                    break;
                }
            }
        }
        return window;
    }

    static void activateWorkbenchWindow(IWorkbenchWindow window)
    {
        if ( window==null ) {
            if (DEBUG_PROGRESS) {
                Debug.log.out("OpenFileListener.activateWorkbenchWindow() - no window to activate");
            }
        }
        else {
            Shell shell = window.getShell();
            // The shell is restored from minimized before forceActive so that the activated window
            // is visible.
            shell.setMinimized(false);

            // Force the window to be active.
            shell.forceActive();

            if (DEBUG_PROGRESS) {
                Debug.log.out("OpenFileListener.activateWorkbenchWindow() - window activation sent");
            }
        }
    }

    //---------------------------------------------------------------------
    static void showNavigatorView()
    {
        IWorkbenchWindow window = getBestWindow();
        if ( window==null ) {
            return;

        }
        try {
            window.getActivePage().showView( Navigator2.ID );
        }
        catch (PartInitException pie) {
            // A view that fails to open is only logged, and the window is still activated below.
            Debug.log.out("OpenFileListener.showNavigatorView: Unable to focus Navigator View", pie);
        }

        activateWorkbenchWindow(window);
    }

    //---------------------------------------------------------------------
    private final Queue<String> _files = new LinkedList<String>();
    /**
     * Starts true so that events arriving before openQueuedFiles are held rather than opened.
     */
    private boolean _queue = true;

    /**
     * Compared with equals against the incoming text. It only triggers window focus and is never
     * opened as a repository.
     */
    public static final String MAGIC_FOCUS_FILENAME = "/dev/null/focus";

    //---------------------------------------------------------------------
    public static boolean DEBUG_PROGRESS = DebugProperties.getDebugState("OpenFileListener.progress");
}
