/*
 * Registers itself as a display-wide filter for vertical wheel events, and does so only on win32.
 * Each event aimed at a widget other than the control under the cursor is cancelled. Its count and
 * modifier state are then re-sent to that control.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * On win32 the wheel scrolls the focus control; this filter sends the wheel event to the control
 * under the cursor instead. Other platforms already do that, so nothing is added there.
 */
public class Win32MouseWheelFilter implements Listener {
    public Win32MouseWheelFilter(Display display) {
        if ("win32".equals(SWT.getPlatform()))
            display.addFilter(SWT.MouseVerticalWheel, this);
    }

    @Override
    public void handleEvent(Event event) {
        Control target = event.display.getCursorControl();
        // When no control is under the cursor, or the event already went to it, the event
        // continues unchanged.
        if (target == null || target == event.widget)
            return;
        // Setting doit to false stops the original widget's handling. Only count and stateMask are
        // copied, so the other fields of the new event keep their defaults.
        event.doit = false;
        Event redirected = new Event();
        redirected.count = event.count;
        redirected.stateMask = event.stateMask;
        target.notifyListeners(SWT.MouseVerticalWheel, redirected);
    }
}
