/*
 * Exposes only the file path; WptRepository is the implementation the manager keeps.
 */
package com.dalvinia.repository;

/**
 * A file of recorded testcases that the program has open.
 */
public interface Repository {
    String getFilePath();
}
