/*
 * Opens a file through RepositoryManager.openWptRepository with a listener wrapped by AsyncProxy.
 * Whichever thread reports the result, the recently-used update or the NavigatorDialog for a
 * failure runs later on the display thread. open is also what the recently-used menu entries call
 * with a known path.
 */
package com.webperformance.plugin.wpicore.navigator2.actions;

import com.dalvinia.plugin.wpicore.dialogs.NavigatorDialog;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.async.AsyncProxy;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * Asks for a .wpt file and opens it: recently used on success, a NavigatorDialog on failure.
 */
public class OpenRepositoryFileAction extends Action {
    public OpenRepositoryFileAction(int iconSize) {
        super(TextFactory.getText("Open_Repository"));
        setId("com.webperformance.navigator2.open");
    }

    @Override
    public void run() {
        String path = NewRepositoryFileAction.askPath(SWT.OPEN);
        if (path != null)
            open(path);
    }

    /**
     * Must be called on the UI thread, since Display.getCurrent is null elsewhere and the proxy
     * would then have no display to post to.
     */
    static void open(String path) {
        OpenRepositoryListener listener = new OpenRepositoryListener() {
            @Override
            public void repositoryOpened(Repository repository) {
                // A path is added only after a successful open, so a file that fails to open never
                // enters the list.
                RecentlyUsedSupport.getRecentlyUsedInstance().addPath(repository.getFilePath());
            }

            @Override
            public void repositoryOpenFailed(String filepath, int errorCode) {
                new NavigatorDialog(NewRepositoryFileAction.shell(), filepath, errorCode).open();
            }
        };
        RepositoryManager.getInstance().openWptRepository(path, (OpenRepositoryListener) AsyncProxy
                .createAsyncProxy(Display.getCurrent(), listener, OpenRepositoryListener.class));
    }
}
