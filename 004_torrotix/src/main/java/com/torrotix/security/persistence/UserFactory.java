package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.security.GeneralSecurityException;
import java.util.List;

/**
 * Persistence contract for users. Most name and email lookups are scoped by an
 * AuthenticationRealm; getUserByName(String) is the one lookup documented as taking no realm.
 * getUserByEmail returns a single user, while getAllUsersWithEmail returns every user with that
 * address, so more than one user can share an email. ghostUser and deleteUser are separate
 * operations, and userExists has an overload taking shouldBeGhosted. getUserByNameAndPassword
 * declares the JDK's GeneralSecurityException rather than AirSecurityException, so callers must
 * catch a different checked type there. isUserInRole is deprecated; the team-scoped checks are
 * isUserInRoleForTeam and isUserInRoleForAnyTeam. updateUserLastLoginDate takes a boxed Long, so a
 * null can reach implementations, and how they handle it is left to them.
 */
public interface UserFactory {

    /**
     * Interface fields are implicitly public static final, so this string is a compile-time
     * constant shared by every implementation and inlined into callers. Changing its value means
     * recompiling every class that reads it.
     */
    String AUTH_TOKEN_USER = "PasswordIsAuthToken";

    /**
     * Delete a user
     */
    void deleteUser(SecurityUser user)
        throws AirSecurityException;

    /**
     * Overload that names the user by name within a realm instead of passing a loaded
     * SecurityUser; it declares AirSecurityException just like the instance form.
     */
    void deleteUser(String name, AuthenticationRealm realm)
        throws AirSecurityException;

    /**
     * Get all users
     *
     * @return Collection of SecurityUser
     */
    List<SecurityUser> getAllUsers();

    /**
     * Get user for an auth token
     *
     * @param token
     *
     * @return the matching user
     */
    SecurityUser getUserByAuthToken(String token);

    /**
     * Get a user by email address
     *
     * @param realm
     * @param email
     * @return SecurityUser
     */
    SecurityUser getUserByEmail(AuthenticationRealm realm, String email);
    
    /**
     * Get all users with a particular email address.
     * 
     * @param realm
     * @param email
     * @return List of SecurityUser
     */
    List<SecurityUser> getAllUsersWithEmail(AuthenticationRealm realm, String email);

    /**
     * Get a user by id
     *
     * @param id
     * @return SecurityUser
     */
    SecurityUser getUserById(String id);

    /**
     * Get a user by name
     *
     * @param realm
     * @param name
     * @return SecurityUser
     */
    SecurityUser getUserByName(AuthenticationRealm realm, String name);

    /**
     * Get a user by name, with no authentication realm
     *
     * @param name
     * @return SecurityUser
     */
    SecurityUser getUserByName(String name);

    /**
     * Get a SecurityUser and validate his password
     *
     * @param userName
     * @param password
     * @return SecurityUser
     */
    SecurityUser getUserByNameAndPassword(AuthenticationRealm realm, String userName, String password)
        throws GeneralSecurityException;

    /**
     * Ghost a user
     */
    void ghostUser(SecurityUser user)
        throws AirSecurityException;

    /**
     * Set a SecurityUser's password
     *
     * @param user
     * @param password
     */
    void setUserPassword(SecurityUser user, String password)
        throws AirSecurityException;

    /**
     * See if a SecurityUser exists before attempting to create a new one
     *
     * @param realm
     * @param name
     *
     * @return boolean
     */
    boolean userExists(AuthenticationRealm realm, String name);

    /**
     * See if a SecurityUser exists before attempting to create a new one
     *
     * @param realm
     * @param name
     * @param caseSensitive
     *
     * @return boolean
     */
    boolean userExists(AuthenticationRealm realm, String name, boolean caseSensitive);

    /**
     * Create a new SecurityUser with the specified name and password
     *
     * @param username
     * @param password
     *
     * @return the new user
     */
    SecurityUser createUser(AuthenticationRealm realm,
                            String username,
                            String password)
        throws AirSecurityException;

    /**
     * Remove user from all groups
     *
     * @param user
     */
    void removeUserFromAllGroups(SecurityUser user);

    /**
     * Remove user from all teams
     *
     * @param user
     */
    void removeUserFromAllTeams(SecurityUser user);

    /**
     * Get all the users in a realm.
     */
    List<SecurityUser> getAllUsersInRealm(AuthenticationRealm realm);

    /**
     * Get all the users that have a particular role.
     */
    List<SecurityUser> getAllUsersInRole(Role role);

    /**
     *
     * @param role
     * @param resource
     *
     * @return List of SecurityUser
     */
    List<SecurityUser> getAllUsersInRoleForResource(Role role, SecurityResource resource);
    
    /**
     * Return the full list of users in a role on a team
     * 
     * @param team
     * @param role
     * @return List of SecurityUser
     */
    List<SecurityUser> getAllUsersInRoleOnTeam(TeamSpace team, 
    		Role role);

    /**
     * Get all users for team
     * @param team
     * @return list
     */
    List<SecurityUser> getAllUsersInTeam(TeamSpace team);

    /**
     * Get all users in "any role"
     * @param team
     * @return list
     */
    List<SecurityUser> getUsersInAnyRoleForTeam(TeamSpace team);

    /**
     *
     * @param role
     * @param resource
     *
     * @return List of SecurityUser
     */
    List<SecurityUser> getUsersInRoleForResource(Role role, SecurityResource resource);


    /**
     *
     * @param role
     * @param team
     *
     * @return List of SecurityUser
     */
    List<SecurityUser> getUsersInRoleForTeam(Role role, TeamSpace team);

    /**
     * See if a SecurityUser is in a specific role and resource
     *
     * @param user
     * @param role
     * @param resource
     *
     * @return boolean
     */
    @Deprecated
    boolean isUserInRole(SecurityUser user,
                                Role role,
                                SecurityResource resource)
        throws AirSecurityException;


    /**
     * See if a SecurityUser is in a specific role on any team
     *
     * @param user
     * @param role
     *
     * @return boolean
     */
    boolean isUserInRoleForAnyTeam(SecurityUser user,
                                          Role role);


    /**
     * See if a SecurityUser is in a specific role on a team
     *
     * @param user
     * @param role
     * @param team
     *
     * @return boolean
     */
    boolean isUserInRoleForTeam(SecurityUser user,
                                       Role role,
                                       TeamSpace team);
    
    /**
     * Check whether a user has the ability to perform a specific action on a
     * resource.
     *
     * @param user the user to check capabilities of
     * @param action the action requested to be performed
     * @param resource the resource requested
     *
     * @return true if the user has the ability to perform the required action
     *  on the required resource, else false
     */
    boolean checkUserAccess(SecurityUser user, Action action,
                                   SecurityResource resource)
        throws AirSecurityException;


    /**
     * Update the last login date for this user
     * @param id
     * @param lastLoginTimeStamp
     * @return true if update was successful
     */
    boolean updateUserLastLoginDate(String id, Long lastLoginTimeStamp);
}
