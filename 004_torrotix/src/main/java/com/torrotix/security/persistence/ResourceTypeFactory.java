/*
 * Declares persistence for security resource types: creation and deletion, lookup by id or name,
 * listing all or per team, existence by name, and the resource-to-team mappings of one type. Only
 * create and delete declare AirSecurityException.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;

import java.util.List;

public interface ResourceTypeFactory {

    public SecurityResourceType createResourceType(String name) throws AirSecurityException;
    public void deleteResourceType(SecurityResourceType resourceType) throws AirSecurityException;
    public SecurityResourceType getResourceTypeById(String id);
    public SecurityResourceType getResourceTypeByName(String name);
    /**
     * Team-scoped listing; getAllResourceTypes takes no argument.
     */
    public List<SecurityResourceType> getAllResourceTypesForTeam(TeamSpace team);
    public List<SecurityResourceType> getAllResourceTypes();
    public boolean resourceTypeExists(String name);

    /**
     * Returns all of the resource-to-team mappings for this type
     */
    public List<ResourceForTeam> getAllResourceTeamMappingsForType(SecurityResourceType resourceType);
}
