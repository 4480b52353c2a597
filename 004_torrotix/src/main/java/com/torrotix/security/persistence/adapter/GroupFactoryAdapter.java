package com.torrotix.security.persistence.adapter;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.GroupFactory;

import java.util.List;

/**
 * No-op GroupFactory. Every create, get and list method returns null, and deleteGroup does
 * nothing. The team-, role- and user-scoped queries return null too, not empty lists, so callers
 * iterating the result must check for null first.
 */
public class GroupFactoryAdapter implements GroupFactory {


	@Override
	public Group createGroup(AuthorizationRealm realm, String name)
        throws AirSecurityException {
        return null;
    }

    @Override
    public void deleteGroup(Group group)
        throws AirSecurityException {
    }

    @Override
    public List<Group> getAllGroups() {
        return null;
    }
    
    @Override
    public List<Group> getAllGroupsInTeam(TeamSpace teamSpace) {
    	return null;
    }

    @Override
    public Group getGroupById(String id) {
        return null;
    }
    
    @Override
    public List<Group> getGroupsForUserOnTeamWithRole(TeamSpace team, Role role, SecurityUser user){
    	return null;
    }

	@Override
	public Group getGroupByName(AuthorizationRealm realm, String name) {
        return null;
    }

    @Override
    public List<Group> getGroupsForUser(SecurityUser user) {
        return null;
    }

    /**
     * Always false, matching getGroupByName, which returns null for every name.
     */
    @Override
    public boolean groupExists(AuthorizationRealm realm, String name) {
        return false;
    }

    @Override
    public List<Group> getGroupsInAnyRoleForTeam(TeamSpace team){
    	return null;
    }

    @Override
    public List<Group> getGroupsInRoleForResource(Role role,SecurityResource resource){
    	return null;
    }

    @Override
    public List<Group> getGroupsInRoleForTeam(Role role,TeamSpace team){
    	return null;
    }
    
    /**
     * Check whether a group has the ability to perform a specific action on a
     * resource.
     *
     * @param group the group to check capabilities of
     * @param action the action requested to be performed
     * @param resource the resource requested
     *
     * @return true if the group has the ability to perform the required action
     *  on the required resource, else false
     */
    @Override
    public boolean checkGroupAccess(Group group, Action action,
                                    SecurityResource resource)
        throws AirSecurityException{
    	// Denies every check. With this base class, no group has any action on any resource until
    	// a subclass overrides this method.
    	return false;
    }

    @Override
    public List<Group> getAllGroupsForAuthorizationRealm(
            AuthorizationRealm authorizationRealm) {
        return null;
    }

    @Override
    public List<Group> getAllGroupsForAllInternalAuthorizationRealms() {
        return null;
    }
}
