/*
 * Pairs an LDAP name with a Role and the SecurityResource that role applies to; all three are
 * fixed at construction and exposed through getters.
 */
package com.torrotix.security.authentication.ldap.authorization;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;

/**
 * Mapping between an LDAP group name and an {@link Role} object
 */
public class LdapRoleMapping {

    private final String ldapRoleName;
    private final SecurityResource resource;
    private final Role role;
    
    public LdapRoleMapping(String ldapRoleName, SecurityResource resource, Role role)
            throws AirSecurityException {
        this.ldapRoleName = ldapRoleName;
        this.resource = resource;
        this.role = role;
    }
    
    public String getLdapRoleName() {
        return ldapRoleName;
    }
    
    public SecurityResource getResource() {
        return resource;
    }
    
    public Role getRole() {
        return role;
    }
    
    @Override
    public String toString() {
        // The resource is left out of the text; only the LDAP name and the role's name appear, and
        // the role must be non-null for this to print.
        return "LDAP Role Mapping: " + ldapRoleName + " -> " + getRole().getName();
    }
}
