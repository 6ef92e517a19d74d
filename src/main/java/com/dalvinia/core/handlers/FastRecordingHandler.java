package com.dalvinia.core.handlers;

import com.webperformance.plugin.wpicore.navigator2.actions.NewRecordingAction;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Handler for the Fast Recording command (Cmd+R).
 * Starts a new recording.
 */
public class FastRecordingHandler extends AbstractHandler
{
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        // DEBUG: Confirm handler is being called
        System.out.println("[DEBUG FastRecordingHandler] execute() called - Cmd+R triggered!");

        // Create the NewRecordingAction directly and run it
        NewRecordingAction action = new NewRecordingAction(16, false);
        // The arguments 16 and false are passed through unchanged.
        System.out.println("[DEBUG FastRecordingHandler] action.isEnabled() = " + action.isEnabled());

        // When the action is disabled, the command does nothing and reports nothing to the user.
        if (action.isEnabled()) {
            action.run();
        }
        return null;
    }
}
