/*
 * Decides whether the current user may perform an Action on its own, on a Secured object or on a
 * TeamSpace, and offers assert variants that throw AuthorizationRuntimeException instead of
 * returning false. Every check first calls flushCacheIfUserChanged, which compares the user from
 * the configured UserLookup with the user last seen and empties the AuthorityCache when they
 * differ, so cached answers are for the stored user. Apart from unsaved objects, which are granted
 * outright, each check grants all-permission users and denies users that UserLookup.isNobody
 * reports. Otherwise it consults the cache, then asks the action, user or team factories and
 * caches the answer. An instance can be bound to the current thread so that getInstance hands it,
 * with its cache, to later callers on that thread.
 */
package com.torrotix.security;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.security.persistence.ActionFactory;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Checks for permission to perform an action
 * on a {@link SecurityResource}.
 */
public class Authority {
    private static final Logger log = Logger.getLogger(Authority.class);

    /**
     * Get an instance.
     *
     * @return the current thread bound instance, or create a
     * transient instance not bound to the thread.
     */
    public static Authority getInstance() {
        // Returns the instance set by bindThread on this thread; when none is bound, each call
        // builds a new Authority with its own empty cache, so no answers are reused between such
        // calls.
        Authority result = threadBoundAuth.get();
        if (result == null) {
            result = new Authority();
        }
        return result;
    }

    /**
     * Holds at most one bound Authority per thread, set by bindThread and cleared to null by
     * unbindThread.
     */
    private static ThreadLocal<Authority> threadBoundAuth = new ThreadLocal<Authority>();

    /**
     * User the cached answers belong to; null until the first check and replaced only by
     * flushCacheIfUserChanged. The team and secured checks read this field after the flush instead
     * of calling getCurrentUser again.
     */
    private SecurityUser user = null;

    /**
     * Per-instance cache: one action map per resource or team id, plus one map for actions checked
     * without a resource.
     */
    private AuthorityCache cache = new AuthorityCache();

    /**
     * Instances come from getInstance or from subclasses.
     */
    protected Authority() {}

    public boolean isBound() {
        // Authority does not override equals, so this is an identity test: true only when this
        // very instance is the one bound to the current thread.
        return equals(threadBoundAuth.get());
    }

    public void bindThread() {
        if (isBound()) {
            log.warn("This thread is already bound to this Authority");
        }
        else {
            // A different bound Authority is replaced, with a warning; binding the same instance
            // twice only warns.
            Object that = threadBoundAuth.get();
            if (that != null) {
                log.warn("Supplanting previously bound Authority");
            }
            threadBoundAuth.set(this);
        }
    }

    public void unbindThread() {
        Object that = threadBoundAuth.get();
        // Only the bound instance can clear the binding; a call from an unbound thread or from a
        // different instance only logs a warning and leaves the thread as it was.
        if (that == null) {
            log.warn("Authority attempting to unbind from thread that is not currently bound");
        }
        else if (!this.equals(that)) {
            log.warn("Authority attempting to unbind from thread that is bound to a different Authority");
        }
        else {
            threadBoundAuth.set(null);
        }
    }

    /**
     * Assert that the current user has permission to
     * perform the given {@link Action} on
     * a {@link SecurityResource}.
     * <br/>
     * If the action is not allowed, an exception is thrown
     */
    public void assertPermission(Secured secured, Action action) {
        // Throws whenever checkPermission returns false, which includes a resource that cannot be
        // found and a failed access check.
        if (!checkPermission(secured, action)) {
            throw AuthorizationRuntimeException.createException(action, secured.getSecurityResource());
        }
    }

    /**
     * Check for permission to perform the given {@link Action} on
     * a {@link SecurityResource}.
     */
    public boolean hasPermission(Secured secured, Action action) {
        // Same check as assertPermission, returning the answer; it runs under this instance's
        // lock.
        return checkPermission(secured, action);
    }


    /**
     * Assert that the current user has permission to
     * perform the given {@link Action}.
     * <br/>
     * If the action is not allowed, an exception is thrown
     */
    public void assertPermission(Action action) {
        if (!hasPermission(action)) {
            throw AuthorizationRuntimeException.createException(action);
        }
    }


