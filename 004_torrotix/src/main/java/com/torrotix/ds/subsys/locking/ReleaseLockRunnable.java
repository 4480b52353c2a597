/*
 * Post-commit job that, in its own transaction, releases one acquirer's hold on one named lock
 * while holding the row lock LockManager.LOCKNAME. Only requests already marked acquired are
 * deleted. A request that is still waiting for the same name and acquirer stays in the queue.
 * After the commit, pending requests for that name are serviced so the next waiter can take the
 * lock.
 */
package com.torrotix.ds.subsys.locking;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.synchronization.ProcessSyncFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;

class ReleaseLockRunnable
    implements Runnable {

     private static final Logger log = Logger.getLogger(LockManager.class);

    private final String lockName;
    private final UUID acquirer;
    private final LockRequestFactory requestFactory;
    private final ProcessSyncFactory syncFactory;
    private final TxManager txman;

    ReleaseLockRunnable(String lockName, UUID acquirer) {
        this(lockName, acquirer, FactoryLookup.getLockRequestFactory(),
            ProcessSyncFactory.getInstance(), UDTxManagerLookup.get());
    }

    ReleaseLockRunnable(String lockName, UUID acquirer, LockRequestFactory requestFactory,
            ProcessSyncFactory syncFactory, TxManager txman) {

        this.lockName = lockName;
        this.acquirer = acquirer;
        this.requestFactory = requestFactory;
        this.syncFactory = syncFactory;
        this.txman = txman;
    }

    @Override
    public void run() {
        // Begin Transaction
        txman.forceBegin();
        try {
            syncFactory.acquireRowLock(LockManager.LOCKNAME);
            
            for (LockRequest request : requestFactory.getLockRequestsForLockNameAndAcquirer(lockName, acquirer)) {
                if(log.isDebugEnabled()){
                    // Logged for every matching request, including waiting ones that will not be
                    // removed.
                    log.debug(String.format("Found lock %s for acquirer %s", lockName, acquirer));
                }
                if (request.isAcquired()) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Removing lock %s with acquirer %s", lockName, acquirer));
                    }
                    // Deleting the acquired row is what makes the Lockable count as unlocked in
                    // later lock checks.
                    requestFactory.deleteLockRequest(request);
                }
            }

            // Queue servicing of lock requests post commit.
            txman.queuePostCommitWork(new ServicePendingLockRequestRunnable(lockName));

            // Resolve transaction and do post-resolve callbacks
            txman.commit();
        }
        finally {
            // Closes the transaction even when a deletion or the commit fails.
            txman.forceEnd();
        }
    }

}
