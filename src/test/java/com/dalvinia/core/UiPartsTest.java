/*
 * Exercises pieces that need the default SWT display: the license text when no licenses are
 * installed, the splash being shown again or closed from another thread, and the asynchronous
 * listener proxy. Tests that hand work to the display thread pump its event queue themselves for
 * at most 5 s, since nothing else dispatches events here.
 */
package com.dalvinia.core;

import static org.junit.Assert.*;

import com.dalvinia.plugin.wpicore.prefs.license.PrettyLicenseDescription;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncProxy;

import java.lang.reflect.Field;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The parts of the About box, the splash and file opening that need a display.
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

    /**
     * Leaves CustomSplash as show() does after opening its shell, shownAgo ms ago: outside OSGi
     * the splash finds no page or image to open with.
     */
    private static Shell openSplash(long shownAgo) throws Exception {
        Shell shell = new Shell(Display.getDefault());
        shell.open();
        // Field names and values alternate, so the loop steps by two. Passing null to set writes
        // them as static fields of CustomSplash.
        Object[] state = {"_splashShell", shell, "_isShowing", true, "_splashShowTime", System.currentTimeMillis() - shownAgo};
        for (int i = 0; i < state.length; i += 2) {
            Field field = CustomSplash.class.getDeclaredField((String) state[i]);
            field.setAccessible(true);
            field.set(null, state[i + 1]);
        }
        return shell;
    }

    @Test
    public void splashShownAgainDisposesTheOpenOneAtOnce() throws Exception {
        Shell first = openSplash(0);
        CustomSplash.show(Display.getDefault());
        assertTrue(first.isDisposed());
    }

    @Test
    public void splashClosedFromAnotherThreadClosesAfterItsMinimumTime() throws Exception {
        Display display = Display.getDefault();
        // Backdated by 6900 ms; the test then gives the close at most 5 s more of event
        // dispatching.
        Shell splash = openSplash(6900);
        // close is called from a thread other than the display's, so the disposal has to reach the
        // display thread as queued work. The shell stays open until the loop below dispatches it.
        Thread caller = new Thread(CustomSplash::close);
        caller.start();
        caller.join();
        long end = System.currentTimeMillis() + 5000;
        while (!splash.isDisposed() && System.currentTimeMillis() < end)
            display.readAndDispatch();
        assertTrue(splash.isDisposed());
        assertFalse(CustomSplash.isShowing());
    }

    @Test
    public void asyncProxyRunsListenerCallsOnTheDisplayThread() throws Exception {
        Display display = Display.getDefault();
        // A one-element array lets the anonymous listener record the thread it ran on.
        Thread[] called_on = new Thread[1];
        OpenRepositoryListener proxy = (OpenRepositoryListener) AsyncProxy.createAsyncProxy(display, new OpenRepositoryListener() {
            public void repositoryOpened(Repository repository) { }
            public void repositoryOpenFailed(String filepath, int errorCode) { called_on[0] = Thread.currentThread(); }
        }, OpenRepositoryListener.class);
        Thread caller = new Thread(() -> proxy.repositoryOpenFailed("x.wpt", 1));
        caller.start();
        caller.join();
        // The caller has finished, yet the listener has not run, because the proxy only queued the
        // call for the display.
        assertNull("not run on the caller's thread", called_on[0]);
        long end = System.currentTimeMillis() + 5000;
        // Dispatching events on this thread, which owns the default display, runs the queued call.
        while (called_on[0] == null && System.currentTimeMillis() < end)
            display.readAndDispatch();
        assertSame(display.getThread(), called_on[0]);
    }
}
