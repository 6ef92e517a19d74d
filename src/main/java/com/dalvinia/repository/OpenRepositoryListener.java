/*
 * RepositoryManager calls exactly one of these per open request; when the request came through
 * openWptRepository, the call runs on the background job's thread.
 */
package com.dalvinia.repository;

/**
 * Told how an open request ended; errorCode is one of the RepositoryManager constants.
 */
public interface OpenRepositoryListener {
    void repositoryOpened(Repository repository);

    void repositoryOpenFailed(String filepath, int errorCode);
}
