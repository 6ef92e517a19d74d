package com.dalvinia.core;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.welcome.WPWelcomeEditor;
import com.dalvinia.plugin.wpicore.workbench.commands.OpenReportHandler;
import com.dalvinia.swt.Win32MouseWheelFilter;
import com.dalvinia.swt.WorkbenchTitleManager;

import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Window advisor for the workbench window. It sizes the window before it opens. After opening it
 * installs window-level handlers, opens the start-up views and schedules the welcome startup.
 */
public class CoreWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public CoreWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	@Override
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configure) {
		return new CoreActionBarAdvisor(getWindowConfigurer().getWindow(), configure);
	}

	/*
	 * In preWindowOpen(), you can make pre-window property setting calls to
	 * the IWorkbenchWindowConfigurer passed in (for example, to configure window
	 * size, show the toolbar etc.)
	 */
	@Override
	public void preWindowOpen() {
		super.preWindowOpen();

		// Narrow displays get the full display size. Displays 1280 wide or more get a fixed
		// 1280x1024 starting size.
		Rectangle r = getWindowConfigurer().getWorkbenchConfigurer().getWorkbench().getDisplay().getBounds();

		if (r.width < 1280)
			getWindowConfigurer().setInitialSize(new Point(r.width, r.height));
		else
			getWindowConfigurer().setInitialSize(new Point(1280, 1024));

		getWindowConfigurer().setShowCoolBar(SystemProperties.getInstance().shouldUseExtendedToolbar());
		getWindowConfigurer().setShowStatusLine(true);
		getWindowConfigurer().setShowProgressIndicator(true);
	}

	@Override
	public void postWindowOpen() {
		Shell wbShell = getWindowConfigurer().getWindow().getShell();

		Point pt = wbShell.getSize();

		// A window smaller than 400x300 is reset to 1280x1024 and centered. Math.max keeps it on
		// screen when the display is smaller, e.g. width 1024 gives (1024-1280)/2 = -128, clamped
		// to 0.
		if (pt.x < 400 || pt.y < 300) {
			wbShell.setSize(1280, 1024);

			Rectangle bounds = wbShell.getDisplay().getBounds();

			wbShell.setLocation(Math.max(0, (bounds.width - 1280) / 2), Math.max(0, (bounds.height - 1024) / 2));
		}

		/*
		 * Bind the commands that need to be executed at a window level.
		 */
		installCommandHandlers();
		getWindowConfigurer().getWindow().getPartService().addPartListener(new HelpViewCreationListener());

		WorkbenchTitleManager.getInstance().setConfigurer(getWindowConfigurer());

		IWorkbenchPage page = getWindowConfigurer().getWindow().getActivePage();
		String perspective_id = page.getPerspective().getId();
		// Start-up views open only in this perspective. VIEW_CREATE creates a view without
		// bringing it forward, and VIEW_ACTIVATE makes the content view active on Windows only.
		if (perspective_id.equals("com.dalvinia.plugin.wpicore.perspective.WebPerformancePerspective")) {
			try {
				page.showView("com.dalvinia.plugin.wpicore.errors.ErrorView", null, IWorkbenchPage.VIEW_CREATE);
				if (SystemFactory.getInstance().getSystem().isWindows())
					page.showView("com.dalvinia.plugin.wpicore.content.ContentView", null, IWorkbenchPage.VIEW_ACTIVATE);
				
				// Show search page on first time running this version
				if(SystemProperties.getInstance().isFirstTimeRunningCurrentVersion())
					page.showView("com.dalvinia.plugin.wpicore.view.search.SearchView", null, IWorkbenchPage.VIEW_CREATE);
			} catch (PartInitException e) {
				// A PartInitException from one showView skips the later ones in this block, but
				// not the rest of postWindowOpen.
				Debug.log.out("CoreAppWorkbenchAdvisor.postWindowOpen()", e);
			}
		}

		// Constructed for its effect on the display; the reference is not kept here.
		new Win32MouseWheelFilter(
				getWindowConfigurer().getWindow().getShell().getDisplay());

		Shell shell = getWindowConfigurer().getWindow().getShell();
		Display display = shell.getDisplay();

		// Defer the welcome startup until the main window has been laid out.
		startSplashWhenShellSettles(shell, display);
	}

	/**
	 * Invokes {@link WPWelcomeEditor#startup()} on the first move/resize of the
	 * shell, or after 250ms, whichever comes first. On macOS the shell's menu bar
	 * is re-assigned later if the user has not activated the shell meanwhile.
	 */
	private static void startSplashWhenShellSettles(Shell shell, Display display) {
		// One-element arrays let the lambdas and the anonymous listener share mutable state, since
		// captured locals must be effectively final.
		final boolean[] started = new boolean[1];
		final ControlListener[] listenerHolder = new ControlListener[1];

		// macOS only: remember whether the shell got activated on its own before
		// the delayed menu-bar re-assignment runs.
		final boolean isCocoa = "cocoa".equals(SWT.getPlatform());
		final boolean[] naturallyActivated = new boolean[1];
		final Listener[] activateListenerHolder = new Listener[1];
		if (isCocoa) {
			// Records any activation of the shell before the delayed macOS step decides whether to
			// reassign the menu bar.
			activateListenerHolder[0] = e -> naturallyActivated[0] = true;
			shell.addListener(SWT.Activate, activateListenerHolder[0]);
		}

		// Both the control listener and the 250ms timer call this. The started flag makes every
		// call after the first return at once, so the welcome startup runs exactly once.
		final Runnable start = () -> {
			if (started[0]) {
				return;
			}
			started[0] = true;
			// The shell can be disposed before the timer fires, and removing a listener from a
			// disposed widget throws in SWT.
			if (listenerHolder[0] != null && !shell.isDisposed()) {
				shell.removeControlListener(listenerHolder[0]);
			}
			WPWelcomeEditor.startup();

			// Runs 7.2 s after the welcome startup. The license check dialog is enabled on every
			// platform; the steps after the return are macOS-only.
			display.timerExec(7_200, () -> {
				WpiCore.enableLicenseCheckDialog();
				if (!isCocoa || shell.isDisposed()) {
					return;
				}
				// The activation listener is removed here and the holder cleared, so it is removed
				// only once.
				if (activateListenerHolder[0] != null) {
					shell.removeListener(SWT.Activate, activateListenerHolder[0]);
					activateListenerHolder[0] = null;
				}
				Shell active = display.getActiveShell();
				// Only when the shell was not activated by the user and no other shell is
				// active, re-assign the menu bar so the main window owns it again.
				if (!naturallyActivated[0]
						&& (active == null || active == shell)) {
					Menu mainMenuBar = shell.getMenuBar();
					if (mainMenuBar != null) {
						// SWT ignores setting the menu bar a shell already has, so it is cleared
						// first to force the reassignment.
						shell.setMenuBar(null);
						shell.setMenuBar(mainMenuBar);
					}
				}
			});
		};

		// Start on the first move/resize of the shell.
		listenerHolder[0] = new ControlAdapter() {
			@Override public void controlMoved(ControlEvent e) { start.run(); }
			@Override public void controlResized(ControlEvent e) { start.run(); }
		};
		// Whichever of move, resize or the timer comes first starts the welcome editor; later
		// triggers find started[0] set.
		shell.addControlListener(listenerHolder[0]);

		// Fallback in case no move/resize arrives within 250ms.
		display.timerExec(250, start::run);
	}

	/**
	 * Compute the editor area's bounds in display coordinates so a splash
	 * can center itself on the editor area rather than over the whole window.
	 *
	 * Returns null if the workbench window, its model, or the editor-area
	 * element is not yet available; callers fall back to whole-window
	 * centering in that case.
	 */
	static Rectangle computeEditorAreaBounds(IWorkbenchWindow window) {
		// Every failure path returns null, and any exception is caught, so the lookup can never
		// break the caller's centering.
		try {
			if (window == null) {
				return null;
			}
			EModelService modelService =
					window.getService(EModelService.class);
			MWindow model = window.getService(MWindow.class);
			if (modelService == null || model == null) {
				return null;
			}

			MUIElement editorArea =
					modelService.find("org.eclipse.ui.editorss", model);
			if (editorArea == null
					|| !(editorArea.getWidget() instanceof Composite)) {
				return null;
			}

			// The editor area's widget must be a live Composite; anything else means the window is
			// not ready.
			Composite c = (Composite)editorArea.getWidget();
			if (c.isDisposed()) {
				return null;
			}

			Rectangle local = c.getBounds();
			// A zero or negative size means the area is not laid out yet, and centering on it
			// would place the splash at its corner.
			if (local.width <= 0 || local.height <= 0) {
				return null;
			}

			// getBounds() is relative to the parent, so only its width and height are kept. The
			// origin comes from converting the composite's own (0,0) to display coordinates.
			Point topLeft = c.toDisplay(0, 0);
			Rectangle bounds = new Rectangle(topLeft.x, topLeft.y,
					local.width, local.height);
			System.out.println("[CoreWorkbenchWindowAdvisor] splash centering on editor area=" + bounds);
			return bounds;

		} catch (Exception e) {
			System.out.println("[CoreWorkbenchWindowAdvisor] editor-area lookup failed, falling back to whole-window centering: " + e);
			return null;
		}
	}

	/**
	 * Activates the window-level command handlers.
	 */
	private void installCommandHandlers() {
		// Handlers are activated per window, so each opened window needs this call.
		OpenReportHandler.activateForWindow(getWindowConfigurer().getWindow());
	}

}
