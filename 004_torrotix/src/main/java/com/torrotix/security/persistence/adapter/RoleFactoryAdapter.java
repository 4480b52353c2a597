/*
 * Implements RoleFactory with methods that do nothing: each lookup or creation method returns
 * null, roleExists returns false, and each void method has no effect and throws nothing. Because
 * the class is public and not final, a subclass can override only the RoleFactory methods it needs
 * and inherit these empty answers for the rest.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.RoleFactory;

import java.util.List;

/**
 * No state is kept, so every call returns the same answer whatever the arguments, including null
 * arguments.
 */
public class RoleFactoryAdapter
implements RoleFactory {

    @Override
    public RoleAction addActionToRole(Role role,
                                      Action actionToAdd,
                                      SecurityResourceRole resourceRole)
            throws AirSecurityException {
        // No RoleAction is created or linked to the role; callers get null rather than an
        // AirSecurityException.
        return null;
    }

    @Override
    public Role createRole(String name)
            throws AirSecurityException {
        return null;
    }

    /**
     * Nothing is deleted and no AirSecurityException is thrown, so the role stays wherever it is
     * stored.
     */
    @Override
    public void deleteRole(Role role)
            throws AirSecurityException {

    }

    /**
     * Has no effect on the role.
     */
    @Override
    public void ghostRole(Role role)
            throws AirSecurityException {
    }

    @Override
    public List<Role> getAllRoles() {
        // Returns null rather than an empty list, so a caller that iterates the result must check
        // for null first.
        return null;
    }

    @Override
    public Role getRoleById(String id) {
        return null;
    }

    @Override
    public Role getRoleByName(String name) {
        return null;
    }

    @Override
    public List<Role> getRolesForGroup(Group group) {
        return null;
    }

    @Override
    public List<Role> getRolesForUser(SecurityUser user) {
        return null;
    }

    @Override
    public void removeActionFromRole(Role role,
                                     Action act,
                                     SecurityResourceRole resourceRole) {
    }

    @Override
    public boolean roleExists(String name) {
        // Reports false for any name, including null.
        return false;
    }

    @Override
    public RoleAction createRoleActionResourceRole(Role role,
                                                   Action action,
                                                   SecurityResourceRole resourceRole)
            throws AirSecurityException {
        // Returns null, the same as addActionToRole.
        return null;
    }

    @Override
    public List<Role> getAllRolesForGroup(Group group) {
        // Every role list lookup in this class returns null, not an empty list.
        return null;
    }

    @Override
    public List<Role> getAllRolesForGroupInTeam(TeamSpace teamSpace, Group group) {
        return null;
    }

    @Override
    public List<Role> getAllRolesForTeam(TeamSpace teamSpace) {
        return null;
    }

    @Override
    public List<Role> getAllRolesForUser(SecurityUser user) {
        return null;
    }

    @Override
    public List<Role> getAllRolesForUserInTeam(TeamSpace teamSpace, SecurityUser user) {
        return null;
    }

    @Override
    public List<Role> getAllRolesWithAction(Action action) {
        return null;
    }

    @Override
    public RoleAction getRoleAction(Role thisRole,
                                    Action actionToGet,
                                    SecurityResourceRole resourceRole) {
        return null;
    }

    @Override
    public List<RoleAction> getRoleActions(Role thisRole, Action actionToGet) {
        return null;
    }

    /**
     * No actions are removed.
     */
    @Override
    public void deleteAllActionsForRole(Role role) throws AirSecurityException {
        
    }

}
