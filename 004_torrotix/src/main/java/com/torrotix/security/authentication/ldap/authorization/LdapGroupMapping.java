/*
 * Pairs an LDAP group name with a Group; both values are fixed at construction and exposed through
 * getters.
 */
package com.torrotix.security.authentication.ldap.authorization;

import com.torrotix.security.Group;

/**
 * Mapping between an LDAP group name and an {@link Group} object
 */
public class LdapGroupMapping {

    private final String ldapGroupName;
    private final Group group;


    public LdapGroupMapping(String ldapGroupName, Group group) {
        this.ldapGroupName = ldapGroupName;
        this.group = group;
    }

    /**
     * Returns the stored LDAP group name.
     */
    public String getLdapRoleName() {
        return ldapGroupName;
    }

    public Group getGroup() {
        return this.group;
    }

    @Override
    public String toString() {
        // Dereferences the group to print its name, so a mapping built with a null group fails
        // when printed.
        return "LDAP Group Mapping: " + ldapGroupName + " -> " + getGroup().getName();

    }
}
