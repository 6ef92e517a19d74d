/*
 * Starts the application. It installs a process-wide handler for uncaught exceptions, picks a
 * workspace location when none was given and creates that folder with starter metadata if it is
 * missing. It then creates the SWT display and runs the workbench until the workbench exits. Files
 * the operating system asks to open are collected by an OpenFileListener, which is registered on
 * the display before the workbench starts and handed to CoreAppWorkbenchAdvisor. The workbench's
 * return code chooses between a restart and a normal exit, and the display is disposed either way.
 */
package com.dalvinia.core;

import com.webperfcenter.util.Debug;

import java.io.File;
import java.io.PrintWriter;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

public class CoreApp implements IApplication {
    public static final String WORKSPACE_FOLDER = "WebPerformance7";

    public Object start(IApplicationContext context) throws Exception {
        // Add a global exception handler to log uncaught exceptions
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable thrown) {
                // ThreadDeath is ignored without logging. Any other throwable is logged, and an
                // Error is then rethrown.
                if (thrown instanceof ThreadDeath)
                    return;

                Debug.log.out("Uncaught exception on thread " + thread.getName(), thrown);
                if (thrown instanceof Error)
                    throw (Error) thrown;
            }
        });

        // If no workspace location was given on the command line, use a folder in the user's home directory
        Location instanceLoc = Platform.getInstanceLocation();
        URL default_location = instanceLoc.getURL();
        // A null URL means no workspace was set. The default is the WORKSPACE_FOLDER under the
        // user's home; for example, user.home /home/u gives /home/u/WebPerformance7.
        if (default_location == null) {
            try {
                File home_folder = new File(System.getProperty("user.home"), WORKSPACE_FOLDER);
                URL url = home_folder.toURI().toURL();
                // Releases any lock on the location before the new URL is set; false asks setURL
                // not to lock it.
                instanceLoc.release();
                instanceLoc.setURL(url, false);
            } catch (Exception e) {
                // If the home folder cannot be used, falls back to a folder under the install
                // location; an exception there propagates and ends start.
                setBaseLocation();
            }
        }
        
        // Manually create workspace directory if needed
        ensureWorkspaceExists(instanceLoc);

        // The app name must be set before the display is created for it to take effect.
        Display.setAppName("WPLoadTester");
        Display display = PlatformUI.createDisplay();

        OpenFileListener openfilelistener = new OpenFileListener();
        // Listening before the workbench runs lets open-document events that arrive during startup
        // be collected.
        display.addListener(SWT.OpenDocument, openfilelistener);

        WorkbenchAdvisor workbenchAdvisor = new CoreAppWorkbenchAdvisor(openfilelistener);
        try {
            int returnCode = PlatformUI.createAndRunWorkbench(display, workbenchAdvisor);

            if (returnCode == PlatformUI.RETURN_RESTART)
                return IApplication.EXIT_RESTART;

            return IApplication.EXIT_OK;
        }
        finally {
            display.dispose();
        }
    }

    private void setBaseLocation() throws Exception {
        // Points the instance location at a workspace folder under the install location's path,
        // joined with the platform separator.
        Location loc = Platform.getInstallLocation();

        URL url = loc.getURL();
        try {
            File workspaceFolder = new File(url.getPath() + File.separator + "workspace");
            Platform.getInstanceLocation().setURL(workspaceFolder.toURI().toURL(), false);
        } catch (Exception ex) {
            System.out.println("Unable to set the workspace location");
            throw ex;
        }
    }

    public void stop() {

    }
    
    /**
     * Acts only when the workspace URL is set and the folder does not exist yet; an existing
     * folder is left as is, even if it has no metadata. Any failure is printed and swallowed so
     * startup carries on.
     */
    private void ensureWorkspaceExists(Location instanceLoc) {
        try {
            URL workspaceUrl = instanceLoc.getURL();
            if (workspaceUrl != null) {
                File workspaceDir = new File(workspaceUrl.toURI());
                if (!workspaceDir.exists()) {
                    // Create the workspace directory structure
                    System.out.println("Creating workspace directory: " + workspaceDir.getAbsolutePath());
                    workspaceDir.mkdirs();
                    
                    // Create .metadata folder and version file
                    File metadataDir = new File(workspaceDir, ".metadata");
                    metadataDir.mkdir();
                    File pluginsDir = new File(metadataDir, ".plugins");
                    pluginsDir.mkdir();
                    File runtimeDir = new File(pluginsDir, "org.eclipse.core.runtime");
                    runtimeDir.mkdir();
                    
                    // Create settings directory
                    File settingsDir = new File(runtimeDir, ".settings");
                    settingsDir.mkdir();
                    
                    // Write version file
                    File versionFile = new File(metadataDir, "version.ini");
                    PrintWriter writer = new PrintWriter(versionFile);
                    writer.println("4.12.0"); // Eclipse 4.12 workspace version
                    writer.close();
                    
                    // Create minimal preferences to skip first-launch welcome screen
                    File prefsFile = new File(settingsDir, "org.eclipse.ui.prefs");
                    writer = new PrintWriter(prefsFile);
                    writer.println("eclipse.preferences.version=1");
                    writer.println("showIntro=false");
                    writer.close();
                    
                    System.out.println("Workspace initialized for Eclipse 4.12");
                } else {
                    System.out.println("Workspace already exists: " + workspaceDir.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            System.err.println("Error ensuring workspace exists: " + e.getMessage());
            e.printStackTrace();
        }
    }
 
}
