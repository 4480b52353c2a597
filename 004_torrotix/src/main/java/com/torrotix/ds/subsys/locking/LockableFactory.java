package com.torrotix.ds.subsys.locking;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

public class LockableFactory
    extends DatabaseFactory {

    @Deprecated
    public static LockableFactory getInstance() {
        return FactoryLookup.getLockableFactory();
    }

    public Lockable createLockable(String lockName) {
        // Every lockable created here has one permit.
        Lockable result = new Lockable(lockName, 1);
        getSession().save(result);
        return result;
    }

    /**
     * Return a list of all Lockables not already locked that have lock requests waiting
     * @return the Lockables, empty if none found
     */
    public List<Lockable> getAllUnlockedLockablesWithPendingLocks() {
        // Create a subquery to obtain all Lockables that have LockRequests where acquired = true
        DetachedCriteria allLockedLockables = DetachedCriteria.forClass(LockRequest.class);
        allLockedLockables.add(Restrictions.eq("acquired", true));
        // The subquery yields each lockable that has at least one acquired request.
        allLockedLockables.setProjection(Projections.distinct(Projections.property("lockable")));

        // Execute a criteria-based query to get all Lockables with a lock request that are not
        // already acquired.
        Criteria criteria = getSession().createCriteria(LockRequest.class);
        // Any request whose lockable is outside the subquery is necessarily unacquired, so this
        // finds lockables that have waiting requests and no holder.
        criteria.add(Subqueries.propertyNotIn("lockable", allLockedLockables));
        // Distinct, so a lockable with several waiting requests is returned once.
        criteria.setProjection(Projections.distinct(Projections.property("lockable")));
        return criteria.list();
    }

    /**
     * Returns an existing Lockable with the supplied name, or null if none exists.
     */
    public Lockable getLockableForName(String name) {
        Criteria criteria = getSession().createCriteria(Lockable.class);
        criteria.add(Restrictions.eq("lockName", name));
        // Depends on lock_name being unique. Returns null when no lockable has this name.
        return (Lockable) criteria.uniqueResult();
    }


    /**
     * Returns true if Lockable with lockName is locked, false if otherwise
     */
    public boolean isLockableLocked(String lockName) {
        Criteria criteria = getSession().createCriteria(LockRequest.class);
        criteria.add(Restrictions.eq("acquired", true));
        criteria.createCriteria("lockable").add(Restrictions.eq("lockName", lockName));
        criteria.setMaxResults(1);
        // Limits the query to one row so uniqueResult does not throw when several acquired
        // requests exist.
        return criteria.uniqueResult() != null;
    }

    public boolean isLockableLocked(Lockable lockable) {
        return isLockableLocked(lockable.getLockName());
    }

}
