/*
 * Stores, looks up and authorizes security users through Hibernate, covering creation, deletion,
 * ghosting, password changes, lookups by name, email or auth token, and queries that resolve which
 * users hold a role on a team or resource, whether directly or through a group. Writes that need
 * permission call SecurityHelper first and record a "Failure" or "Success" entry through
 * SecurityAuditHelper. Access checks in checkUserAccess go through UserCache, a per-thread map
 * tied to the current Hibernate session, and on a miss they run a criteria query built by
 * HibernateResourceFactory. Session and transaction access come from the inherited getSession and
 * getTxManager, so every query runs in whatever session the caller's thread has open.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.commons.net.NetUtils;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Action;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthToken;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityPolicy;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.persistence.ResourceFactory;
import com.torrotix.security.persistence.UserFactory;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;

/**
 * Most queries on SecurityUser filter on ghostedDate = 0 and isSystem = false, so ghosted and
 * system users are hidden from ordinary lookups.
 */
public class HibernateUserFactory extends HibernateBaseFactory implements UserFactory {
    /** Logger */
    private static final Logger log = Logger.getLogger(HibernateUserFactory.class);

    /**
     * Holds access-check answers so that repeated checkUserAccess calls for the same user, action
     * and resource in one session skip the database query; the only entry points are
     * checkUserAccess and putUserAccess.
     */
    private class UserCache {
        /**
         * Composite map key; equality and hash depend on all three parts, so a cached answer is
         * reused only when user, action and resource all match.
         */
        private class UserActionAndResourceKey {
            SecurityUser user;
            Action action;
            SecurityResource resource;

            @Override
            public int hashCode() {
                // Standard 31-multiplier hash over the three fields, which the constructor has
                // already made non-null, so no null guard is needed here.
                final int prime = 31;
                int result = 1;
                result = prime * result + action.hashCode();
                result = prime * result + resource.hashCode();
                result = prime * result + user.hashCode();
                return result;
            }

            @Override
            public boolean equals(Object obj) {
                if (obj instanceof UserActionAndResourceKey) {
                    UserActionAndResourceKey other = (UserActionAndResourceKey) obj;
                    // Relies on the entities' own equals, so two loaded copies of the same user
                    // match only as far as SecurityUser.equals allows.
                    return user.equals(other.user) && action.equals(other.action)
                            && resource.equals(other.resource);
                } else {
                    return false;
                }
            }

            public UserActionAndResourceKey(SecurityUser user, Action action,
                    SecurityResource resource) {
                // Rejecting nulls here keeps hashCode and equals from dereferencing a null field
                // later; checkUserAccess validates its arguments before reaching the cache.
                if (user == null) {
                    throw new IllegalArgumentException("User must be non null");
                } else if (action == null) {
                    throw new IllegalArgumentException("Action must be non null");
                } else if (resource == null) {
                    throw new IllegalArgumentException("Resource must be non null");
                } else {
                    this.user = user;
                    this.action = action;
                    this.resource = resource;
                }
            }
        }

        /**
         * One map per thread, stamped with the session that was current when it was created so
         * that getUserAccessCheckCache can tell when it has gone stale.
         */
        private class UserAccessCheckCache {
            /**
             * Compared against getSession() on each lookup; a mismatch makes the whole map be
             * thrown away.
             */
            Session sess;
            private Map<UserActionAndResourceKey, Boolean> cache;

            public UserAccessCheckCache() {
                this.sess = getSession();
                this.cache = new HashMap<UserActionAndResourceKey, Boolean>();
            }

            /**
             * Synchronized on the instance, although each instance is normally reached only from
             * its owning thread through the ThreadLocal.
             */
            public synchronized Boolean get(SecurityUser user, Action action,
                    SecurityResource resource) {
                return cache.get(new UserActionAndResourceKey(user, action, resource));
            }

            public synchronized void put(SecurityUser user, Action action,
                    SecurityResource resource, boolean result) {
                cache.put(new UserActionAndResourceKey(user, action, resource), result);
            }
        }

        /**
         * Each thread sees only its own cache; the value stays null until the first access check
         * on that thread.
         */
        private ThreadLocal<UserAccessCheckCache> userAccessCheckCache = new ThreadLocal<UserAccessCheckCache>();

        private UserAccessCheckCache createUserAccessCheckCache() {
            UserAccessCheckCache cache = new UserAccessCheckCache();
            // The new cache is published to the ThreadLocal before cleanup is queued, so the
            // finally work always clears the cache just installed.
            userAccessCheckCache.set(cache);
            TxManager txman = getTxManager();
            if (txman != null) {
                // Clearing the ThreadLocal when the transaction finishes stops answers from one
                // transaction leaking into the next on a pooled thread; with no TxManager nothing
                // is queued, and only the session comparison below invalidates the cache.
                getTxManager().queueFinallyWork(new Runnable() {
                    @Override
                    public void run() {
                        userAccessCheckCache.set(null);
                    }
                });
            }
            return cache;
        }

