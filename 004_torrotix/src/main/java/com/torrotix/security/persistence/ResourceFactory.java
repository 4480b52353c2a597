/*
 * Declares persistence for security resources and their team mappings. Resource queries return
 * SecurityResource lists filtered by type, user, group, action, or a resource role on a team; team
 * queries return ResourceForTeam entries. Several queries come in an Active form and a plain form
 * with the same arguments. Only createResource and the two action-based queries declare
 * AirSecurityException.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.ACL;
import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.Group;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ResourceFactory {

    /**
     * Creation needs a resource type and a name; getResourceByName takes the same pair.
     */
    public SecurityResource createResource(
        SecurityResourceType resourceType, String resourceName) throws AirSecurityException;
    public void deleteResource(SecurityResource singleResource);
    public SecurityResource getResourceById(String id);
    public SecurityResource getResourceByName(SecurityResourceType resourceType, String name);
    public List<SecurityResource> getAllResources();
    public List<SecurityResource> getAllResourcesForResourceType(SecurityResourceType resourceType);
    public List<SecurityResource> getAllActiveResourcesForResourceType(SecurityResourceType resourceType);
    /**
     * Needs a user, an action and a resource type together, and may throw AirSecurityException.
     */
    public List<SecurityResource> getAllResourcesUserHasActionToForResourceType(SecurityUser user, Action action,SecurityResourceType resourceType) throws AirSecurityException;
    /**
     * Deprecated group counterpart of the user query above, with the same argument order and
     * checked exception.
     */
    @Deprecated
    public List<SecurityResource> getAllResourcesGroupHasActionToForResourceType(Group singleGroup, Action action, SecurityResourceType singleResourceType) throws AirSecurityException;
    public List<SecurityResource> getAllResourcesInResourceRoleOnTeam(SecurityResourceRole resourceRole, TeamSpace team);
    public List<SecurityResource> getResourcesForUser(SecurityUser user);
    public List<SecurityResource> getResourcesForGroup(Group group);

    public List<ResourceForTeam> getAllResourcesForTeam(TeamSpace team);

    /*
     * Returns the active Resources among the given ids for this Team and this ResourceType
     */
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeForResources(TeamSpace team, SecurityResourceType resourceType, List<String> resourceIds);
    /**
     * Same arguments as the preceding id-restricted query plus a SecurityResourceRole.
     */
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeAndRoleForResources(TeamSpace team, SecurityResourceType resourceType, SecurityResourceRole resourceRole, List<String> resourceIds);
    
    /*
     * Returns all of the active Resources for this Team and this ResourceType
     */
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceType(TeamSpace team, SecurityResourceType resourceType);    

    /*
     * Returns all of the Resources for this Team and this ResourceType
     */
    public List<ResourceForTeam> getAllResourcesForTeamByResourceType(TeamSpace team, SecurityResourceType resourceType);
    /**
     * Adds a SecurityResourceRole to the arguments of getAllActiveResourcesForTeamByResourceType.
     */
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeAndRole(TeamSpace team, SecurityResourceType resourceType, SecurityResourceRole resourceRole);

    public List<ResourceForTeam> getResourceTeamMappings(SecurityResource singleResource);
    /**
     * Set overload of the single-resource lookup, returning one ResourceForTeam list per
     * SecurityResource key.
     */
    public Map<SecurityResource, List<ResourceForTeam>> getResourceTeamMappings(Set<SecurityResource> resources);
    public List<ResourceForTeam> getAllResourcesForTeamByResource(TeamSpace team,SecurityResource resource);

    public List<SecurityResource> getActiveResourcesOfTypeWithLikeName(SecurityResourceType resourceType, String name);

    /**
     * Checks by name alone, while getResourceByName also needs a resource type.
     */
    public boolean resourceExists(String name);

    /**
     * Returns the ACL object for one resource rather than a list or a mapping.
     */
    public ACL getResourceACL(SecurityResource resource);
    
}
