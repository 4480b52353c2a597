/*
 * Stores and looks up Action entities through the Hibernate session supplied by
 * HibernateBaseFactory, and answers which actions a role, group or user holds for a resource type
 * by querying RoleAction rows. Lookups by name, by name and type, and per-user action lists go
 * through thread-local caches in ActionCache; each cache records the session it was made with and
 * is rebuilt when the current session differs. When a TxManager exists, creating a cache queues
 * finally work that clears its thread-local slot. Group and user queries get their roles from
 * SecurityConfiguration.getRoleFactory() and split them into blocks of HIBERNATE_MAX_LIST_QUERY
 * for the IN restriction.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.RoleActionComparator;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.ActionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class HibernateActionFactory
extends HibernateBaseFactory
implements ActionFactory {
    private static Logger log = Logger.getLogger(HibernateActionFactory.class);

    /**
     * Key for lookups by name and resource type; two keys match only when both fields are equal.
     * Both fields must be non-null because hashCode and equals dereference them, which callers
     * ensure by checking arguments before building a key.
     */
    private class NameAndTypeKey {
        private String name;

        private SecurityResourceType type;

        public NameAndTypeKey(String name, SecurityResourceType type) {
            this.name = name;
            this.type = type;
        }

        public int hashCode() {
            // Combines the fields as 37 * (37 * 47 + name.hashCode()) + type.hashCode(), so the
            // same name with a different type usually lands in a different bucket.
            int hashCode = 47;
            hashCode = 37 * hashCode + this.name.hashCode();
            hashCode = 37 * hashCode + this.type.hashCode();
            return hashCode;
        }

        public boolean equals(Object other) {
            if (other instanceof NameAndTypeKey) {
                NameAndTypeKey that = (NameAndTypeKey) other;
                return this.name.equals(that.name) && this.type.equals(that.type);
            } else {
                return false;
            }
        }
    }

    /**
     * Key for per-user lists; it relies on SecurityUser's equals and hashCode, and a null user or
     * type throws NullPointerException on hashing.
     */
    private class UserAndTypeKey {
        private SecurityUser user;

        private SecurityResourceType type;

        public UserAndTypeKey(SecurityUser user, SecurityResourceType type) {
            this.user = user;
            this.type = type;
        }

        public int hashCode() {
            int hashCode = 47;
            hashCode = 37 * hashCode + this.user.hashCode();
            hashCode = 37 * hashCode + this.type.hashCode();
            return hashCode;
        }

        public boolean equals(Object other) {
            if (other instanceof UserAndTypeKey) {
                UserAndTypeKey that = (UserAndTypeKey) other;
                return this.user.equals(that.user) && this.type.equals(that.type);
            } else {
                return false;
            }
        }
    }

    /**
     * sess is captured at construction so ActionCache can tell when this map is reached under a
     * different session; get and put are synchronized on the map holder.
     */
    private class ActionByNameAndTypeCache {
        Session sess;

        private Map<NameAndTypeKey, Action> cache;

        public ActionByNameAndTypeCache() {
            this.sess = getSession();
            this.cache = new HashMap<NameAndTypeKey, Action>();
        }

        public synchronized Action get(String name, SecurityResourceType type) {
            return this.cache.get(new NameAndTypeKey(name, type));
        }

        public synchronized void put(String name, SecurityResourceType type, Action act) {
            this.cache.put(new NameAndTypeKey(name, type), act);
        }
    }

    /**
     * Holds one Action list per user and resource type; the lists stored are copies made by
     * ActionCache.
     */
    private class ActionByUserAndTypeCache {
        Session sess;

        private Map<UserAndTypeKey, List<Action>> cache;

        public ActionByUserAndTypeCache() {
            this.sess = getSession();
            this.cache = new HashMap<UserAndTypeKey, List<Action>>();
        }

        public synchronized List<Action> get(SecurityUser user, SecurityResourceType type) {
            return this.cache.get(new UserAndTypeKey(user, type));
        }

        public synchronized void put(SecurityUser user, SecurityResourceType type, List<Action> act) {
            this.cache.put(new UserAndTypeKey(user, type), act);
        }
    }

    /**
     * Keyed by name alone, so actions with the same name but different resource types share one
     * entry.
     */
    private class ActionByNameCache {
        Session sess;

        private Map<String, Action> cache;

        public ActionByNameCache() {
            this.sess = getSession();
            this.cache = new HashMap<String, Action>();
        }

        public synchronized Action get(String name) {
            return this.cache.get(name);
        }

        public synchronized void put(String name, Action act) {
            this.cache.put(name, act);
        }
    }

    /**
     * Per-thread caches, each bound to the session it was created with and cleared when the transaction ends.
     */
    private class ActionCache {
        /**
         * Each ThreadLocal gives every thread its own cache instance, so one thread's entries are
         * never seen by another thread.
         */
        private ThreadLocal<ActionByNameAndTypeCache> actByNameTypeCache;

        private ThreadLocal<ActionByUserAndTypeCache> actByUserTypeCache;

        private ThreadLocal<ActionByNameCache> actByNameCache;

        public ActionCache() {
            this.actByNameTypeCache = new ThreadLocal<ActionByNameAndTypeCache>();
            this.actByUserTypeCache = new ThreadLocal<ActionByUserAndTypeCache>();
            this.actByNameCache = new ThreadLocal<ActionByNameCache>();
        }

        private ActionByNameAndTypeCache createActionByNameAndTypeCache() {
            ActionByNameAndTypeCache cache = new ActionByNameAndTypeCache();

            // The new cache is bound to this thread before cleanup is queued; without a TxManager
            // no cleanup is queued, and the cache lasts until the session changes or deleteAction
            // drops it.
            this.actByNameTypeCache.set(cache);

            TxManager txman = getTxManager();

            if (null != txman) {
                getTxManager().queueFinallyWork(new Runnable() {
                    public void run() {
                        actByNameTypeCache.set(null);
                    }
                });
            }

            return cache;
        }

        private ActionByNameAndTypeCache getActionByNameAndTypeCache() {
            ActionByNameAndTypeCache cache = this.actByNameTypeCache.get();
            if (null == cache) {
                // A cache whose recorded session differs from getSession() is replaced, so entries
                // loaded under one session are not returned under another.
                cache = createActionByNameAndTypeCache();
            } else if (!cache.sess.equals(getSession())) {
                // log a bug.
                if (null != getTxManager()) {
                    // The error is logged only when a TxManager exists; without one the cache is
                    // replaced silently.
                    log.error("BUG: Cache accessed from 2 different sessions. Invalidating cache.", new Exception());
                }
                cache = createActionByNameAndTypeCache();
            }

            return cache;
        }

        public Action getActionByNameAndType(String name, SecurityResourceType type) {
            return getActionByNameAndTypeCache().get(name, type);
        }

        public void putActionByNameAndType(String name, SecurityResourceType type, Action act) {
            getActionByNameAndTypeCache().put(name, type, act);
        }

        private ActionByNameCache createActionByNameCache() {
            ActionByNameCache cache = new ActionByNameCache();

            this.actByNameCache.set(cache);

            TxManager txman = getTxManager();

            if (null != txman) {
                getTxManager().queueFinallyWork(new Runnable() {
                    public void run() {
                        actByNameCache.set(null);
                    }
                });
            }

            return cache;
        }

        private ActionByNameCache getActionByNameCache() {
            ActionByNameCache cache = this.actByNameCache.get();
            if (null == cache) {
                cache = createActionByNameCache();
            } else if (!cache.sess.equals(getSession())) {
                // Unlike the other two caches, the by-name cache is replaced on a session change
                // without logging.
                cache = createActionByNameCache();
            }

            return cache;
        }

        public Action getActionByName(String name) {
            return getActionByNameCache().get(name);
        }

        public void putActionByName(String name, Action act) {
            getActionByNameCache().put(name, act);
        }

        private ActionByUserAndTypeCache createActionByUserAndTypeCache() {
            ActionByUserAndTypeCache cache = new ActionByUserAndTypeCache();

            this.actByUserTypeCache.set(cache);

            TxManager txman = getTxManager();

            if (null != txman) {
                getTxManager().queueFinallyWork(new Runnable() {
                    public void run() {
                        actByUserTypeCache.set(null);
                    }
                });
            }

            return cache;
        }

        private ActionByUserAndTypeCache getActionByUserAndTypeCache() {
            ActionByUserAndTypeCache cache = this.actByUserTypeCache.get();
            if (null == cache) {
                cache = createActionByUserAndTypeCache();
            } else if (!cache.sess.equals(getSession())) {
                // log a bug.
                if (null != getTxManager()) {
                    log.error("BUG: Cache accessed from 2 different sessions. Invalidating cache.", new Exception());
                }
                cache = createActionByUserAndTypeCache();
            }

            return cache;
        }

        /**
         * We always return a copy so that callers are free to alter the list without affecting the cached value.
         */
        public List<Action> getActionsByUserAndType(SecurityUser user, SecurityResourceType type) {
            // A miss returns null, which lets callers tell an uncached pair apart from a cached
            // empty list.
            List<Action> rawResults = getActionByUserAndTypeCache().get(user, type);
            List<Action> results = null;

            if(null != rawResults) {
                results = new ArrayList<Action>(rawResults);
            }
            return results;
        }

        public void putActionsByUserAndType(SecurityUser user, SecurityResourceType type, List<Action> act) {
            // A copy is stored so later changes to the caller's list do not reach the cache.
            getActionByUserAndTypeCache().put(user, type, new ArrayList<Action>(act));
        }
    }

    private ActionCache actCache;

    public HibernateActionFactory() {
        this.actCache = new ActionCache();
    }

    @Override
    public Action createAction(SecurityResourceType resourceType, String name) {
        // Delegates with a null category.
        return createAction(resourceType, name, null);
    }

    @Override
    public Action createAction(SecurityResourceType resourceType, String name, String category) {
        // Arguments are checked before any session work, so a bad call saves nothing.
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        if (resourceType == null) {
            throw new NullPointerException("ResourceType is required.");
        }
        Action action = new Action(resourceType, name, category);

        Session sess = getSession();
        // save makes the new Action persistent in the current session; it is not placed in any
        // cache here.
        sess.save(action);

        return action;
    }

    @Override
    public void deleteAction(Action action) {
        Session sess = getSession();
        // This thread's caches are dropped, so no cached entry for this Action is returned after
        // the delete.
        sess.delete(action);
        // set(null) clears only the current thread's slots; caches held by other threads keep
        // their entries, and the next lookup on this thread builds a fresh cache.
        this.actCache.actByNameCache.set(null);
        this.actCache.actByNameTypeCache.set(null);
        this.actCache.actByUserTypeCache.set(null);
    }

    @Override
    public Action getActionById(String id) {
        if (id == null) {
            // A null id fails at once with the message "id" instead of reaching the session.
            throw new NullPointerException("id");
        }
        Session sess = getSession();
        // Hibernate's Session.get returns null when no row has this id.
        return (Action) sess.get(Action.class, id);
    }

    @Override
    public Action getActionByName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        // A cached null cannot be told apart from a miss, so a name with no matching Action is
        // queried on every call.
        Action result = this.actCache.getActionByName(name);

        if (null == result) {
            Criteria criteria = getSession().createCriteria(Action.class);
            criteria.add(Restrictions.eq("name", name));
            // setMaxResults(1) keeps uniqueResult from failing when several actions share the name
            // across resource types; with no order set, which of them is returned is not fixed.
            criteria.setMaxResults(1);

            result = (Action) criteria.uniqueResult();
            this.actCache.putActionByName(name, result);
        }

        return result;
    }

    @Override
    public Action getActionByNameAndResourceType(String name, SecurityResourceType type) {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        if (type == null) {
            throw new NullPointerException("Security object type is required.");
        }

        // The cache is consulted only after both null checks, because the key needs non-null
        // fields.
        Action act = this.actCache.getActionByNameAndType(name, type);

        if (null == act) {
            Criteria criteria = getSession().createCriteria(Action.class);
            criteria.add(Restrictions.eq("name", name));
            criteria.add(Restrictions.eq("resourceType", type));

            // No result limit is set here, so Hibernate's uniqueResult throws
            // NonUniqueResultException if more than one Action has this name and type.
            act = (Action) criteria.uniqueResult();

            this.actCache.putActionByNameAndType(name, type, act);
        }

        return act;
    }

    /**
     * Gets all Actions for a given Role.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<RoleAction> getAllActionsForRole(Role role) {
        Criteria criteria = getSession().createCriteria(RoleAction.class);
        // DISTINCT_ROOT_ENTITY collapses duplicate RoleAction rows that the alias join can
        // produce.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("role", role));
        criteria.createAlias("action", "action");
        criteria.addOrder(Order.asc("action.name"));
        List<RoleAction> result = criteria.list();
        // This in-memory sort decides the final order, replacing the action-name order from the
        // query.
        Collections.sort(result, new RoleActionComparator());
        return result;
    }

    /**
     * Gets all Actions that a given Group has to a given Resource.
     */
    @Override
    public List<Action> getAllActionsGroupHasToResource(Group group, SecurityResource resource) {
        // Only the resource's type is used, so every resource of the same type gets the same
        // answer; a null resource throws NullPointerException.
        SecurityResourceType resourceType = resource.getResourceType();
        return this.getAllActionsGroupHasToResourceType(group, resourceType);
    }

    /**
     * Gets all Actions that a given Group has to a given SecurityResourceType.
     */
    @Override
    public List<Action> getAllActionsGroupHasToResourceType(Group group, SecurityResourceType resourcetype) {
        List<Action> results = new ArrayList<Action>();

        // This list is consumed by removeAll in the loop below.
        List<Role> groupRoleList = SecurityConfiguration.getRoleFactory().getAllRolesForGroup(group);

        if (!groupRoleList.isEmpty()) {
            int blockSize = HIBERNATE_MAX_LIST_QUERY;
            // in case groupRoleList is larger than our blockSize,
            // go through groupRoleList in blocks
            // and grab the actions.
            while (groupRoleList.size() > 0) {
                // The block is copied because removing from the backing list would invalidate a
                // subList view.
                List<Role> groupRoles = new ArrayList<Role>(groupRoleList.subList(0, Math.min(groupRoleList.size(),
                        blockSize)));
                // removeAll drops every element equal to one in the block, including later
                // duplicates, and each pass removes at least the first element, so the loop ends;
                // with 5 roles and a block size of 2 the queries run on 2, 2, then 1 roles.
                groupRoleList.removeAll(groupRoles);

                Criteria criteria = getSession().createCriteria(RoleAction.class);

                // we only need the action property.
                criteria.setProjection(Projections.property("action"));

                // limit the roles to the ones that the group has.
                criteria.add(Restrictions.in("role", groupRoles));

                // limit the actions by resource type.
                Criteria actionAlias = criteria.createAlias("action", "a");

                actionAlias.add(Restrictions.eq("a.resourceType", resourcetype));

                List<Action> resultList = criteria.list();

                // Results are added without removing duplicates, so an action granted by two of
                // the group's roles appears twice.
                results.addAll(resultList);
            }

            // Sorted by name with NamedComparator; this result is not cached.
            Collections.sort(results, new NamedComparator());
        }

        return results;
    }

    /**
     * Gets all Actions that a given User has to a given Resource.
     */
    @Override
    public List<Action> getAllActionsUserHasToResource(SecurityUser user, SecurityResource resource) {
        SecurityResourceType resourceType = resource.getResourceType();
        return getAllActionsUserHasToResourceType(user, resourceType);
    }

    /**
     * Gets all Actions that a given User has to a given SecurityResourceType.
     */
    @Override
    public List<Action> getAllActionsUserHasToResourceType(SecurityUser user, SecurityResourceType resourcetype) {
        // On a hit this is a copy of the cached list, so the caller may change it freely.
        List<Action> results = this.actCache.getActionsByUserAndType(user, resourcetype);

        if (null == results) {
            List<Role> userRoleList = SecurityConfiguration.getRoleFactory().getAllRolesForUser(user);

            // The set removes actions that several roles grant, including ones found in different
            // blocks.
            Set<Action> uniqueActions = new HashSet<Action>();

            if (!userRoleList.isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug("User has " + userRoleList.size() + " roles.");
                }

                int blockSize = HIBERNATE_MAX_LIST_QUERY;
                // in case userRoleList is larger than our blockSize,
                // go through userRoleList in blocks and grab the actions.
                while (userRoleList.size() > 0) {
                    // Blocks are built as in getAllActionsGroupHasToResourceType: copied from
                    // subList, then removed from the source list.
                    List<Role> userRoles = new ArrayList<Role>(userRoleList.subList(0, Math.min(userRoleList.size(),
                            blockSize)));
                    userRoleList.removeAll(userRoles);

                    Criteria criteria = getSession().createCriteria(RoleAction.class);

                    // we only need the action property.
                    criteria.setProjection(Projections.property("action"));

                    // limit the roles to the ones that the user has.
                    criteria.add(Restrictions.in("role", userRoles));

                    // Removes duplicate rows within one query; duplicates across blocks are
                    // removed by uniqueActions.
                    criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

                    // limit the actions by resource type.
                    Criteria actionAlias = criteria.createAlias("action", "a");

                    actionAlias.add(Restrictions.eq("a.resourceType", resourcetype));

                    List<Action> resultList = criteria.list();

                    uniqueActions.addAll(resultList);
                }

                results = new ArrayList<Action>(uniqueActions);

                // Converting from the HashSet loses order, so the list is sorted by name before it
                // is returned or cached.
                Collections.sort(results, new NamedComparator());

                if (log.isDebugEnabled()) {
                    for (Action action : results) {
                        log.debug("User has action: " + action.getName());
                    }
                }

                // The cache keeps its own copy, so the list returned here can be altered without
                // touching the cached entry.
                this.actCache.putActionsByUserAndType(user, resourcetype, results);
            } else {
                // A user with no roles gets a new empty list that is not cached, so the role
                // lookup runs again on each call.
                results = new ArrayList<Action>();
            }
        }

        return results;
    }
}
