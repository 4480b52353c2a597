/*
 * Post-commit job that, in its own transaction, removes every lock request held or awaited by one
 * acquirer, across all lock names. It first takes the same row lock, LockManager.LOCKNAME, that
 * lock acquisition takes. After the deletions commit, it asks the lock manager to service pending
 * requests, so waiters on any Lockable freed here can be granted.
 */
package com.torrotix.ds.subsys.locking;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.synchronization.ProcessSyncFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;

class ReleaseLockForAcquirerRunnable
    implements Runnable {

    /**
     * Logs under the LockManager category, so its output appears with the lock manager's messages.
     */
    private static final Logger log = Logger.getLogger(LockManager.class);

    private final UUID acquirerId;
    private final LockRequestFactory requestFactory;
    private final ProcessSyncFactory syncFactory;
    private final LockManager lockManager;
    private final TxManager txman;

    ReleaseLockForAcquirerRunnable(UUID acquirerId) {
        this(acquirerId, FactoryLookup.getLockRequestFactory(),
            ProcessSyncFactory.getInstance(), LockManager.getInstance(), UDTxManagerLookup.get());
    }

    ReleaseLockForAcquirerRunnable(UUID acquirerId, LockRequestFactory requestFactory,
            ProcessSyncFactory syncFactory, LockManager lockManager, TxManager txman) {

        this.acquirerId = acquirerId;
        this.requestFactory = requestFactory;
        this.syncFactory = syncFactory;
        this.lockManager = lockManager;
        this.txman = txman;
    }

    /*
     * Deletes all locks for a particular acquirer.
     */
    @Override
    public void run() {
        // Begin a new transaction
        txman.forceBegin();
        try {
            syncFactory.acquireRowLock(LockManager.LOCKNAME);

            for (LockRequest request : requestFactory.getLockRequestsForAcquirer(acquirerId)) {
                if (log.isDebugEnabled()){
                    log.debug(String.format("Deleting lock requests for acquirer %s with lockName %s",
                        acquirerId, request.getLockable().getLockName()));
                }
                // Waiting requests are deleted along with acquired ones, so the acquirer also
                // leaves every queue it was in.
                requestFactory.deleteLockRequest(request);
            }
            // After all locks have been deleted, check to see which lockables are now unlocked
            txman.queuePostCommitWork(new Runnable() {
                @Override
                public void run() {
                    lockManager.servicePendingLockRequests();
                }
            });
            // Commit transaction
            txman.commit();
        }
        finally {
            // Runs even when a query or the commit throws, so the transaction begun above is
            // always closed.
            txman.forceEnd();
        }

    }
}
