package com.dalvinia.core;

import static org.junit.Assert.*;

import com.dalvinia.plugin.wpicore.prefs.license.PrettyLicenseDescription;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncProxy;

import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The parts of the About box and of file opening that need a display.
 */
public class UiPartsTest {
    @Test
    public void licenseDescriptionSaysNoLicenseIsInstalled() {
        Shell shell = new Shell(Display.getDefault());
        PrettyLicenseDescription description = new PrettyLicenseDescription(shell);
        description.setLicenses(new PrettyLicenseDescription.Licenses(Set.of(), Set.of(), Set.of()));
        String text = ((Label) description.getControl()).getText();
        assertTrue(text, text.contains("Functional test privileges: none"));
        assertTrue(text, text.contains("No license is installed."));
        shell.dispose();
    }

    @Test
    public void asyncProxyRunsListenerCallsOnTheDisplayThread() throws Exception {
        Display display = Display.getDefault();
        Thread[] called_on = new Thread[1];
        OpenRepositoryListener proxy = (OpenRepositoryListener) AsyncProxy.createAsyncProxy(display, new OpenRepositoryListener() {
            public void repositoryOpened(Repository repository) { }
            public void repositoryOpenFailed(String filepath, int errorCode) { called_on[0] = Thread.currentThread(); }
        }, OpenRepositoryListener.class);
        Thread caller = new Thread(() -> proxy.repositoryOpenFailed("x.wpt", 1));
        caller.start();
        caller.join();
        assertNull("not run on the caller's thread", called_on[0]);
        long end = System.currentTimeMillis() + 5000;
        while (called_on[0] == null && System.currentTimeMillis() < end)
            display.readAndDispatch();
        assertSame(display.getThread(), called_on[0]);
    }
}