    /**
     * Assert that the current user has permission to
     * perform all of the given actions
     * <br/>
     * If one or more actions are not granted, an exception is thrown
     */
    public void assertPermissions(Action... actions) {
        // A null or empty array passes; the first denied action, in array order, ends the loop and
        // is named in the exception.
        if (actions != null) {
            for (Action action : actions) {
                if (!hasPermission(action)) {
                    throw AuthorizationRuntimeException.createException(action);
                }
            }
        }
    }

    /**
     * Assert that the current user has permission to
     * perform at least one of the given actions
     * <br/>
     * If none of the actions are granted, an exception is thrown
     */
    public void assertAtLeastOnePermission(Action... actions) {
        // Stops at the first granted action; an empty or all-denied list throws. For example,
        // actions {A, B} with only B granted checks A, then B, and returns.
        boolean hasOnePermission = false;

        if (actions != null) {
            for (Action action : actions) {
                if (hasPermission(action)) {
                    hasOnePermission = true;
                    break;
                }
            }
        }

        if (!hasOnePermission) {
            throw AuthorizationRuntimeException.createException(actions);
        }
    }

    /**
     * Check for permission to perform the given {@link Action}
     */
    public boolean hasPermission(Action action) {
        // The flush must come before the cache read, or an answer computed for a previous user
        // could be returned.
        Check.nonNull(action, "action");
        flushCacheIfUserChanged();

        // Only the factory branch stores a result, so all-permission and nobody answers are
        // recomputed on each call.
        Boolean hasPermission = cache.getFunctionalActionCache().get(action);
        if (hasPermission == null) {
            SecurityUser user = getCurrentUser();
            // All-permission users are looked up by id in SecurityConfiguration and get every
            // action without touching the factories.
            if ((user != null) && SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
                log.trace("User is a system user, permission granted.");
                hasPermission = true;
            } else if (com.torrotix.ds.security.UserLookup.isNobody(user)) {
                if (log.isDebugEnabled()) {
                    log.debug("User is on No Permissions List, permission denied.");
                }
                hasPermission = false;
            } else {
                ActionFactory af = SecurityConfiguration.getActionFactory();
                SecurityResourceType resourceType = action.getResourceType();
                // Permission means the action is in the list of actions the user holds on the
                // action's resource type; a null list is treated as holding none.
                List<Action> userActionList = af.getAllActionsUserHasToResourceType(user, resourceType);
                if (userActionList == null) {
                    hasPermission = false;
                } else {
                    hasPermission = userActionList.contains(action);
                }
                cache.getFunctionalActionCache().put(action, hasPermission);
            }
        }
        return hasPermission;
    }

    /**
     * Check for permission to perform the given {@link Action} on
     * a {@link TeamSpace}.
     */
    public boolean hasPermission(TeamSpace team, Action action) {
        // A null team or action returns false without flushing or caching anything.
        if ((team != null) && (action != null)) {
            boolean hasPermission = false;
            boolean debugEnabled = log.isDebugEnabled();

            if (debugEnabled) {
                log.debug("Checking " + action.getName() + " on " + team.getName());
            }

            flushCacheIfUserChanged();
            // Uses the user field that the flush has just set.
            if ((user != null) && SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
                if (debugEnabled) {
                    log.debug("User is a system user, permission granted.");
                }
                hasPermission = true;
            } else if (com.torrotix.ds.security.UserLookup.isNobody(user)) {
                hasPermission = false;
            } else {
                Boolean cachedPermission = null;
                // Answers are cached per team id; a null ActionCache means this team has not been
                // checked since the last flush, and cacheSecurityCheck then creates one.
                ActionCache actionCache = cache.getCachedPersistentActionMap(team.getId());
                if (actionCache != null) {
                    cachedPermission = actionCache.get(action);
                }
                if (cachedPermission != null) {
                    if (debugEnabled) {
                        log.debug("Returning cached action '" + action.getName() + "' to '"
                                + team.getName() + "' of " + cachedPermission + ".");
                    }
                    hasPermission = cachedPermission;
                } else {
                    if (debugEnabled) {
                        log.debug("Checking database for action '" + action.getName()
                                + "' to '" + team.getName() + "'.");
                    }

                    // Granted when the team is among all teams where the user holds the action;
                    // true or false is cached, so later calls skip the factory.
                    hasPermission = checkTeamPermission(user, team, action);
                    cache.cacheSecurityCheck(actionCache, team.getId(), action, hasPermission);
                }
            }

            return hasPermission;
        }

        return false;
    }

    protected SecurityUser getCurrentUser() {
        return SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
    }

