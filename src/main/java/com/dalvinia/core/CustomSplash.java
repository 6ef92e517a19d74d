package com.dalvinia.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

/**
 * Custom splash screen implementation for WebLoadTester RCP application.
 *
 * The splash shows an HTML animation in an SWT Browser; if the Browser widget
 * or the HTML file is not available, a static image is shown instead.
 *
 * Features:
 * - Uses SWT Shell with SWT.ON_TOP style to float above main window
 * - Loads splash content from bundled resources
 * - Centers on the active shell, a visible shell or a monitor
 * - Proper resource cleanup
 *
 * Usage:
 *   CustomSplash.show(display);
 *   // ... application initialization ...
 *   CustomSplash.close();
 */
public class CustomSplash {

    // Singleton state
    private static Shell _splashShell;
    /**
     * All splash state is static, so at most one splash is tracked at a time; disposeResources()
     * resets the fields.
     */
    private static Browser _splashBrowser;
    private static Image _splashImage;  // Fallback for static image
    // Frame color shown through the FillLayout margin when a border is requested;
    // disposed alongside the shell.
    private static Color _frameColor;
    // Centering target captured at show-time (the bounds passed to show(...),
    // or the computed active-shell/monitor fallback). Stored so the static-image
    // fallback path can reuse the same bounds.
    private static Rectangle _centeringBounds;
    /**
     * Choices for selectSplashAnimation(). A weight only matters relative to the sum over all
     * constants; with one constant at 30 it is always chosen.
     */
    private static enum HTMLSplash {
        MODERN_MINIMAL("splash-loadtester-standalone.html", 30);  // Modern minimal theme, weight 30
        
        final String filename;
        final int weight;
        
        HTMLSplash(String filename, int weight) {
            this.filename = filename;
            this.weight = weight;
        }
    }
    
    /**
     * Set only after a shell has actually been opened; close() does nothing while it is false.
     */
    private static boolean _isShowing = false;
    private static Boolean _isFirstLaunch = null;  // Cache first launch status
    private static long _splashShowTime = 0;  // Track when splash was shown
    private static boolean _animationComplete = false;  // Track animation completion
    
    // Splash configuration
    private static final int SPLASH_WIDTH = 600;
    private static final int ANIMATION_DURATION = 5000;  // HTML animation duration
    private static final int POST_ANIMATION_DELAY = 2000; // milliseconds after animation completes
    /**
     * close() defers until this much time has passed since _splashShowTime. The title-triggered
     * close is 5 s (script) plus 2 s (POST_ANIMATION_DELAY) after page load, which already reaches
     * it.
     */
    private static final int MIN_DISPLAY_TIME = 7000;    // minimum time the splash stays up
    private static final int SPLASH_HEIGHT = 350;
    private static final String SPLASH_IMAGE_PATH = "splash.bmp";
    private static final String BUNDLE_ID = "com.dalvinia.rcpcore";
    
    /**
     * Shows the splash screen, centered on the active or a visible shell,
     * or on a monitor if there is none.
     *
     * @param display The SWT Display to use
     */
    public static void show(Display display) {
        show(display, null, false);
    }

    /**
     * Shows the splash screen with an explicit centering bounds override.
     *
     * @param display The SWT Display to use
     * @param centeringBounds Bounds (in display coordinates) to center the splash within,
     *        or null to fall back to active-shell/monitor discovery.
     */
    public static void show(Display display, Rectangle centeringBounds) {
        show(display, centeringBounds, false);
    }

