/*
 * Implements TeamFactory with methods that do nothing: creation and lookup methods return null,
 * teamExists and isGroupInRoleForTeam return false, removeUserFromRole returns true, and the void
 * methods have no effect. A subclass can override only the team operations it needs. No state is
 * kept, so results never depend on earlier calls.
 */
package com.torrotix.security.persistence.adapter;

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
import com.torrotix.security.persistence.TeamFactory;

import java.util.List;

public class TeamFactoryAdapter implements TeamFactory {

    @Override
    public GroupRoleForTeam addGroupToTeam(TeamSpace team,
                                           Group group,
                                           Role role)
            throws AirSecurityException {
        // No GroupRoleForTeam is created; null is returned without throwing AirSecurityException.
        return null;
    }

    @Override
    public UserRoleForTeam addUserToTeam(TeamSpace team,
                                         SecurityUser user,
                                         Role role)
            throws AirSecurityException {
        // Returns null in the same way for a user.
        return null;
    }

    @Override
    public TeamSpace createTeam(String name)
            throws AirSecurityException {
        // No team is saved, so a later getTeamByName with the same name still returns null.
        return null;
    }

    @Override
    public void deleteTeam(TeamSpace team)
            throws AirSecurityException {

    }

    @Override
    public List<TeamSpace> getAllTeams() {
        // All team list lookups here return null rather than an empty list, so callers must check
        // before iterating.
        return null;
    }

    @Override
    public List<TeamSpace> getAllTeamsForGroup(Group group) {
        return null;
    }

    @Override
    public List<TeamSpace> getAllTeamsForUser(SecurityUser user) {
        return null;
    }

    @Override
    public List<TeamSpace> getAllTeamsUsingRole(Role role) {
        return null;
    }

    @Override
    public List<TeamSpace> getAllTeamsWhereUserHasAction(SecurityUser user, Action action) {
        return null;
    }

    @Override
    public List<TeamSpace> getAllTeamsWithResource(SecurityResource resource) {
        return null;
    }

    @Override
    public List<TeamSpace> getAllTeamsWithUserInRole(SecurityUser user, Role role) {
        return null;
    }

    @Override
    public TeamSpace getTeamById(String id) {
        // Returns null for any id.
        return null;
    }

    @Override
    public TeamSpace getTeamByName(String name) {
        return null;
    }

    @Override
    public boolean teamExists(String name) {
        // Returns false for every name, including null.
        return false;
    }

    @Override
    public boolean removeUserFromRole(TeamSpace team, SecurityUser user, Role role) {
        
        // Unlike the other boolean methods here, this returns true, so a caller sees success even
        // though nothing is removed.
        return true;
    }

    @Override
    public boolean isGroupInRoleForTeam(Group group, Role role, TeamSpace team) {
        // Reports false for any group, role and team.
        return false;
    }

    @Override
    public void removeGroupFromRole(TeamSpace team, Group group, Role role) {
    }

    @Override
    public void removeResourceFromTeam(TeamSpace team, SecurityResourceRole role, SecurityResource resource) {
    }

    @Override
    public ResourceForTeam addResourceRoleForResourceToTeam(SecurityResourceRole resourceRole,
				                                            SecurityResource resource,
				                                            TeamSpace team)
	  				throws AirSecurityException {
        // No ResourceForTeam is created; null is returned.
        return null;
    }
}
