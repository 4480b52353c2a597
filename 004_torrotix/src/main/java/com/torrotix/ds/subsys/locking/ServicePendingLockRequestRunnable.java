/*
 * Services one pending lock request for a named lock inside its own transaction. Under a shared
 * row lock it fetches an unacquired request for the lock. If that request's lockable is free, it
 * marks the request acquired and queues its success continuation as post-commit work.
 */
package com.torrotix.ds.subsys.locking;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.synchronization.ProcessSyncFactory;
import com.torrotix.persistence.hibernate.TxManager;

import org.apache.log4j.Logger;

class ServicePendingLockRequestRunnable implements Runnable {


    private static final Logger log = Logger.getLogger(LockManager.class);
    private final String lockName;
    private final LockRequestFactory requestFactory;
    private final LockableFactory lockFactory;
    private final ProcessSyncFactory syncFactory;
    private final TxManager txman;


    /**
     * Pulls every collaborator from the global lookups; the second constructor takes them directly
     * instead.
     */
    ServicePendingLockRequestRunnable(
            String lockName) {
        this(lockName, FactoryLookup.getLockRequestFactory(),
            FactoryLookup.getLockableFactory(), ProcessSyncFactory.getInstance(),
            UDTxManagerLookup.get());
    }


    ServicePendingLockRequestRunnable(
            String lockName,
            LockRequestFactory requestFactory,
            LockableFactory lockFactory,
            ProcessSyncFactory syncFactory,
            TxManager txman) {
        this.lockName = lockName;
        this.requestFactory = requestFactory;
        this.lockFactory = lockFactory;
        this.syncFactory = syncFactory;
        this.txman = txman;
    }


    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        txman.forceBegin();
        try {
            // Taken before the request is read, so the check below and the acquired flag are both
            // set while that row lock is held.
            syncFactory.acquireRowLock(LockManager.LOCKNAME);
            LockRequest request =
                requestFactory.getUnacquiredLockRequestForLockName(lockName);
            if (request != null) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("pending lock request found for %s", lockName));
                }
                // If the lockable is still locked, the request stays unacquired and the
                // transaction commits with no change.
                if (!lockFactory.isLockableLocked(request.getLockable())) {
                    request.setAcquired(true);
                    txman.queuePostCommitWork(new ResumeWorkflowRunnable(request.getSuccessContinuation()));
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("No pending lock request found for %s", lockName));
                }
            }
            txman.commit();
        }
        finally {
            // Runs even when an exception skips the commit above.
            txman.forceEnd();
        }
    }

}