    /**
     * Shows the splash screen with an explicit centering bounds override and an
     * optional frame.
     *
     * @param display The SWT Display to use
     * @param centeringBounds Bounds (in display coordinates) to center the splash within,
     *        or null to fall back to active-shell/monitor discovery.
     * @param showFrameBorder When true, the splash is rendered inside a 3px frame.
     *        When false, the splash is drawn edge-to-edge with no frame.
     */
    public static void show(Display display, Rectangle centeringBounds, boolean showFrameBorder) {
        // A null or disposed display shows nothing and leaves the state unchanged.
        if (display == null || display.isDisposed()) {
            return;
        }

        // An earlier splash goes at once: close() would wait out its minimum time, and the fields
        // below would lose it.
        if (_isShowing) {
            _isShowing = false;
            disposeResources();
        }

        try {
            // Select HTML splash animation
            HTMLSplash selectedHTML = selectSplashAnimation();

            // Pick the centering target before constructing _splashShell so the
            // discovery code can't pick the splash itself.
            _centeringBounds = isUsableBounds(centeringBounds) ? centeringBounds : getCenteringBounds(display);

            // Calculate centered position
            int x = _centeringBounds.x + (_centeringBounds.width - SPLASH_WIDTH) / 2;
            // For 1280x1024 bounds at (0,0): x = (1280-600)/2 = 340 and y = (1024-350)/2 = 337.
            // There is no clamping, so bounds smaller than the splash give an offset to the left
            // or above.
            int y = _centeringBounds.y + (_centeringBounds.height - SPLASH_HEIGHT) / 2;

            // Borderless shell that floats above the other application windows.
            _splashShell = new Shell(display, SWT.ON_TOP | SWT.NO_TRIM);

            // The optional 3px frame is the shell background showing through a
            // FillLayout margin around the HTML panel.
            _splashShell.setLayout(new FillLayout());
            // The frame color is an SWT resource; disposeResources() releases it with the shell.
            if (showFrameBorder) {
                _frameColor = new Color(display, 107, 116, 128);
                _splashShell.setBackground(_frameColor);

                // FillLayout margin exposes a shell-background frame around the
                // content area, giving the HTML panel an inset.
                FillLayout fillLayout = new FillLayout();
                // A 3px margin on every side leaves 594x344 for the Browser inside the 600x350
                // shell.
                fillLayout.marginWidth = 3;
                fillLayout.marginHeight = 3;
                _splashShell.setLayout(fillLayout);
            }
            _splashShell.setSize(SPLASH_WIDTH, SPLASH_HEIGHT);
            _splashShell.setLocation(x, y);

            // Try to create Browser widget for HTML animation
            // If Browser widget isn't available, fall back to static image
            try {
                // Platforms without a usable browser engine throw SWTError here, which is handled
                // below by switching to the static image.
                _splashBrowser = new Browser(_splashShell, SWT.NONE);

                // Status text changes are ignored
                _splashBrowser.addStatusTextListener(new StatusTextListener() {
                    @Override
                    public void changed(StatusTextEvent event) {
                    }
                });

                // Add listener for document title changes
                // (injected JavaScript sets 'ANIMATION_COMPLETE' after 5s)
                _splashBrowser.addTitleListener(new TitleListener() {
                    @Override
                    public void changed(TitleEvent event) {
                        // The page reports completion only through its title; no other title value
                        // has any effect.
                        if ("ANIMATION_COMPLETE".equals(event.title)) {
                            _animationComplete = true;

                            // Auto-close after brief pause
                            if (_splashShell != null && !_splashShell.isDisposed()) {
                                // The _isShowing check skips this if the splash was already
                                // closed. close() may still defer further to honour
                                // MIN_DISPLAY_TIME.
                                _splashShell.getDisplay().timerExec(POST_ANIMATION_DELAY, () -> {
                                    if (_isShowing) {
                                        close();
                                    }
                                });
                            }
                        }
                    }
                });

                // Add progress listener to know when page loads
                _splashBrowser.addProgressListener(new ProgressListener() {
                    @Override
                    public void changed(ProgressEvent event) {
                    }

                    // Runs on each completed load and starts the 5 s in-page timer that sets the
                    // title.
                    @Override
                    public void completed(ProgressEvent event) {
                        // Inject JavaScript to detect animation complete
                        injectAnimationCompletionDetection();
                    }
                });
                
                // Load HTML animation (selected earlier)
                URL htmlUrl = loadSplashHTML(selectedHTML.filename);
                if (htmlUrl != null) {
                    _splashBrowser.setUrl(htmlUrl.toExternalForm());

                    // Add mouse listener to allow manual close
                    _splashBrowser.addMouseListener(new MouseAdapter() {
                        // A click can close early, but close() enforces MIN_DISPLAY_TIME, so an
                        // early click only schedules the close.
                        @Override
                        public void mouseDown(MouseEvent e) {
                            close();
                        }
                    });
                } else {
                    System.err.println("[CustomSplash] Failed to load HTML: " + selectedHTML.filename + ", falling back to static image");
                    // Dispose Browser before fallback
                    _splashBrowser.dispose();
                    _splashBrowser = null;
                    showStaticSplash(display);
                    return;
                }
            } catch (SWTError e) {
                // Browser widget not available on this platform
                // Fall back to static image
                System.err.println("[CustomSplash] Browser widget not available: " + e.getMessage() + ", falling back to static image");
                // Nothing was assigned when the Browser constructor threw; the shell itself is
                // kept for the static image.
                _splashBrowser = null;
                showStaticSplash(display);
                return;
            }

            // Show the splash
            _splashShell.open();
            _isShowing = true;
            // close() measures the minimum display time from here.
            _splashShowTime = System.currentTimeMillis();
            _animationComplete = false;
            
            // Animation detection is handled via:
            // 1. Document title changes (ANIMATION_COMPLETE)
            // 2. Manual close by clicking on splash screen
            
        } catch (Exception e) {
            // Failures are only logged. _isShowing stays false unless the shell was opened before
            // the failure.
            System.err.println("[CustomSplash] Error showing splash: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Inject JavaScript to detect when animation completes.
     */
    private static void injectAnimationCompletionDetection() {
        // The page can finish loading after close() has disposed the Browser.
        if (_splashBrowser == null || _splashBrowser.isDisposed()) {
            return;
        }

        // The script sets the document title, which the TitleListener receives.
        try {
            // Set document.title to 'ANIMATION_COMPLETE' after 5 seconds
            _splashBrowser.execute("setTimeout(function() {" +
                                 "   document.title = 'ANIMATION_COMPLETE'; " +
                                 "}, " + ANIMATION_DURATION + ");");
        } catch (Exception e) {
            System.err.println("[CustomSplash] Error injecting animation detection: " + e.getMessage());
        }
    }
    
    /**
     * Closes the splash screen and releases resources.
     * 
     * Safe to call multiple times - will only close if currently showing.
     */
    public static void close() {
        // Repeated calls while the splash is younger than MIN_DISPLAY_TIME each schedule a retry.
        // For example, a call at 3000 ms is retried after 4000 ms.
        if (!_isShowing) {
            return;
        }
        
        // Check if minimum display time has elapsed
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - _splashShowTime;
        
        if (elapsedTime < MIN_DISPLAY_TIME) {
            // Not enough time has passed, delay closing
            long remainingTime = MIN_DISPLAY_TIME - elapsedTime;
            
            if (_splashShell != null && !_splashShell.isDisposed()) {
                // remainingTime is at most MIN_DISPLAY_TIME, so the int cast cannot overflow. Timers
                // can only be set on the display thread, so the retry is posted there.
                _splashShell.getDisplay().asyncExec(() -> Display.getCurrent().timerExec((int)remainingTime, () -> close()));
            }
            return;
        }
        
        // Cleared before disposal so that any later or re-entrant close() returns immediately.
        _isShowing = false;
        
        if (_splashShell == null || _splashShell.isDisposed()) {
            return;
        }
        
        Display display = _splashShell.getDisplay();
        if (display == null || display.isDisposed()) {
            return;
        }
        
        // SWT widgets may only be disposed on the display thread; from other threads the work is
        // posted with asyncExec.
        if (Thread.currentThread() == display.getThread()) {
            disposeResources();
        } else {
            display.asyncExec(() -> disposeResources());
        }
    }
    
    /**
     * Performs the actual resource disposal.
     * Must be called on the SWT Display thread.
     */
    private static void disposeResources() {
        // Dispose Browser first, while its shell is still alive.
        if (_splashBrowser != null && !_splashBrowser.isDisposed()) {
            // The Browser is disposed while its parent shell is still alive.
            _splashBrowser.dispose();
        }
        _splashBrowser = null;

        // Now dispose shell (Browser already disposed)
        if (_splashShell != null && !_splashShell.isDisposed()) {
            _splashShell.close();
            _splashShell.dispose();
        }
        _splashShell = null;

        // Dispose fallback image (only used for static splash)
        if (_splashImage != null && !_splashImage.isDisposed()) {
            _splashImage.dispose();
        }
        _splashImage = null;

        if (_frameColor != null && !_frameColor.isDisposed()) {
            _frameColor.dispose();
        }
        _frameColor = null;

        // Cleared so the next show() computes a fresh centering target.
        _centeringBounds = null;
    }
    
    /**
     * Checks if the splash screen is currently showing.
     * 
     * @return true if splash is visible, false otherwise
     */
    public static boolean isShowing() {
        return _isShowing;
    }
    
    /**
     * Selects which HTML splash animation to display using weighted random selection.
     *
     * Can be overridden with system property, e.g.:
     *   -Dwploadtester.splash=MODERN_MINIMAL
     *
     * @return Selected HTMLSplash enum value
     */
    private static HTMLSplash selectSplashAnimation() {
        // A valid system property override wins over random selection
        String override = System.getProperty("wploadtester.splash");
        if (override != null) {
            try {
                // Matching ignores case and maps hyphens to underscores, e.g. "modern-minimal"
                // becomes MODERN_MINIMAL. An unknown name falls through to random selection.
                return HTMLSplash.valueOf(override.toUpperCase().replace("-", "_"));
            } catch (IllegalArgumentException e) {
                // Invalid value, fall through to random selection
            }
        }
        
        // Weighted random selection
        int totalWeight = 0;
        for (HTMLSplash option : HTMLSplash.values()) {
            totalWeight += option.weight;
        }
        
        // nextInt needs a positive bound, so the weights must not sum to zero. The result lies in
        // [0, totalWeight).
        int random = new Random().nextInt(totalWeight);
        int cumulativeWeight = 0;
        
        for (HTMLSplash option : HTMLSplash.values()) {
            cumulativeWeight += option.weight;
            // Each option owns the range up to its cumulative weight. With weights 30 and 10,
            // values 0-29 pick the first option and 30-39 the second.
            if (random < cumulativeWeight) {
                return option;
            }
        }
        
        // Fallback (should never reach here)
        return HTMLSplash.MODERN_MINIMAL;
    }
    
    /**
     * Checks if this is the first time running the current version.
     * Results are cached.
     * 
     * @return true if this is the first launch
     */
    private static boolean checkFirstLaunch() {
        // The cached result includes the false default stored after a failure.
        if (_isFirstLaunch != null) {
            return _isFirstLaunch;
        }
        
        try {
            // Access SystemProperties via reflection
            Class<?> sysPropsClass = Class.forName("com.webperfcenter.trainer.model.SystemProperties");
            Object instance = sysPropsClass.getMethod("getInstance").invoke(null);
            Boolean isFirst = (Boolean) sysPropsClass.getMethod("isFirstTimeRunningCurrentVersion").invoke(instance);
            _isFirstLaunch = (isFirst != null && isFirst);
            return _isFirstLaunch;
        } catch (Exception e) {
            // If we can't determine, default to false
            _isFirstLaunch = false;
            return false;
        }
    }
    
    /**
     * Whether the given bounds are non-null and have a positive width and height.
     */
    private static boolean isUsableBounds(Rectangle r) {
        return r != null && r.width > 0 && r.height > 0;
    }

    /**
     * Returns the target for centering the splash, in display coordinates.
     *
     * Prefers the active shell, then any other visible non-splash shell,
     * then the monitor with the cursor, then the primary monitor, so we
     * never end up centering on the splash itself.
     */
    private static Rectangle getCenteringBounds(Display display) {
        Shell active = display.getActiveShell();
        // The splash shell is excluded so it is never used as its own centering target.
        if (active != null && active != _splashShell && !active.isDisposed()) {
            Rectangle b = active.getBounds();
            if (b.width > 0 && b.height > 0) {
                System.out.println("[CustomSplash] centering on active shell bounds=" + b);
                return b;
            }
        }

        // No usable active shell: use some other visible shell before falling back
        // to monitor geometry.
        for (Shell s : display.getShells()) {
            if (s == _splashShell || s.isDisposed() || !s.isVisible()) {
                continue;
            }
            Rectangle b = s.getBounds();
            if (b.width > 0 && b.height > 0) {
                System.out.println("[CustomSplash] centering on visible shell bounds=" + b);
                return b;
            }
        }

        // With no usable shell, the monitor under the cursor is preferred over the primary one.
        Point cursor = display.getCursorLocation();
        for (Monitor m : display.getMonitors()) {
            if (m.getBounds().contains(cursor)) {
                Rectangle b = m.getBounds();
                System.out.println("[CustomSplash] centering on cursor monitor bounds=" + b
                    + " (no active/visible shell found; activeShell=" + (active == null ? "null" : (active == _splashShell ? "splash" : "other")) + ")");
                return b;
            }
        }

        // The cursor can sit outside every monitor's bounds, so the primary monitor is the last
        // resort.
        Rectangle b = display.getPrimaryMonitor().getBounds();
        System.out.println("[CustomSplash] centering on primary monitor bounds=" + b
            + " (final fallback; activeShell=" + (active == null ? "null" : (active == _splashShell ? "splash" : "other")) + ")");
        return b;
    }

    /**
     * Loads HTML splash screen from bundle resources.
     *
     * This searches multiple possible locations since the HTML file might be in:
     * - /resources/splash/ directory
     * - /splash/ directory
     * - Root of the RCP core bundle
     *
     * @param filename HTML filename to load
     * @return URL to HTML file, or null if not found
     */
    private static URL loadSplashHTML(String filename) {
        try {
            String[] possiblePaths = {
                "resources/splash/" + filename,
                "splash/" + filename,
                filename
            };

            // Paths are tried in order, and the first one that resolves and converts to a file URL
            // wins.
            for (String path : possiblePaths) {
                Bundle bundle = Platform.getBundle(BUNDLE_ID);
                URL url = Platform.find(bundle, new Path(path));

                if (url != null) {
                    try {
                        // Convert bundle URL to file:// URL for Browser widget
                        return FileLocator.toFileURL(url);
                    } catch (IOException e) {
                        System.err.println("[CustomSplash] Error converting bundle URL to file URL: " + e.getMessage());
                        // Continue searching other paths
                    }
                }
            }

            // HTML file not found
            System.err.println("[CustomSplash] HTML not found: " + filename);
            return null;

        } catch (Exception e) {
            System.err.println("[CustomSplash] Error loading HTML: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Shows static splash image (fallback when the HTML splash can't be shown).
     *
     * This method is called when:
     * - Browser widget is not available
     * - HTML loading fails
     *
     * @param display SWT Display
     */
    private static void showStaticSplash(Display display) {
        try {
            // Load splash image
            _splashImage = loadSplashImage(display);
            // Without an image the shell is never opened and _isShowing stays false, so close()
            // would never release it: it is disposed here.
            if (_splashImage == null) {
                disposeResources();
                return; // Keep shell closed if no image
            }
            
            // Remove the layout; the image is painted directly on the shell
            _splashShell.setLayout(null);
            
            // Resize shell for image dimensions
            _splashShell.setSize(_splashImage.getBounds().width, _splashImage.getBounds().height);
            
            // Re-center (size changed) around the same target captured at show-time.
            Rectangle centerOn = _centeringBounds != null ? _centeringBounds : getCenteringBounds(display);
            // Recomputed because the shell now takes the image's size rather than 600x350.
            int x = centerOn.x + (centerOn.width - _splashShell.getSize().x) / 2;
            int y = centerOn.y + (centerOn.height - _splashShell.getSize().y) / 2;
            _splashShell.setLocation(x, y);
            
            // Add paint listener to draw the static image
            _splashShell.addPaintListener(new PaintListener() {
                @Override
                public void paintControl(PaintEvent e) {
                    if (_splashImage != null && !_splashImage.isDisposed()) {
                        e.gc.drawImage(_splashImage, 0, 0);
                    }
                }
            });
            
            // Add mouse listener to close on click
            _splashShell.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseDown(MouseEvent e) {
                    close();
                }
            });
            
            // Show the splash
            _splashShell.open();
            _isShowing = true;
            _splashShowTime = System.currentTimeMillis();
            
        } catch (Exception e) {
            System.err.println("[CustomSplash] Error showing fallback splash: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Loads the splash image from bundle resources.
     * 
     * The splash image should be included in the bundle at the path specified
     * by SPLASH_IMAGE_PATH.
     * 
     * If the image cannot be loaded, returns null and the splash will not be shown.
     * 
     * @param display The SWT Display
     * @return The loaded image, or null if not found
     */
    private static Image loadSplashImage(Display display) {
        try {
            // Try to get image from bundle
            Bundle bundle = Platform.getBundle(BUNDLE_ID);
            URL imageUrl = Platform.find(bundle, new Path(SPLASH_IMAGE_PATH));
            
            if (imageUrl != null) {
                // Load image from URL
                InputStream is = imageUrl.openStream();
                Image img = new Image(display, is);
                is.close();
                return img;
            }
            
            System.out.println("[CustomSplash] Splash image not found at: " + SPLASH_IMAGE_PATH);
            return null;
            
        } catch (Exception e) {
            System.err.println("[CustomSplash] Error loading splash image: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Shows the splash screen for a specific duration then auto-closes.
     *
     * @param display The SWT Display
     * @param durationMs How long to show the splash (milliseconds)
     */
    public static void showForDuration(Display display, int durationMs) {
        showForDuration(display, durationMs, null, false);
    }

    /**
     * Shows the splash screen with an explicit centering bounds override
     * for a specific duration, then auto-closes.
     *
     * @param display The SWT Display
     * @param durationMs How long to show the splash (milliseconds)
     * @param centeringBounds Bounds (in display coordinates) to center the splash within,
     *        or null to fall back to active-shell/monitor discovery.
     */
    public static void showForDuration(Display display, int durationMs, Rectangle centeringBounds) {
        showForDuration(display, durationMs, centeringBounds, false);
    }

    /**
     * Shows the splash screen with an explicit centering bounds override and an
     * optional frame for a specific duration, then auto-closes.
     *
     * @param display The SWT Display
     * @param durationMs How long to show the splash (milliseconds)
     * @param centeringBounds Bounds (in display coordinates) to center the splash within,
     *        or null to fall back to active-shell/monitor discovery.
     * @param showFrameBorder When true, draws a 3px frame; when false, edge-to-edge.
     */
    public static void showForDuration(Display display, int durationMs, Rectangle centeringBounds, boolean showFrameBorder) {
        show(display, centeringBounds, showFrameBorder);
        
        // The timer is scheduled only if show() opened a splash. close() still enforces
        // MIN_DISPLAY_TIME, so durations under 7000 ms end at about 7 s.
        if (_isShowing && display != null && !display.isDisposed()) {
            display.timerExec(durationMs, () -> close());
        }
    }
}