    /**
     * Synchronized on this instance, as is flushCacheIfUserChanged, so two resource checks on a
     * shared Authority run one at a time.
     */
    protected synchronized boolean checkPermission(Secured secured, Action action) {
        if ((secured != null) && (action != null)) {
            boolean hasPermission = false;
            boolean debugEnabled = log.isDebugEnabled();

            if (debugEnabled) {
                log.debug("Checking " + action.getName() + " on "
                        + secured.getClass().getSimpleName()
                        + " [" + secured.getSecurityResourceId() + "]");
            }

            flushCacheIfUserChanged();

            // A null resource id is granted before any user test, and nothing is cached for it.
            if (secured.getSecurityResourceId() == null) {
                // If the object hasn't been saved yet, just grant access.
                if (debugEnabled) {
                    log.debug("Object is new, permission granted.");
                }
                hasPermission = true;
            } else if ((user != null) && SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
                if (debugEnabled) {
                    log.debug("User is a system user, permission granted.");
                }
                hasPermission = true;
            } else if (com.torrotix.ds.security.UserLookup.isNobody(user)) {
                if (log.isDebugEnabled()) {
                    log.debug("User is on No Permissions List, permission denied");
                }
                hasPermission = false;
            } else {
                Boolean cachedPermission = null;
                // Uses the same per-id map as the team checks, keyed here by the resource id.
                ActionCache actionCache = cache.getCachedPersistentActionMap(secured.getSecurityResourceId());
                if (actionCache != null) {
                    cachedPermission = actionCache.get(action);
                }
                if (cachedPermission != null) {
                    if (debugEnabled) {
                        log.debug("Returning cached action '" + action.getName() + "' to '" + secured.getSecurityResourceId() + "' of " + cachedPermission);
                    }
                    hasPermission = cachedPermission;
                } else {
                    SecurityResource resource = secured.getSecurityResource();
                    // A missing resource is denied, and that denial is cached like any other
                    // answer.
                    if (resource == null) {
                        if (debugEnabled) {
                            log.debug("Resource not found for secured '" + secured.getSecurityResourceId() + "', denied access.");
                        }
                        hasPermission = false;
                    } else {
                        if (debugEnabled) {
                            log.debug("Checking database for action '" + action.getName() + "' to '" + secured.getSecurityResource().getName() + "'.");
                        }
                        try {
                            hasPermission = checkSecurityPermission(user, resource, action);
                        }
                        catch (AirSecurityException e) {
                            log.error("Unable to check user access for secured '" + secured.getSecurityResourceId() + "'", e);
                            return false;
                        }
                    }
                    cache.cacheSecurityCheck(actionCache,secured.getSecurityResourceId(), action, hasPermission);
                }
            }

            return hasPermission;
        }

        return false;
    }

    protected SecurityResource getResource(Secured secured) {
        SecurityResource resource = null;
        // Uses the object itself when it is a SecurityResource; otherwise loads the resource by id
        // from the resource factory.
        if (secured instanceof SecurityResource) {
            resource = (SecurityResource) secured;
        }
        else {
            resource = SecurityConfiguration.getResourceFactory().getResourceById(secured.getSecurityResourceId());
        }

        return resource;
    }

    protected boolean checkSecurityPermission(SecurityUser securityUser,
            SecurityResource resource, Action action)
    throws AirSecurityException {
        // Subclasses can override this and checkTeamPermission to change how uncached answers are
        // found.
        return SecurityConfiguration.getUserFactory()
                .checkUserAccess(securityUser, action, resource);
    }

    protected boolean checkTeamPermission(SecurityUser securityUser, TeamSpace team, Action action) {
        // Loads every team where the user has the action and tests membership with contains, so
        // the answer depends on TeamSpace equality.
        List<TeamSpace> matchingTeams = SecurityConfiguration.getTeamFactory().getAllTeamsWhereUserHasAction(securityUser, action);
        return matchingTeams.contains(team);
    }

    protected synchronized void flushCacheIfUserChanged() {
        SecurityUser currentUser = getCurrentUser();
        // A change of user, e.g. from user A to user B, empties both caches before B is stored, so
        // no answer computed for A is served to B.
        if (!ObjectUtil.isEqual(currentUser, user)) {
            if (log.isTraceEnabled()) {
                log.trace("Authority user has changed from "
                        + user + " to " + currentUser);
            }
            cache.emptyCache();
            user = currentUser;
        }
    }
}
