/*
 * Command handler that walks the repository manager's list and saves each WPT repository that is
 * write-enabled, skipping other repository types and read-only ones. It then prints how many save
 * calls were made.
 */
package com.dalvinia.core.handlers;

import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Handler for the Save Repository command (Cmd+S).
 * Saves all write-enabled WPT repositories.
 */
public class SaveRepositoryHandler extends AbstractHandler
{
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        // DEBUG: Confirm handler is being called
        System.out.println("[DEBUG SaveRepositoryHandler] execute() called - Cmd+S triggered!");

        int savedCount = 0;

        // List entries are treated as plain Objects, so the instanceof check filters out anything
        // that is not a WptRepository.
        for (Object repo : RepositoryManager.getInstance().getRepositoryList()) {
            if (repo instanceof WptRepository) {
                WptRepository wptRepo = (WptRepository) repo;
                if (wptRepo.isWriteEnabled()) {
                    System.out.println("[DEBUG SaveRepositoryHandler] Saving repository: " + wptRepo.getShortName());
                    RepositoryManager.getInstance().saveWptRepository(wptRepo);
                    // The count covers save calls made, not confirmed saves. For example, two
                    // writable WPT repositories and one read-only one give 2.
                    savedCount++;
                }
            }
        }

        System.out.println("[DEBUG SaveRepositoryHandler] Saved " + savedCount + " repositories");
        return null;
    }
}