        private UserAccessCheckCache getUserAccessCheckCache() {
            UserAccessCheckCache cache = userAccessCheckCache.get();
            if (cache == null) {
                cache = createUserAccessCheckCache();
            }
            else {
                // A cache made under one session is dropped when a different session is current,
                // since grants may have changed between them.
                if (!(cache.sess.equals(getSession()))) {
                    // The cache belongs to another session; discard it and start fresh.
                    if (getTxManager() != null) {
                        // A session switch is logged as an error only when a TxManager exists;
                        // without one the cache is replaced quietly.
                        log.error("BUG: Cache accessed from 2 different sessions. Invalidating cache.", new Exception());
                    }
                    cache = createUserAccessCheckCache();
                }
            }
            return cache;
        }

        /**
         * Returns null on a miss, which checkUserAccess takes as the signal to query the database.
         */
        public Boolean checkUserAccess(SecurityUser user, Action action,
                SecurityResource resource) {
            return (getUserAccessCheckCache().get(user, action, resource));
        }

        public void putUserAccess(SecurityUser user, Action action,
                SecurityResource resource, boolean result) {
            getUserAccessCheckCache().put(user, action, resource, result);
        }

    }

    /**
     * One UserCache per factory instance, but its ThreadLocal keeps each thread's results apart.
     */
    private UserCache userCache = new UserCache();

    /**
     * One minute in ms
     */
    private static final int ONE_MINUTE = 60000;

    /**
     * @see com.torrotix.security.persistence.UserFactory#deleteUser(com.torrotix.security.SecurityUser)
     * @param user
     * @throws AirSecurityException
     */
    @Override
    public void deleteUser(SecurityUser user) throws AirSecurityException {
        // Null is rejected before any permission or audit work happens.
        if (user == null) {
            throw new NullPointerException("User is required.");
        }

        // Configuration can mark some user ids as undeletable; for those no permission check or
        // audit entry happens and the exception goes straight to the caller.
        if (!SecurityConfiguration.getInstance().isDeletable(user.getId())) {
            throw new AirSecurityException("User '%s' cannot be deleted from the database.",
                    user.getName());
        }

        try {
            // A failed permission check is audited as a failed delete and then rethrown unchanged.
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", SecurityUser.class, user.getName(),
                    user.getId());
            throw e;
        }
        // Delete UserRoles associated with the delete User
        Criteria deleteUserRoleForTeamsCriteria = getSession().createCriteria(
                UserRoleForTeam.class);
        // The user's team-role rows are loaded and deleted one by one before the user itself, so
        // no UserRoleForTeam row is left pointing at a removed user.
        deleteUserRoleForTeamsCriteria.add(Restrictions.eq("user", user));
        List<UserRoleForTeam> deleteUserRoleForTeamsList = deleteUserRoleForTeamsCriteria.list();

        for (UserRoleForTeam urft : deleteUserRoleForTeamsList) {
            getSession().delete(urft);
        }

