/*
 * Builds Hibernate queries and entity lookups on the session of the current transaction manager,
 * and narrows what secured entity types return to what the current user may access. For classes
 * implementing UDSecured, the generate methods add an IN subquery on resourceId. That subquery is
 * built by the security resource factory from the user's read action, and also the write action in
 * the read-write variants. Lookups of a single entity by id or name load the row first and then
 * call assertRead on a secured result. The user, session and security settings are read from
 * static lookups on each call.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.ds.persistence.SecurityResourceFactory;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.persistence.hibernate.SessionLookup;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.ResourceFactory;
import com.torrotix.security.persistence.hibernate.HibernateResourceFactory;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

public abstract class DatabaseFactory extends SecurityResourceFactory implements SessionLookup {

    /**
     * Returns null when no filter applies: the class has no read action, there is no current user,
     * or the user holds all permissions. The configured resource factory must be a
     * HibernateResourceFactory, otherwise the cast throws ClassCastException.
     */
    private static DetachedCriteria getSecuritySubcriteria(Class<? extends UDSecured> clazz) {
        ResourceFactory resourceFactory = SecurityConfiguration.getResourceFactory();
        HibernateResourceFactory hibernateFactory = (HibernateResourceFactory) resourceFactory;
        Action readAction = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(clazz);
        SecurityUser user = UserLookup.getUser();
        DetachedCriteria subcriteria = null;
        if (readAction != null && user != null
                && !SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
            SecurityResourceType resourceType = readAction.getResourceType();
            subcriteria = hibernateFactory.getCriteriaForResourcesUserHasActionTo(user, readAction, resourceType);
        }
        return subcriteria;
    }

    /**
     * Applies the same filter as the DetachedCriteria overload below. When the helper returns
     * null, the query is left unrestricted.
     */
    protected static void attachSecurityCriteria(Criteria result, Class<? extends UDSecured> clazz) {
        DetachedCriteria subcriteria = getSecuritySubcriteria(clazz);
        if (subcriteria != null) {
            // The mapped class must have a resourceId property. Rows are kept only if their
            // resourceId is among the ids the subquery selects for this user and action.
            result.add(Subqueries.propertyIn("resourceId", subcriteria));
        }
    }

    protected static void attachSecurityCriteria(DetachedCriteria result, Class<? extends UDSecured> clazz) {
        DetachedCriteria subcriteria = getSecuritySubcriteria(clazz);
        if (subcriteria != null) {
            result.add(Subqueries.propertyIn("resourceId", subcriteria));
        }
    }

    /**
     * The read and write subqueries are added as two separate restrictions, so they combine with
     * AND and a row must be in both sets. If either action is missing, there is no user, or the
     * user holds all permissions, nothing is added. Both subqueries are scoped by the read
     * action's resource type.
     */
    protected static void attachReadWriteSecurityCriteria(Criteria result, Class<? extends UDSecured> clazz) {
        ResourceFactory resourceFactory = SecurityConfiguration.getResourceFactory();
        HibernateResourceFactory hibernateFactory = (HibernateResourceFactory) resourceFactory;
        Action readAction = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(clazz);
        Action writeAction = SecuritySchemaHelper.getInstance().getWriteActionForSecuredClass(clazz);
        SecurityUser user = UserLookup.getUser();
        if (readAction != null && writeAction != null && user != null
                && !SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {

            DetachedCriteria readSubCriteria = hibernateFactory.getCriteriaForResourcesUserHasActionTo(user,
                    readAction, readAction.getResourceType());
            DetachedCriteria writeSubCriteria = hibernateFactory.getCriteriaForResourcesUserHasActionTo(user,
                    writeAction, readAction.getResourceType());

            result.add(Subqueries.propertyIn("resourceId", readSubCriteria));
            result.add(Subqueries.propertyIn("resourceId", writeSubCriteria));

        }
    }

    /**
     * Callers get the session bound to whatever UDTxManagerLookup returns at call time, so queries
     * built here belong to that transaction.
     */
    @Override
    public Session getSession() {
        return UDTxManagerLookup.get().getSession();
    }

    /**
     * A null or empty alias yields an unaliased criteria. Classes that do not implement UDSecured
     * are returned without any filter.
     */
    public Criteria generateCriteria(Class<?> clazz, String alias) {
        Criteria result = generateCriteriaWithAlias(clazz, alias);
        if (UDSecured.class.isAssignableFrom(clazz)) {
            @SuppressWarnings("unchecked")
            Class<UDSecured> securedClass = (Class<UDSecured>) clazz;
            attachSecurityCriteria(result, securedClass);
        }
        return result;
    }

    /**
     * Unlike the Criteria variants, the alias is passed straight to DetachedCriteria.forClass, so
     * an empty string is not turned into "no alias" here.
     */
    public DetachedCriteria generateDetachedCriteria(Class<?> clazz, String alias) {
        DetachedCriteria result = DetachedCriteria.forClass(clazz, alias);
        if (UDSecured.class.isAssignableFrom(clazz)) {
            @SuppressWarnings("unchecked")
            Class<UDSecured> securedClass = (Class<UDSecured>) clazz;
            attachSecurityCriteria(result, securedClass);
        }
        return result;
    }

    public Criteria generateReadWriteCriteria(Class<?> clazz, String alias) {
        Criteria result = generateCriteriaWithAlias(clazz, alias);
        if (UDSecured.class.isAssignableFrom(clazz)) {
            @SuppressWarnings("unchecked")
            Class<UDSecured> securedClass = (Class<UDSecured>) clazz;
            attachReadWriteSecurityCriteria(result, securedClass);
        }
        return result;
    }

    /**
     * Convenience overload with no alias.
     */
    public Criteria generateCriteriaIfNotAdmin(Class<?> clazz) {
        return generateCriteriaIfNotAdmin(clazz, null);
    }

    /**
     * Admins get a plain, unfiltered criteria, and the alias goes directly to createCriteria.
     * Non-admins go through generateCriteria, which can still skip the filter for users holding
     * all permissions.
     */
    public Criteria generateCriteriaIfNotAdmin(Class<?> clazz, String alias) {
        boolean isAdmin = UserLookup.isAdmin(UserLookup.getUser());
        if (isAdmin) {
            return getSession().createCriteria(clazz, alias);
        } else {
            return generateCriteria(clazz, alias);
        }
    }

    public Criteria generateCriteria(Class<?> clazz) {
        return generateCriteria(clazz, null);
    }

    public DetachedCriteria generateDetachedCriteria(Class<?> clazz) {
        return generateDetachedCriteria(clazz, null);
    }

    public Criteria generateReadWriteCriteria(Class<?> clazz) {
        return generateReadWriteCriteria(clazz, null);
    }

    /**
     * Session.get returns null for a missing id, which is turned into IllegalArgumentException.
     * For example, typeName "component" and id 7 give "No component exists with ID 7.". No
     * permission check is done here.
     */
    protected AbstractEntity<UUID> getEntityForIdWithoutSecurity(Class persistentClass, Object id, String typeName) {
        AbstractEntity<UUID> result = null;
        result = (AbstractEntity<UUID>) getSession().get(persistentClass, (Serializable) id);
        if (result == null) {
            throw new IllegalArgumentException("No " + typeName + " exists with ID " + id + ".");
        }
        return result;
    }

    /**
     * A missing id fails with IllegalArgumentException before any permission check. A found
     * secured entity must then pass assertRead.
     */
    protected AbstractEntity<UUID> getEntityForId(Class persistentClass, Object id, String typeName) {
        AbstractEntity<UUID> result = getEntityForIdWithoutSecurity(persistentClass, id, typeName);
        // Only UDSecured instances get a read check on this path.
        checkReadSecurityIfNeeded(result);
        return result;
    }

    /**
     * LockOptions.UPGRADE loads the row with the dialect's for-update clause, so it is locked
     * within the current transaction. The missing-id and read checks match getEntityForId.
     */
    protected AbstractEntity<UUID> getEntityForIdWithLock(Class persistentClass, Object id, String typeName) {
        AbstractEntity<UUID> result = null;
        result = (AbstractEntity<UUID>) getSession().get(persistentClass, (Serializable) id, LockOptions.UPGRADE);
        if (result == null) {
            throw new IllegalArgumentException("No " + typeName + " exists with ID " + id + ".");
        }
        checkReadSecurityIfNeeded(result);
        return result;
    }

    // includes ghosted entities
    protected AbstractEntity getEntityForName(Class persistentClass, String name) {
        // No ghostedDate restriction, so ghosted rows can be returned.
        return getEntityForName(persistentClass, name, true);
    }

    /**
     * Only rows with ghostedDate equal to 0 match.
     */
    protected AbstractEntity getUnghostedEntityForName(Class persistentClass, String name) {
        return getEntityForName(persistentClass, name, false);
    }

    /**
     * Does no permission check. setMaxResults(1) keeps uniqueResult from throwing when several
     * rows share the name.
     */
    protected boolean entityExistsWithName(Class persistentClass, String name) {
        Criteria criteria = getSession().createCriteria(persistentClass);
        criteria.add(Restrictions.eq("name", name));
        criteria.setMaxResults(1);
        return (criteria.uniqueResult() != null);
    }

    /**
     * Same single-row existence test as entityExistsWithName, matched on endpointId instead.
     */
    protected boolean entityExistsWithEndpointId(Class persistentClass, String endpointId) {
        Criteria criteria = getSession().createCriteria(persistentClass);
        criteria.add(Restrictions.eq("endpointId", endpointId));
        criteria.setMaxResults(1);
        return (criteria.uniqueResult() != null);
    }

    /**
     * Returns every row of the class with no security filter and no row limit.
     */
    protected List getAllEntities(Class persistentClass) {
        Criteria criteria = getSession().createCriteria(persistentClass);
        return criteria.list();
    }

    /**
     * Pads the list with nulls up to batchSize; for example, size 3 and batchSize 5 add two nulls.
     * Nothing is added if the list is already that long or longer, and the list must accept add.
     */
    protected void fillOutListWithNulls(List<?> list, int batchSize) {
        int nullsToAdd = batchSize - list.size();
        for (int i = 0; i < nullsToAdd; i++) {
            list.add(null);
        }
    }

    /**
     * Returns null when nothing matches, and null passes the read check. If several rows share the
     * name, whichever row the database returns first is used.
     */
    private AbstractEntity getEntityForName(Class persistentClass, String name, boolean includeGhosted) {
        AbstractEntity result = null;
        Criteria criteria = getSession().createCriteria(persistentClass);
        criteria.add(Restrictions.eq("name", name));
        if (!includeGhosted) {
            // A ghostedDate of 0 marks rows that are not ghosted.
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }
        criteria.setMaxResults(1);
        result = (AbstractEntity) criteria.uniqueResult();
        checkReadSecurityIfNeeded(result);
        return result;
    }

    private Criteria generateCriteriaWithAlias(Class<?> clazz, String alias) {
        Criteria result;
        // An empty alias is treated the same as null.
        if (alias != null && !alias.isEmpty()) {
            result = getSession().createCriteria(clazz, alias);
        } else {
            result = getSession().createCriteria(clazz);
        }
        return result;
    }

    // a null entity is not checked
    private void checkReadSecurityIfNeeded(AbstractEntity<?> result) {
        // Null results and entities that do not implement UDSecured skip the check.
        if (result instanceof UDSecured) { // go through all this work only when necessary to check
            UDSecured securedEntity = (UDSecured) result;
            securedEntity.assertRead();
        }
    }

}
