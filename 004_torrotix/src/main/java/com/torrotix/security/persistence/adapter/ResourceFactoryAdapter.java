/*
 * Supplies a ResourceFactory whose members all answer with defaults and touch no storage. Creation
 * and single lookups return null, resourceExists is false, deleteResource does nothing, and every
 * list or map query returns null instead of an empty collection. Since createResource keeps
 * nothing, a following getResourceByName or getResourceById for the same name still yields null. A
 * subclass can override individual queries, such as the team mappings, while the rest keep these
 * answers.
 */
package com.torrotix.security.persistence.adapter;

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
import com.torrotix.security.persistence.ResourceFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceFactoryAdapter implements ResourceFactory {

	/**
	 * Returns null without throwing AirSecurityException, even for a duplicate name or a null
	 * resource type.
	 */
	@Override
	public SecurityResource createResource(SecurityResourceType resourceType, String name)
		throws AirSecurityException{
		return null;
	}
	
	@Override
	public void deleteResource(SecurityResource resource) {
	}

	@Override
	public List<SecurityResource> getAllResources() {
		return null;
	}

	@Override
	public List<SecurityResource> getAllResourcesForResourceType(
			SecurityResourceType resourceType){
		return null;
	}

	/**
	 * The three team queries return null for any team, resource or resource type, so a team with
	 * resources and one without look the same here.
	 */
	@Override
	public List<ResourceForTeam> getAllResourcesForTeam(TeamSpace team){
		return null;
	}

	@Override
	public List<ResourceForTeam> getAllResourcesForTeamByResource(TeamSpace team, SecurityResource resource){
		return null;
	}

	@Override
	public List<ResourceForTeam> getAllResourcesForTeamByResourceType(TeamSpace team, SecurityResourceType resourceType){
		return null;
	}

	/**
	 * No ACL is built; null is returned for every resource, including null.
	 */
	@Override
	public ACL getResourceACL(SecurityResource resource) {
		return null;
	}

	@Override
	public SecurityResource getResourceById(String resourceId) {
		return null;
	}
	
	@Override
	public SecurityResource getResourceByName(SecurityResourceType resourceType, String name) {
		return null;
	}
	
	@Override
	public List<SecurityResource> getResourcesForGroup(Group group) {
		return null;
	}

	@Override
	public List<SecurityResource> getResourcesForUser(SecurityUser user) {
		return null;
	}

	@Override
	public boolean resourceExists(String name) {
		return false;
	}

	/**
	 * This single-resource overload and the Set overload at the end of the class both return null;
	 * the Set form gives a null map, not an empty one.
	 */
	@Override
	public List<ResourceForTeam> getResourceTeamMappings(
			SecurityResource resource) {
		return null;
	}

    /**
     * Neither the group nor the user action query evaluates the action; both return null and
     * neither throws AirSecurityException.
     */
    @Override
    public List<SecurityResource> getAllResourcesGroupHasActionToForResourceType(
            Group group, Action action, SecurityResourceType resourceType)
            throws AirSecurityException {
        return null;
    }

	@Override
	public List<SecurityResource> getAllResourcesInResourceRoleOnTeam(
			SecurityResourceRole role, TeamSpace team) {
		return null;
	}

    @Override
    public List<SecurityResource> getAllResourcesUserHasActionToForResourceType(
            SecurityUser user, Action action, SecurityResourceType resourcetype)
            throws AirSecurityException {
        return null;
    }

    /**
     * The active-resource queries ignore the resourceIds list and the resource role; an empty list
     * of ids and a full one give the same null.
     */
    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeForResources(
            TeamSpace team, SecurityResourceType resourceType, List<String> resourceIds) {
        return null;
    }
    
    @Override
    public List<SecurityResource> getAllActiveResourcesForResourceType(
            SecurityResourceType resourceType) {
        return null;
    }

    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeAndRoleForResources(
            TeamSpace team, SecurityResourceType resourceType, SecurityResourceRole resourceRole, List<String> resourceIds) {
        return null;
    }

    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeAndRole(
            TeamSpace team, SecurityResourceType resourceType, SecurityResourceRole resourceRole) {
        return null;
    }

    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceType(
            TeamSpace team, SecurityResourceType resourceType) {
        return null;
    }

    /**
     * The search term is not applied; null is returned for any term and resource type.
     */
    @Override
    public List<SecurityResource> getActiveResourcesOfTypeWithLikeName(
            SecurityResourceType resourceType, String term) {
        return null;
    }

    @Override
    public Map<SecurityResource, List<ResourceForTeam>> getResourceTeamMappings(
            Set<SecurityResource> resources) {
        return null;
    }
}
