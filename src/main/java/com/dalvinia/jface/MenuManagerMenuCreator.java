/*
 * Adapts a JFace menu manager to the menu-creator interface for a drop-down tool item: a control
 * parent gets a context menu built by the manager, and disposing the creator disposes the manager
 * too.
 */
package com.dalvinia.jface;

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * The drop-down menu of a tool item, built from a menu manager.
 */
public class MenuManagerMenuCreator implements IMenuCreator {
    private final MenuManager _manager;

    public MenuManagerMenuCreator(MenuManager manager) {
        _manager = manager;
    }

    @Override
    public Menu getMenu(Control parent) {
        return _manager.createContextMenu(parent);
    }

    @Override
    public Menu getMenu(Menu parent) {
        // No cascade under a parent menu is offered; only the control form yields a menu.
        return null;
    }

    @Override
    public void dispose() {
        _manager.dispose();
    }
}
