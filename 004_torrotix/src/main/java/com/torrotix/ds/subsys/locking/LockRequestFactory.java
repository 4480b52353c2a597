package com.torrotix.ds.subsys.locking;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;

import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class LockRequestFactory
    extends DatabaseFactory {

    public static LockRequestFactory getInstance() {
        return FactoryLookup.getLockRequestFactory();
    }

    public LockRequest createLockRequest(UUID acquirer, Continuation failureContinuation, Continuation successContinuation, Lockable lockable) {
        LockRequest result = new LockRequest(acquirer, failureContinuation, successContinuation, lockable);
        getSession().save(result);
        return result;
    }

    public void deleteLockRequest(LockRequest lock) {
        getSession().delete(lock);
    }

    /**
     * Returns the LockRequest with the supplied id, or null if none exists.
     */
    public LockRequest getLockRequestForId(UUID id) {
        return (LockRequest) getSession().get(LockRequest.class, id);
    }

    /**
     * Returns all locks that have been acquired in the system
     */
    public List<LockRequest> getLockRequestsWithLocks() {
        Criteria criteria = getSession().createCriteria(LockRequest.class);
        criteria.add(Restrictions.eq("acquired", Boolean.TRUE));
        return criteria.list();
    }

    public List<LockRequest> getLockRequestsForAcquirer(UUID acquirer) {
        Criteria criteria = getSession().createCriteria(LockRequest.class);
        criteria.add(Restrictions.eq("acquirer", acquirer));
        return criteria.list();
    }

    public List<LockRequest> getLockRequestsForLockName(String lockName) {
        Criteria criteria = getSession().createCriteria(LockRequest.class);
        // Joins through the lockable association so callers can filter by name instead of by
        // Lockable id.
        criteria.createCriteria("lockable").add(Restrictions.eq("lockName", lockName));
        return criteria.list();
    }

    // Find the oldest lock request that has not yet successfully acquired the lock
    public LockRequest getUnacquiredLockRequestForLockName(String lockName) {
        Criteria criteria = getSession().createCriteria(LockRequest.class);
        criteria.add(Restrictions.eq("acquired", false));
        criteria.createCriteria("lockable").add(Restrictions.eq("lockName", lockName));
        // setMaxResults(1) keeps uniqueResult from throwing when several requests wait. The result
        // is null when none are waiting.
        criteria.addOrder(Order.asc("dateCreated"));
        criteria.setMaxResults(1);
        return (LockRequest) criteria.uniqueResult();
    }

    public List<LockRequest> getLockRequestsForLockNameAndAcquirer(String lockName, UUID acquirer) {
        Criteria criteria = getSession().createCriteria(LockRequest.class);
        criteria.add(Restrictions.eq("acquirer", acquirer));
        criteria.createCriteria("lockable").add(Restrictions.eq("lockName", lockName));
        return criteria.list();
    }

    /**
     * Any other request blocks, so an earlier waiting request blocks a new one even when nobody
     * holds the lock. maxPermits is not read, so each lockable acts as a single permit.
     */
    public boolean isLockRequestImmediatelyGrantable(LockRequest request) {
        // A lock request is immediately grantable if there aren't any other lock requests
        // with the same lockable, whether acquired or still waiting.
        //
        // The request itself is excluded from the search criteria.
        Criteria criteria = getSession().createCriteria(LockRequest.class);
        criteria.createCriteria("lockable")
            .add(Restrictions.idEq(request.getLockable().getId()));
        // The request was already saved in this session before this check. Without excluding it by
        // id, the query would always find it and nothing would ever be granted immediately.
        criteria.add(
                Restrictions.not(Restrictions.idEq(request.getId()))
                );
        // Limits the query to one row so uniqueResult does not throw when several other requests
        // exist.
        criteria.setMaxResults(1);

        return criteria.uniqueResult() == null;
    }
}
