/*
 * Bundle activator that exposes the running instance through a static field between start and
 * stop, pumps pending display events on request, and shows a notice when no privilege sets are
 * installed. A static flag guards the license notice, so only the first call of
 * enableLicenseCheckDialog can open that dialog.
 */
package com.dalvinia.plugin.wpicore;

import com.dalvinia.privilege.PrivilegeManager;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator.
 */
public class WpiCore extends AbstractUIPlugin {
    private static WpiCore _plugin;
    private static boolean _license_check_enabled;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        _plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before the superclass stops, so getDefault returns null once the bundle is
        // stopping.
        _plugin = null;
        super.stop(context);
    }

    public static WpiCore getDefault() {
        return _plugin;
    }

    /**
     * Gets the display on screen by dispatching the events it has pending.
     */
    public void ensureDisplayInitialized() {
        Display display = Display.getDefault();
        // readAndDispatch returns false as soon as the queue is empty, so the loop ends without
        // waiting for new events.
        while (display.readAndDispatch()) {
        }
    }

    /**
     * From now on the license check may show its dialog; it runs once, now. With no license
     * installed it says so.
     */
    public static void enableLicenseCheckDialog() {
        // Later calls return here even if privileges are still empty, so the notice appears at
        // most once per run.
        if (_license_check_enabled)
            return;
        _license_check_enabled = true;
        if (PrivilegeManager.getInstance().getPrivilegeSets().isEmpty())
            MessageDialog.openInformation(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                    TextFactory.getText("WpiCore.license_title"), TextFactory.getText("WpiCore.no_license"));
    }
}
