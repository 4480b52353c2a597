/*
 * Implements UserFactory with methods that do nothing: single-user lookups and createUser return
 * null, every boolean check returns false, void methods have no effect, and getAllUsersWithEmail
 * is the one list method that returns an empty list instead of null. A subclass can override just
 * the user operations it needs. No state is kept, so for example setUserPassword followed by
 * getUserByNameAndPassword still yields null.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.UserFactory;

import java.security.GeneralSecurityException;
import java.util.LinkedList;
import java.util.List;

public class UserFactoryAdapter
implements UserFactory {

    /**
     * Nothing is deleted and no AirSecurityException is thrown.
     */
    @Override
    public void deleteUser(SecurityUser user) throws AirSecurityException {
    }

    @Override
    public void deleteUser(String name, AuthenticationRealm authenticationRealm) throws AirSecurityException {
    }

    @Override
    public List<SecurityUser> getAllUsers() {
        // Returns null rather than an empty list, so callers must check before iterating.
        return null;
    }

    @Override
    public SecurityUser getUserByAuthToken(String authToken) {
        // Returns null for every token, so no token maps to a user.
        return null;
    }

    @Override
    public SecurityUser getUserByEmail(AuthenticationRealm authenticationRealm,
                                       String email) {
        // Returns null for any realm and email.
        return null;
    }

    @Override
    public SecurityUser getUserById(String id) {
        // Returns null for any id.
        return null;
    }

    @Override
    public SecurityUser getUserByName(AuthenticationRealm authenticationRealm,
                                      String name) {
        return null;
    }

    @Override
    public SecurityUser getUserByName(String name) {
        // Both getUserByName overloads return null, with or without a realm.
        return null;
    }

    @Override
    public SecurityUser getUserByNameAndPassword(AuthenticationRealm authenticationRealm,
                                                 String userSecurityName,
                                                 String userPassword)
            throws GeneralSecurityException {
        // Returns null for any name and password and never throws GeneralSecurityException.
        return null;
    }

    @Override
    public void ghostUser(SecurityUser user)
            throws AirSecurityException {
    }

    @Override
    public void setUserPassword(SecurityUser user, String password)
            throws AirSecurityException {
    }

    @Override
    public boolean userExists(AuthenticationRealm authenticationRealm,
                              String name) {
        // Returns false for every realm and name.
        return false;
    }

    @Override
    public boolean userExists(AuthenticationRealm authenticationRealm,
                              String name,
                              boolean caseSensitive) {
        // Returns false whatever caseSensitive is, matching the two-argument overload.
        return false;
    }

    @Override
    public SecurityUser createUser(AuthenticationRealm authenticationRealm,
                                   String name,
                                   String password)
            throws AirSecurityException {
        // No user is created; null is returned and no AirSecurityException is thrown.
        return null;
    }

    @Override
    public void removeUserFromAllGroups(SecurityUser user) {
    }

    @Override
    public void removeUserFromAllTeams(SecurityUser user) {
    }

    @Override
    public List<SecurityUser> getAllUsersInRealm(AuthenticationRealm authenticationRealm) {
        // Role, team and resource user lists below all return null, not empty lists.
        return null;
    }

    @Override
    public List<SecurityUser> getAllUsersInRole(Role role) {
        return null;
    }

    @Override
    public List<SecurityUser> getAllUsersInRoleForResource(Role role,
                                                           SecurityResource resource) {
        return null;
    }

    @Override
    public List<SecurityUser> getAllUsersInRoleOnTeam(TeamSpace teamSpace,
                                                      Role role) {
        return null;
    }

    @Override
    public List<SecurityUser> getAllUsersInTeam(TeamSpace teamSpace) {
        return null;
    }

    @Override
    public List<SecurityUser> getUsersInAnyRoleForTeam(TeamSpace team) {
        return null;
    }

    @Override
    public List<SecurityUser> getUsersInRoleForResource(Role role,
                                                        SecurityResource resource) {
        return null;
    }

    @Override
    public List<SecurityUser> getUsersInRoleForTeam(Role role,
                                                    TeamSpace team) {
        return null;
    }

    @Override
    @Deprecated
    public boolean isUserInRole(SecurityUser user,
                                Role role,
                                SecurityResource resource)
            throws AirSecurityException {
        // Returns false for any user, role and resource.
        return false;
    }

    @Override
    public boolean isUserInRoleForAnyTeam(SecurityUser user,
                                          Role role) {
        // Every role membership check here returns false.
        return false;
    }

    @Override
    public boolean isUserInRoleForTeam(SecurityUser user,
                                       Role role,
                                       TeamSpace team) {
        return false;
    }

    @Override
    public boolean checkUserAccess(SecurityUser user,
                                   Action action,
                                   SecurityResource resource)
            throws AirSecurityException {

        // Returns false for every user, action and resource, so each access check made through
        // this class is denied.
        return false;
    }


    @Override
    public boolean updateUserLastLoginDate(String userId,
                                           Long lastLoginDate) {
        // Returns false for any user id and date, as if nothing was updated.
        return false;
    }

    @Override
    public List<SecurityUser> getAllUsersWithEmail(
        AuthenticationRealm authenticationRealm, String email) {
        // Returns a new, empty LinkedList on each call rather than null, so callers can iterate or
        // add to it directly.
        return new LinkedList<SecurityUser>();
    }
}
