package com.dalvinia.core.handlers;

import com.webperformance.plugin.wpicore.navigator2.actions.OpenRepositoryFileAction;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Handler for the Open Repository command (Cmd+O).
 * Runs the open repository file action.
 */
public class OpenRepositoryHandler extends AbstractHandler
{
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        // DEBUG: Confirm handler is being called
        System.out.println("[DEBUG OpenRepositoryHandler] execute() called - Cmd+O triggered!");

        // Create the action directly and run it
        OpenRepositoryFileAction action = new OpenRepositoryFileAction(16);
        // When the action is disabled, the command does nothing and reports nothing to the user.
        if (action.isEnabled()) {
            action.run();
        }
        return null;
    }
}
