package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;

import java.util.List;

/**
 * Persistence contract for teams and their memberships. A team ties users and groups to a Role
 * through addUserToTeam and addGroupToTeam, and resources to a SecurityResourceRole through
 * addResourceRoleForResourceToTeam. The add, create and delete methods declare
 * AirSecurityException; lookups and removals do not. removeUserFromRole reports through its
 * boolean whether a mapping was removed, but removeGroupFromRole and removeResourceFromTeam return
 * nothing, so callers cannot tell from them whether anything changed. Argument order is not
 * uniform. The user and group add methods and the remove methods take the team first.
 * isGroupInRoleForTeam and addResourceRoleForResourceToTeam take it last. Check each signature
 * before calling, since swapping two arguments of different types will not compile but reordering
 * code around them is easy to get wrong.
 */
public interface TeamFactory {
    
    /**
     * Save Mapping of a group to a role for a team
     * @param teamSpace   Team
     * @param group       Group
     * @param role        Role
     * @return GroupRoleForTeam
     * @throws AirSecurityException
     */
    GroupRoleForTeam addGroupToTeam(TeamSpace teamSpace, 
                                    Group group, 
                                    Role role)
    throws AirSecurityException;
    
    /**
     * Save Mapping of a registered user to a role for a team
     * @param team          TeamSpace 
     * @param user          SecurityUser
     * @param role          Role
     * @return UserRoleForTeam
     * @throws AirSecurityException
     */
    UserRoleForTeam addUserToTeam(TeamSpace team, 
                                  SecurityUser user, 
                                  Role role)
    throws AirSecurityException;

    /**
     * Get a new team
     *
     * @return new Team
     */
    TeamSpace createTeam(String name)
        throws AirSecurityException;

    /**
     * Delete a Team
     *
     * @param team
     */
    void deleteTeam(TeamSpace team)
        throws AirSecurityException;

    /**
     * Get all Teams
     *
     * @return List of TeamSpace
     */
    List<TeamSpace> getAllTeams();
    
    /**
     * Get a list of teams that a particular group belongs to.
     */
    List<TeamSpace> getAllTeamsForGroup(
    		Group group);

    /**
     * Get all the teams for a given user.
     *
     * @param user
     * @return List of TeamSpace
     */
    List<TeamSpace> getAllTeamsForUser(SecurityUser user);

    /**
     * Get all the teams using the provided role
     *
     * @param role
     * @return List of TeamSpace
     */
    List<TeamSpace> getAllTeamsUsingRole(Role role);

    /**
     * Get all the teams user has the action on
     * @param user
     * @param action
     *
     * @return List of TeamSpace
     */
    List<TeamSpace> getAllTeamsWhereUserHasAction(SecurityUser user,
                                                  Action action);

    /**
     * Get a list of teams that this resource is included in
     *  
     * @param resource
     * @return List of TeamSpace
     */
    List<TeamSpace> getAllTeamsWithResource(SecurityResource resource);
    
    /**
     * Get a list of teams to which a user has a given role
     *  
     * @param user
     * @param role
     * @return List of TeamSpace
     */
    List<TeamSpace> getAllTeamsWithUserInRole(SecurityUser user, Role role);
    
    /**
     * Get a Team by id
     *
     * @param teamId
     *
     * @return TeamSpace
     */
    TeamSpace getTeamById(String teamId);

    /**
     * Get a team with the given name.
     * @param name
     * @return the TeamSpace
     */
    TeamSpace getTeamByName(String name);

    /**
     * Check if a team exists
     * @param name
     *
     * @return boolean
     */
    boolean teamExists(String name);

    /**
     * Remove a user from a role on a team.
     *
     * @return true if the mapping was removed
     */
    boolean removeUserFromRole(TeamSpace teamSpace,
                               SecurityUser user,
                               Role role);

    /**
     * Check if a group is in a role on a team.
     *
     * @return true if group is in role, false otherwise
     */
    boolean isGroupInRoleForTeam(Group group,
                                 Role role,
                                 TeamSpace teamSpace);

    /**
     * Remove a Group from a Role on a Team
     * @param team
     * @param group
     * @param role
     */
    void removeGroupFromRole(TeamSpace team, Group group, Role role);
    
    /**
     * Remove a specific resourceRole and resource mapping from a team.
     * 
     * @param teamSpace
     * @param securityResourceRole
     * @param securityResource
     */
	void removeResourceFromTeam(TeamSpace teamSpace, 
			SecurityResourceRole securityResourceRole,
			SecurityResource securityResource);
	
	/**
	 * Add a resource, resourceRole mapping to a specific team
	 * 
	 * @param role
	 * @param selectedResource
	 * @param team
	 * @return ResourceForTeam
	 */
	ResourceForTeam addResourceRoleForResourceToTeam(SecurityResourceRole role, 
			SecurityResource selectedResource, 
			TeamSpace team)
    throws AirSecurityException;
}
