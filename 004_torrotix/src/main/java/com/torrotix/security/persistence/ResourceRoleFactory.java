/*
 * Declares persistence for resource roles, each created within a resource type. Most queries come
 * in pairs, with and without an excludeGhosted boolean. Only create and delete declare
 * AirSecurityException.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;

import java.util.List;

public interface ResourceRoleFactory {

    /**
     * Resource roles are created within a resource type.
     */
    public SecurityResourceRole createResourceRole(SecurityResourceType resourceType,String name) throws AirSecurityException;

    /**
     * The excludeGhosted flag controls whether inactive roles are matched. The two-argument
     * overload takes no flag.
     */
    public SecurityResourceRole getResourceRoleByName(SecurityResourceType resourceType,String name, boolean excludeGhosted);

    public SecurityResourceRole getResourceRoleByName(SecurityResourceType resourceType,String name);

    /**
     * Lookup by id needs no resource type or flag.
     */
    public SecurityResourceRole getResourceRoleById(String id);

    public List<SecurityResourceRole> getAllResourceRoles();

    public List<SecurityResourceRole> getAllResourceRolesForResourceType(SecurityResourceType resourceType);

    /**
     * Type-scoped listing with the flag; the overload above omits it.
     */
    public List<SecurityResourceRole> getAllResourceRolesForResourceType(SecurityResourceType resourceType, boolean excludeGhosted);

    public List<SecurityResourceRole> getAllResourceRoles(boolean excludeGhosted);

    /**
     * Team-scoped listing; the overload below adds the excludeGhosted flag.
     */
    public List<SecurityResourceRole> getResourceRolesForTeam(TeamSpace team);

    public List<SecurityResourceRole> getResourceRolesForTeam(TeamSpace team, boolean excludeGhosted);

    /**
     * Existence checks take only a name, without the resource type that getResourceRoleByName
     * uses.
     */
    public boolean resourceRoleExists(String name);

    public boolean resourceRoleExists(String name, boolean excludeGhosted);

    public void deleteResourceRole(SecurityResourceRole resRole) throws AirSecurityException;

    /**
     * Deprecated name-only lookups leave out the resource type that the other name lookups take.
     */
    @Deprecated
    public SecurityResourceRole getResourceRoleByName(String name);

    @Deprecated
    public SecurityResourceRole getResourceRoleByName(String name, boolean excludeGhosted);

}