        getSession().delete(user);
        // The success audit entry is written only after both deletes have been issued to the
        // session.
        SecurityAuditHelper.saveDeleteAuditEntry("Success", SecurityUser.class, user.getName(),
                user.getId());
    }

    /**
     * @see com.torrotix.security.persistence.UserFactory#deleteUser(String, AuthenticationRealm)
     * @param name
     * @throws AirSecurityException
     */
    @Override
    public void deleteUser(String name, AuthenticationRealm realm) throws AirSecurityException {
        // A name that is not found in the realm gives null, which the overload above rejects with
        // a NullPointerException.
        deleteUser(getUserByName(realm, name));
    }

    /**
     * @see com.torrotix.security.persistence.UserFactory#getAllUsers()
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<SecurityUser> getAllUsers() {
        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        // Ghosted users have a nonzero ghostedDate, so comparing with 0 keeps only live users.
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("isSystem", false));
        // Removes duplicate root entities that joins can produce in the row list.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.addOrder(Order.asc("name"));

        List<SecurityUser> result = criteria.list();
        // The database already orders by name; this second sort applies NamedComparator's ordering
        // to the returned list.
        Collections.sort(result, new NamedComparator());
        return result;
    }

    @Override
    public SecurityUser getUserByAuthToken(String tokenJson) {
        SecurityUser user = null;
        String token = null;
        String host = null;
        String osUser = null;

        JSONObject json = null;
        try {
            // A missing or malformed "token" field makes the whole call fail with
            // IllegalArgumentException, whereas "sysUser" and "host" are optional.
            json = new JSONObject(tokenJson);
            token = json.getString("token");
        }
        catch (JSONException e) {
            throw new IllegalArgumentException("Unparsable JSON sent for auth token", e);
        }
        try {
            // Absent optional fields become null, and the checks below treat null like an empty
            // string.
            osUser = json.getString("sysUser");
        }
        catch (JSONException e) {
            osUser = null;
        }
        try {
            host = json.getString("host");
        }
        catch (JSONException e) {
            host = null;
        }

        // An unknown token gives null right away, with no host, system user or expiry checks.
        AuthToken authToken = SecurityConfiguration.getAuthTokenFactory().getAuthTokenByToken(
                token);
        if (authToken != null) {
            user = authToken.getUser();

            if (host != null && host.length() != 0) {
                if (authToken.getHost() != null && authToken.getHost().length() != 0) {
                    if (!NetUtils.isIpInCidr(host, authToken.getHost())) {
                        user = null;
                    }
                }
            }
            else {
                // A token bound to a host is refused when the caller sends no host.
                if (authToken.getHost() != null && authToken.getHost().length() != 0) {
                    user = null; // fail if token host is set
                }
            }
            if (user != null) {
                // The system-user rule is symmetric: both sides empty passes, both set passes only
                // on an exact match, and one set with the other empty fails.
                if (osUser != null && !osUser.equals("")) {
                    if (authToken.getSystemUser() == null || authToken.getSystemUser().equals("")) {
                        user = null; // if token's system user is empty, fail
                    }
                    else if (!authToken.getSystemUser().equals(osUser)) {
                        user = null; // fail if system user is set but doesn't match
                    }
                }
                else {
                    if (authToken.getSystemUser() != null && !authToken.getSystemUser().equals("")) {
                        user = null;// fail if token system user is set
                    }
                }
            }
            // Expiry is checked last and on its own, so an expired token yields null even when
            // every other check passed.
            if (System.currentTimeMillis() > authToken.getExpiration()) {
                user = null;
            }
        }
        return user;
    }

    @Override
    public SecurityUser getUserByEmail(AuthenticationRealm authenticationRealm, String email) {
        if (email == null) {
            throw new IllegalArgumentException("email is required");
        }

        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        // Email matching ignores case, and the realm argument is not used in this lookup.
        criteria.add(Restrictions.eq("email", email).ignoreCase());
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("isSystem", false));
        criteria.addOrder(Order.asc("name"));
        // Limiting to one row lets uniqueResult return the first match by name instead of throwing
        // when several users share the email.
        criteria.setMaxResults(1);
        return (SecurityUser) criteria.uniqueResult();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<SecurityUser> getAllUsersWithEmail(AuthenticationRealm authenticationRealm,
            String email) {
        if (email == null) {
            throw new IllegalArgumentException("email is required");
        }

        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("email", email).ignoreCase());
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("isSystem", false));
        return criteria.list();
    }

    @Override
    public SecurityUser getUserById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }

        // Looks up by primary key without the ghosted or system filters, so ghosted and system
        // users can still be found here.
        return (SecurityUser) getSession().get(SecurityUser.class, id);
    }

    @Override
    public SecurityUser getUserByName(AuthenticationRealm authenticationRealm, String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }

        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        // A null realm is passed straight into the equality restriction.
        criteria.add(Restrictions.eq("authenticationRealm", authenticationRealm));
        criteria.add(Restrictions.eq("name", name).ignoreCase());
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("isSystem", false));
        criteria.setMaxResults(1);
        return (SecurityUser) criteria.uniqueResult();
    }

    @SuppressWarnings("unchecked")
    @Override
    public SecurityUser getUserByName(String name) {
        SecurityUser result = null;

        if (name == null) {
            throw new NullPointerException("name");
        }

        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("name", name).ignoreCase());
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("isSystem", false));

        List<SecurityUser> resultList = criteria.list();
        // Picks the match whose realm has the lowest sort order; because the test is <=, a later
        // user wins a tie. For realms ordered 2, 1 and 1, the third user is returned. No match
        // returns null.
        Integer minimumOrder = Integer.MAX_VALUE;
        for (SecurityUser user : resultList) {
            if (user.getAuthenticationRealm().getSortOrder() <= minimumOrder) {
                minimumOrder = user.getAuthenticationRealm().getSortOrder();
                result = user;
            }
        }

        return result;
    }

    @Override
    public SecurityUser getUserByNameAndPassword(AuthenticationRealm authenticationRealm,
            String name, String password) throws GeneralSecurityException {
        SecurityUser user = null;
        // This reserved name makes the password be read as the JSON auth-token document, and the
        // realm is ignored.
        if ("PasswordIsAuthToken".equals(name)) {
            String authToken = password;
            user = getUserByAuthToken(authToken);
        }
        else {
            SecurityUser userToCheck = getUserByName(authenticationRealm, name);
            // A missing user and a wrong password both give null, so callers cannot tell the two
            // apart.
            if (userToCheck != null && userToCheck.checkPassword(password)) {
                user = userToCheck;
            }
        }

        return user;
    }

    /**
     * Ghosts a user. <p/>The following will be true after the user is ghosted.
     *
     * <ul>
     * <li>user.isGhosted()</li>
     * <li>!user.isEnabled()</li>
     * <li>user.getPassword() == null</li>
     * <li>user.getGhostedDate() != 0</li>
     * <li>user.getGroups().isEmpty()</li>
     * </ul>
     */
    @Override
    public void ghostUser(SecurityUser user) throws AirSecurityException {
        if (user == null) {
            throw new NullPointerException("User is required.");
        }

        // Ghosting applies the same deletable and permission checks as deleteUser and writes the
        // same delete audit entries.
        if (!SecurityConfiguration.getInstance().isDeletable(user.getId())) {
            throw new AirSecurityException("User '%s' cannot be deleted from the database.",
                    user.getName());
        }

        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", SecurityUser.class, user.getName(),
                    user.getId());
            throw e;
        }

        // User should not belong to any Teams
        Query deleteUserRolesOnTeams = getSession().createQuery(
                "delete from UserRoleForTeam u2t " + "where u2t.user = :user");
        deleteUserRolesOnTeams.setParameter("user", user);
        deleteUserRolesOnTeams.executeUpdate();

        // Group removal is skipped for a user already ghosted, so ghosting the same user twice
        // only refreshes the date, password and enabled flag.
        if (!user.isGhosted()) {
            // Remove the user from all groups
            removeUserFromAllGroups(user);
        }

        long ghostedDate = System.currentTimeMillis();
        // Date and password are written by native SQL, and the in-memory object is then updated by
        // hand; setPassword is not called, so the object's password field is left as it was.
        updateUserGhosted(user.getId(), ghostedDate);
        updateUserPassword(user.getId(), null);
        user.setEnabled(false);
        user.setGhostedDate(ghostedDate);
        SecurityAuditHelper.saveDeleteAuditEntry("Success", SecurityUser.class, user.getName(),
                user.getId());
    }

    /**
     * @see com.torrotix.security.persistence.UserFactory#setUserPassword(SecurityUser, String)
     * @param user
     * @param password
     * @throws AirSecurityException
     */
    @Override
    public void setUserPassword(SecurityUser user, String password) throws AirSecurityException {
        // Allowed for security managers, or for users changing their own password.
        new SecurityHelper().assertCurrentUserCanManageSecurityOrIsUser(user);

        Check.nonNull(user, "user");
        if (user.isGhosted()) {
            throw new IllegalArgumentException("User is ghosted.");
        }

        if (StringUtil.isEmpty(password)) {
            throw new IllegalArgumentException("Password is required.");
        }

        // Realms marked read-only refuse password changes, since the password is managed outside
        // this store.
        if (user.getAuthenticationRealm().isReadOnly()) {
            throw new AirSecurityException(
                    "User's authentication realm is read-only. Password can not be changed.");
        }

        String encryptedPassword = null;
        try {
            // Any hashing failure is wrapped in AirSecurityException so callers deal with one
            // checked exception type.
            encryptedPassword = CryptStringUtil.hash(password);
        }
        catch (Exception e) {
            throw new AirSecurityException("Could not encrypt password", e);
        }

        // The policy sees the plain-text password, which is why it is passed the original string
        // and not the hash.
        assertUserPasswordIsAcceptable(user, password);

        // updateUserPassword reports success only when exactly one row changed, so an unknown id
        // makes the call fail.
        if (!updateUserPassword(user.getId(), encryptedPassword)) {
            throw new AirSecurityException("User password not updated. User not found.");
        }
    }

    private void assertUserPasswordIsAcceptable(SecurityUser user, String password) {
        SecurityPolicy policy = SecurityConfiguration.getInstance().getSecurityPolicy();

        // With no configured policy, or a null password, every password is accepted.
        if (policy != null && password != null) {
            policy.assertPasswordIsAcceptable(user, password);
        }
    }

    /**
     * @see com.torrotix.security.persistence.UserFactory#userExists(AuthenticationRealm, String)
     * @param name
     * @return
     */
    @Override
    public boolean userExists(AuthenticationRealm authenticationRealm, String name) {
        // The short form matches names case-sensitively; createUser relies on this form for its
        // duplicate check.
        return userExists(authenticationRealm, name, true);
    }

    @Override
    public boolean userExists(AuthenticationRealm authenticationRealm, String name,
            boolean caseSensitive) {
        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("isSystem", false));
        criteria.add(Restrictions.eq("authenticationRealm", authenticationRealm));
        // Case-sensitive mode uses plain equality, so "Alice" and "alice" count as different users
        // there.
        if (caseSensitive) {
            criteria.add(Restrictions.eq("name", name));
        }
        else {
            criteria.add(Restrictions.eq("name", name).ignoreCase());
        }
        criteria.setMaxResults(1);
        return criteria.uniqueResult() != null;
    }

    /**
     * @see com.torrotix.security.persistence.UserFactory#createUser(AuthenticationRealm, String, String)
     * @param name
     * @param password
     * @return
     * @throws AirSecurityException
     */
    @Override
    public SecurityUser createUser(AuthenticationRealm authenticationRealm, String name,
            String password) throws AirSecurityException {
        if (authenticationRealm == null) {
            throw new NullPointerException("AuthenticationRealm is required.");
        }
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        // The existence check runs before the permission check, so a duplicate name fails without
        // any audit entry.
        if (userExists(authenticationRealm, name)) {
            throw new AirSecurityException("User identified by '%s' already exists", name);
        }

        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            // The failure audit has no id because the user has not been created.
            SecurityAuditHelper.saveCreateAuditEntry("Failure", SecurityUser.class, name, null);
            throw e;
        }

        SecurityUser user = new SecurityUser(authenticationRealm, name, password);

        // Policy rejection is thrown after the permission check but before save, so nothing is
        // written for a rejected password.
        assertUserPasswordIsAcceptable(user, password);

        getSession().save(user);
        // save assigns the id that is recorded in the success audit entry and returned with the
        // user.
        SecurityAuditHelper.saveCreateAuditEntry("Success", SecurityUser.class, name, user.getId());
        return user;
    }

    @Override
    public void removeUserFromAllGroups(SecurityUser user) {
        // Membership is changed through each Group, so the owning side of the relation is updated.
        List<Group> userGroups = user.getGroups();
        for (Group group : userGroups) {
            group.removeUser(user);
        }
    }

    @Override
    public void removeUserFromAllTeams(SecurityUser user) {
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.add(Restrictions.eq("user", user));

        @SuppressWarnings("unchecked")
        List<UserRoleForTeam> results = criteria.list();

        for (UserRoleForTeam userRole : results) {
            // Each grant is removed through its TeamSpace instead of deleting the row directly, so
            // the team's own logic handles the change.
            userRole.getTeamSpace().removeUserFromRole(user, userRole.getRole());
        }
    }

    /**
     * @see com.torrotix.security.persistence.UserFactory#getAllUsersInRealm(
     *      com.torrotix.security.AuthenticationRealm)
     * @param authenticationRealm
     * @return
     */
    @Override
    public List<SecurityUser> getAllUsersInRealm(AuthenticationRealm authenticationRealm) {
        Criteria criteria = getSession().createCriteria(SecurityUser.class);
        criteria.add(Restrictions.eq("authenticationRealm", authenticationRealm));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("isSystem", false));
        // Duplicates from joins are removed before NamedComparator sorts the result.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        @SuppressWarnings("unchecked")
        List<SecurityUser> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        return result;
    }

    /**
     * @see com.torrotix.security.persistence.UserFactory#getAllUsersInRole(com.torrotix.security.Role)
     * @param role
     * @return
     */
    @Override
    public List<SecurityUser> getAllUsersInRole(Role role) {
        if (role == null) {
            throw new IllegalArgumentException("Role is required.");
        }

        // A HashSet merges users found through direct grants and through groups, so someone
        // reached both ways appears once.
        Set<SecurityUser> results = new HashSet<SecurityUser>();
        // Get all users in a role within Teams
        Criteria userCriteria = getSession().createCriteria(UserRoleForTeam.class);
        userCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        // The projection returns the user entities themselves, and this step covers every team.
        userCriteria.setProjection(Projections.property("user"));
        userCriteria.add(Restrictions.eq("role", role));

        // Users In Team
        @SuppressWarnings("unchecked")
        List<SecurityUser> usersFromTeam = userCriteria.list();
        results.addAll(usersFromTeam);

        // Groups With Role In Team
        Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        groupCriteria.setProjection(Projections.property("group"));
        groupCriteria.add(Restrictions.eq("role", role));
        @SuppressWarnings("unchecked")
        List<Group> groupsFromTeam = groupCriteria.list();
        // Expands each group granted the role into its members.
        for (Group g : groupsFromTeam) {
            results.addAll(g.getUsers());
        }

        // Put result in an array and sort
        List<SecurityUser> listResults = new ArrayList<>();
        listResults.addAll(results);
        // The set has no order, so the final order comes only from NamedComparator.
        Collections.sort(listResults, new NamedComparator());

        return listResults;
    }

    @Override
    public List<SecurityUser> getAllUsersInRoleForResource(Role role, SecurityResource resource) {
        Set<SecurityUser> userSet = new HashSet<>();

        // Starts with users granted the role directly on teams that hold the resource.
        userSet.addAll(getUsersInRoleForResource(role, resource));

        // Adds members of groups holding the role for the resource; the set drops anyone already
        // found directly.
        for (Group group : SecurityConfiguration.getGroupFactory().getGroupsInRoleForResource(role,
                resource)) {
            userSet.addAll(group.getUsers());
        }

        List<SecurityUser> userList = new ArrayList<>(userSet);
        Collections.sort(userList, new NamedComparator());
        return userList;
    }

    @Override
    public List<SecurityUser> getAllUsersInRoleOnTeam(TeamSpace team, Role role) {
        // Listing is limited to security managers; a refused caller produces a "Failure" audit
        // entry for the team.
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveCreateAuditEntry("Failure", TeamSpace.class, team.getName(),
                    team.getId());
            throw e;
        }
        @SuppressWarnings("unchecked")
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        // Returns users granted the role directly on this team only.
        criteria.setProjection(Projections.property("user"));

        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("teamSpace", team));
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        List<SecurityUser> result = criteria.list();
        Set<SecurityUser> userSet = new HashSet<>();
        userSet.addAll(result);
        // The same team and role filter on group grants, expanded into members below and merged
        // through the set.
        Criteria groupRoleCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupRoleCriteria.setProjection(Projections.property("group"));

        groupRoleCriteria.add(Restrictions.eq("role", role));
        groupRoleCriteria.add(Restrictions.eq("teamSpace", team));
        groupRoleCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        List<Group> groupsInRole = groupRoleCriteria.list();
        for (Group g : groupsInRole) {
            userSet.addAll(g.getUsers());
        }

        // The variable is reused for the sorted, deduplicated list, which replaces the raw query
        // result.
        result = new ArrayList<>();
        result.addAll(userSet);

        Collections.sort(result, new NamedComparator());

        SecurityAuditHelper.saveCreateAuditEntry("Success", TeamSpace.class, team.getName(),
                team.getId());
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<SecurityUser> getAllUsersInTeam(TeamSpace team) {
        Criteria crit = getSession().createCriteria(SecurityUser.class);
        // Subquery of ids of users with any direct role on the team.
        DetachedCriteria userRoleCriteria = DetachedCriteria.forClass(UserRoleForTeam.class);
        userRoleCriteria.setProjection(Projections.property("user.id"));
        userRoleCriteria.add(Restrictions.eq("teamSpace", team));

        DetachedCriteria groupMemberCriteria = DetachedCriteria.forClass(GroupRoleForTeam.class);
        groupMemberCriteria.add(Restrictions.eq("teamSpace", team));
        // Aliases join each group grant to its group and its users, so the subquery yields the ids
        // of members of groups holding any role on the team.
        groupMemberCriteria.createAlias("group", "g");
        groupMemberCriteria.createAlias("g.users", "u");
        groupMemberCriteria.setProjection(Projections.property("u.id"));

        // A user qualifies through either path; the outer query applies the isSystem filter but no
        // ghostedDate filter, and orders by name.
        crit.add(Restrictions.or(Property.forName("id").in(groupMemberCriteria),
                Property.forName("id").in(userRoleCriteria)));
        crit.add(Restrictions.eq("isSystem", false));
        crit.addOrder(Order.asc("name"));

        return crit.list();
    }

    @Deprecated
    @Override
    public List<SecurityUser> getUsersInAnyRoleForTeam(TeamSpace teamSpace) {
        return getAllUsersInTeam(teamSpace);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<SecurityUser> getUsersInRoleForResource(Role role, SecurityResource resource) {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        if (resource == null) {
            throw new NullPointerException("Resource is required");
        }

        Criteria teamCriteria = getSession().createCriteria(ResourceForTeam.class);
        // First finds every team the resource is attached to, since roles are granted per team.
        teamCriteria.setProjection(Projections.property("teamSpace"));
        teamCriteria.add(Restrictions.eq("resource", resource));
        teamCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        List<TeamSpace> teamList = teamCriteria.list();
        List<SecurityUser> users = new ArrayList<>();

        // The team list is drained in chunks no larger than HIBERNATE_MAX_LIST_QUERY, which bounds
        // the size of each IN clause; an empty list runs no user query and returns an empty list.
        while (teamList.size() > 0) {
            // Process the teams list in batches of 500.
            List<TeamSpace> teams = new ArrayList<>(teamList.subList(0, Math.min(teamList.size(),
                    HIBERNATE_MAX_LIST_QUERY)));
            // Removing the chunk just taken is what moves the loop forward; removeAll drops every
            // equal element, and the team list is already distinct.
            teamList.removeAll(teams);

            Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
            criteria.setProjection(Projections.property("user"));
            criteria.add(Restrictions.eq("role", role));
            // Only direct user grants are found here; group grants are handled by
            // getAllUsersInRoleForResource.
            criteria.add(Restrictions.in("teamSpace", teams));
            criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
            users.addAll(criteria.list());
        }

        Collections.sort(users, new NamedComparator());
        return users;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<SecurityUser> getUsersInRoleForTeam(Role role, TeamSpace team) {
        List<SecurityUser> results = new ArrayList<>();

        // Only direct grants on the given team count, and null role or team values go straight
        // into the restrictions.
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.setProjection(Projections.property("user"));
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("teamSpace", team));

        results.addAll(criteria.list());

        Collections.sort(results, new NamedComparator());
        return results;
    }

    @Override
    @Deprecated
    public boolean isUserInRole(SecurityUser user, Role role, SecurityResource resource)
            throws AirSecurityException {
        // Ghosted, disabled and null users are rejected with exceptions, not a false result, and a
        // resource that is being disabled still counts as usable.
        if (user == null) {
            throw new AirSecurityException("You must authenticate!");
        }
        else if (user.isGhosted()) {
            throw new AirSecurityException("User %s is ghosted", user.getName());
        }
        else if (!user.isEnabled()) {
            throw new AirSecurityException("User %s is disabled", user.getName());
        }
        else if (!resource.isEnabled() && !resource.isDisabling()) {
            throw new AirSecurityException("Resource '%s' is disabled", resource.getName());
        }
        else {
            Session session = getSession();
            // A native SQL union checks a direct user grant and a grant through group membership,
            // each joined to the resource's team links; Hibernate replaces {h-schema} with the
            // configured default schema.
            Query query = session
                    .createSQLQuery("select 1 from {h-schema}sec_user_role_on_team surot inner join {h-schema}sec_resource_to_team srtt "
                        + "on srtt.sec_team_space_id = surot.sec_team_space_id where surot.sec_user_id = :user and "
                        + "surot.sec_role_id = :role and srtt.sec_resource_id = :resource_id "
                        + "union "
                        + "select 1 from {h-schema}sec_group_role_on_team sgrot "
                        + "inner join {h-schema}sec_group g on g.id = sgrot.sec_group_id "
                        + "inner join {h-schema}sec_user_to_group u2g on u2g.sec_group_id = g.id "
                        + "inner join {h-schema}sec_resource_to_team srtt on srtt.sec_team_space_id = sgrot.sec_team_space_id "
                        + "where u2g.sec_user_id = :user and sgrot.sec_role_id = :role and "
                        + "srtt.sec_resource_id = :resource_id ");
        // The same user and role ids serve both halves of the union.
        query.setString("user", user.getId());
        query.setString("role", role.getId());
        query.setString("resource_id", resource.getId());
        // One row is enough to prove membership, and limiting to one keeps uniqueResult from
        // throwing when several rows match.
        query.setMaxResults(1);
            return query.uniqueResult() != null;
        }
    }

    @Override
    public boolean isUserInRoleForAnyTeam(SecurityUser user, Role role) {
        if (user == null) {
            throw new NullPointerException("User is required");
        }

        if (role == null) {
            throw new NullPointerException("Role is required");
        }

        // Only direct grants are checked; roles held through groups are not counted.
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.add(Restrictions.eq("user", user));
        criteria.add(Restrictions.eq("role", role));
        criteria.setMaxResults(1);
        return criteria.uniqueResult() != null;
    }

    @Override
    public boolean isUserInRoleForTeam(SecurityUser user, Role role, TeamSpace teamSpace) {
        if (user == null) {
            throw new NullPointerException("User is required");
        }
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required");
        }

        // A direct grant on exactly this team; group grants are not considered.
        Criteria criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.add(Restrictions.eq("user", user));
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.setMaxResults(1);
        return criteria.uniqueResult() != null;
    }

    @Override
    @SuppressWarnings({ "unchecked" })
    public boolean checkUserAccess(SecurityUser user, Action action, SecurityResource resource)
            throws AirSecurityException {
        boolean result = false;

        if (user == null) {
            throw new AirSecurityException("User is required");
        }
        if (action == null) {
            throw new AirSecurityException("Action is required");
        }
        if (resource == null) {
            throw new AirSecurityException("Resource is required");
        }

        // Validation order decides which error a caller sees first: disabled action, then ghosted
        // user, then disabled user, then disabled resource.
        if (!action.isEnabled()) {
            throw new AirSecurityException("Action '%s' is disabled", action.getName());
        }
        else if (user.isGhosted()) {
            throw new AirSecurityException("User %s is ghosted", user.getName());
        }
        else if (!user.isEnabled()) {
            throw new AirSecurityException("User %s is disabled", user.getName());
        }
        else if (!resource.isEnabled() && !resource.isDisabling()) {
            throw new AirSecurityException("Resource %s is disabled", resource.getName());
        }
        else {
            // The cache is consulted only after validation, so a disabled user or resource is
            // never answered from an earlier cached true.
            Boolean cacheResult = userCache.checkUserAccess(user, action, resource);
            if (cacheResult != null) {
                result = cacheResult;
            }
            else {
                ResourceFactory factory = SecurityConfiguration.getResourceFactory();
                // The access query is built from Hibernate criteria, so any other resource factory
                // is rejected.
                if (!(factory instanceof HibernateResourceFactory)) {
                    throw new UnsupportedOperationException(
                            "This method requires the use of Hibernate");
                }

                // Starts from the criteria for every resource of this type the user can act on,
                // then narrows it to the one resource.
                DetachedCriteria criteria = ((HibernateResourceFactory) factory)
                        .getCriteriaForResourcesUserHasActionTo(user, action,
                                resource.getResourceType());

                criteria.add(Restrictions.eq("resource", resource));

                // Clearing the projection makes the query return the resource entity itself, so
                // uniqueResult is non-null exactly when access is granted.
                criteria.setProjection(null);
                TxManager txManager = getTxManager();
                Criteria executableCriteria;
                // With a TxManager the criteria are bound through it; otherwise they are bound
                // straight to the current session.
                if (txManager != null) {
                    executableCriteria = txManager.getExecutableCriteria(criteria);
                }
                else {
                    executableCriteria = criteria.getExecutableCriteria(getSession());
                }
                executableCriteria.setMaxResults(1);
                result = executableCriteria.uniqueResult() != null;
                // False answers are cached too, so a denied check is not re-queried for the rest
                // of the session.
                userCache.putUserAccess(user, action, resource, result);
            }
            return result;
        }
    }

    @Override
    public boolean updateUserLastLoginDate(String userId, Long lastLoginDate) {
        // The conditional WHERE makes this update run only if the stored date is null or more than
        // a minute older than the new one, which cuts down writes on frequent logins.
        Query q = HibernateTransactionUtil
                .getSession()
                .createQuery(
                        "update SecurityUser set lastLoginDate = :lastLoginDate where id = :id and (lastLoginDate is null or lastLoginDate < :lastLogin)");
        q.setParameter("lastLoginDate", lastLoginDate);
        // lastLoginDate must be non-null because it is unboxed here. For example, with a stored
        // 1,000,000 and a new 1,030,000, the threshold is 970,000, so no row changes and the
        // method returns false.
        q.setParameter("lastLogin", lastLoginDate - ONE_MINUTE);
        q.setParameter("id", userId);

        // True only when exactly one row changed; an unknown id or a recent login both give false.
        return (q.executeUpdate() == 1);
    }

    private boolean updateUserGhosted(String userId, long ghostedDate) {
        // Native SQL writes the column directly, so the loaded SecurityUser object is not updated
        // by this call.
        SQLQuery query = getSession().createSQLQuery(
                "update {h-schema}sec_user set ghosted_date = :ghostedDate where id = :id");
        query.setLong("ghostedDate", ghostedDate);
        query.setString("id", userId);

        // Returns whether exactly one row matched the id.
        return (query.executeUpdate() == 1);
    }

    private boolean updateUserPassword(String userId, String password) {
        // A null password clears the column, which is how ghostUser removes a user's credentials;
        // setUserPassword passes the hash, never the plain text.
        SQLQuery query = getSession().createSQLQuery(
                "update {h-schema}sec_user set password = :password where id = :id");
        query.setString("password", password);
        query.setString("id", userId);

        return (query.executeUpdate() == 1);
    }
}
