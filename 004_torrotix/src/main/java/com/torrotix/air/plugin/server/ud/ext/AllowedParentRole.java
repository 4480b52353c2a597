package com.torrotix.air.plugin.server.ud.ext;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A resource role under which resources of a plugin's role may be placed, optionally only in the
 * given folders or with the given names.
 */
public class AllowedParentRole {

    private final String name;
    private final Set<String> parentFolders;
    private final Set<String> allowedNames;

    public AllowedParentRole(String name, Set<String> parentFolders, Set<String> allowedNames) {
        this.name = name;
        this.parentFolders = Collections.unmodifiableSet(new LinkedHashSet<String>(parentFolders));
        this.allowedNames = Collections.unmodifiableSet(new LinkedHashSet<String>(allowedNames));
    }

    /**
     * The name of the parent resource role.
     */
    public String getName() {
        return name;
    }

    /**
     * Empty when the parent may be in any folder.
     */
    public Set<String> getParentFolders() {
        return parentFolders;
    }

    /**
     * Empty when the parent may have any name.
     */
    public Set<String> getAllowedNames() {
        return allowedNames;
    }
}
