/*
 * Wraps actions in contribution items, first handing each one to the selection attachment if one
 * is set, so actions that listen to the selection already hold the current selection when they are
 * shown.
 */
package com.dalvinia.plugin.wpicore.utils;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;

/**
 * Makes menu and tool bar items of actions, attaching each to the selection first.
 */
public class ActionContributionItemFactory {
    private SelectionAttachment _attachment;

    public void setSelectionAttachment(SelectionAttachment attachment) {
        _attachment = attachment;
    }

    public ActionContributionItem wrap(IAction action) {
        if (_attachment != null)
            _attachment.attach(action);
        return new ActionContributionItem(action);
    }
}
