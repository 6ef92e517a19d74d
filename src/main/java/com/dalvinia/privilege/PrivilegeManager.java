/*
 * One shared instance answers every query with an immutable empty set, so the license page always
 * shows its none messages.
 */
package com.dalvinia.privilege;

import java.util.Set;

/**
 * What the installed licenses grant. No license can be made or installed for this program, so it
 * runs unlicensed and every set is empty.
 */
public class PrivilegeManager {
    private static final PrivilegeManager _instance = new PrivilegeManager();

    public static PrivilegeManager getInstance() {
        return _instance;
    }

    public Set<String> getFunctionalTestPrivileges() {
        return Set.of();
    }

    public Set<String> getLoadTestPrivileges() {
        return Set.of();
    }

    public Set<String> getPrivilegeSets() {
        return Set.of();
    }
}
