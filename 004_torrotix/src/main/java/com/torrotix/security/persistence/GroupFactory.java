package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.List;

/**
 * Manages Group objects.
 */
public interface GroupFactory {

    /**
     * A group is created within an AuthorizationRealm. groupExists and getGroupByName find it by
     * that realm together with its name.
     */
    public Group createGroup(AuthorizationRealm authRealm, String groupName) throws AirSecurityException;
    /**
     * Declares AirSecurityException, unlike the lookup methods, so callers must handle a failed
     * delete.
     */
    public void deleteGroup(Group singleGroup) throws AirSecurityException ;
    
    
    public Group getGroupById(String id);
    
    
    /**
     * Get all the Group objects for the given User.
     */
    public List<Group> getGroupsForUser(SecurityUser user);    
    
    /**
     * Get all the Group objects for the TeamSpace, Role, and User.
     */
    public List<Group> getGroupsForUserOnTeamWithRole(
        TeamSpace team, Role role, SecurityUser user);

    /**
     * Get all the Group objects in any Role for the TeamSpace.
     */
    public List<Group> getGroupsInAnyRoleForTeam(TeamSpace team);
    
    /**
     * Get all the Group objects in the TeamSpace.
     */
    public List<Group> getAllGroupsInTeam(TeamSpace team);
    
    /**
     * Get all the Group objects.
     */
    public List<Group> getAllGroups();
    /**
     * Lets callers test a realm and name pair before calling createGroup.
     */
    public boolean groupExists(
     AuthorizationRealm authorizationRealm,String groupName);
    /**
     * Looks up by realm and name. getGroupById looks up by id alone.
     */
    public Group getGroupByName(AuthorizationRealm authRealm, String name);


    /**
     * Check whether the Group has the Action on the SecurityResource.
     */
    public boolean checkGroupAccess(
        Group group, Action action, SecurityResource resource)
                            throws AirSecurityException;

    /**
     * Get all the Group objects in the given Role for the TeamSpace.
     */
    public List<Group> getGroupsInRoleForTeam(Role role, TeamSpace team);

    /**
     * Returns all of the Groups in the given Role for the resource passed in.
     */
    public List<Group> getGroupsInRoleForResource(Role role, SecurityResource resource);

    /**
     * Get a list of all groups in ANY internal Authorization Realm
     */
    public List<Group> getAllGroupsForAllInternalAuthorizationRealms();
    
    /**
     * Get a list of all groups for the given authorization realm.
     */
    public List<Group> getAllGroupsForAuthorizationRealm(AuthorizationRealm authRealm);
}
