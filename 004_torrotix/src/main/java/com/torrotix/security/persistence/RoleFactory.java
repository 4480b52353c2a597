/*
 * Declares persistence for roles and for RoleAction links between a role, an action and a resource
 * role. Roles are created, deleted, ghosted, found by id or name, and listed by group, user, team
 * or action. Every method declaring AirSecurityException creates, deletes or ghosts;
 * removeActionFromRole declares none.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.List;

public interface RoleFactory {

    public Role createRole(String roleName) throws AirSecurityException;
    public void deleteRole(Role role) throws AirSecurityException;
    public void ghostRole(Role role) throws AirSecurityException;
    public List<Role> getAllRoles();
    public Role getRoleById(String id);
    public Role getRoleByName(String name);
    public boolean roleExists(String name);
    public List<Role> getRolesForGroup(Group group);
    public List<Role> getRolesForUser(SecurityUser user);

    /**
     * Takes the same three arguments as createRoleActionResourceRole and also returns a
     * RoleAction.
     */
    public RoleAction addActionToRole(
            Role role,
            Action action,
            SecurityResourceRole resourceRole) throws AirSecurityException;
    
    /**
     * Same three arguments as addActionToRole, but returns void and declares no checked exception.
     */
    public void removeActionFromRole(
            Role role,
            Action action,
            SecurityResourceRole resourceRole);
    
    /*
     * Role lookups by user, group, team, or action.
     */
    public List<Role> getAllRolesForUserInTeam(TeamSpace team, SecurityUser user);    
    public List<Role> getAllRolesForGroupInTeam(TeamSpace team, Group group);
    public List<Role> getAllRolesForGroup(Group group);
    public List<Role> getAllRolesForUser(SecurityUser user);
    public List<Role> getAllRolesForTeam(TeamSpace team);
    public List<Role> getAllRolesWithAction(Action action);
    
    /**
     * Without a resource role this returns a list; getRoleAction adds the resource role and
     * returns one RoleAction.
     */
    public List<RoleAction> getRoleActions(Role role, Action action);
    public RoleAction getRoleAction(
                    Role role, Action action, SecurityResourceRole resourceRole);
    
    public RoleAction createRoleActionResourceRole(
            Role role, Action action, SecurityResourceRole resourceRole)
                    throws AirSecurityException;

    /**
     * Takes only the role and may throw AirSecurityException.
     */
    public void deleteAllActionsForRole(Role roleBeingDeleted) throws AirSecurityException;
}
