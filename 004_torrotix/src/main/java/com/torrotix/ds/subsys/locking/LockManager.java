package com.torrotix.ds.subsys.locking;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.synchronization.ProcessSyncFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Grants named locks kept in the database. Every change to lock requests first takes the LOCKNAME
 * row lock, so acquisitions and releases are serialized.
 */
public class LockManager {

    private static final Logger log = Logger.getLogger(LockManager.class);
    /**
     * Row lock name shared with the release runnables. All of them must use the same value, or
     * they stop excluding each other.
     */
    static final String LOCKNAME = "LOCK-ACQUISITION-LOCK";

    private static LockManager instance = new LockManager();

    private final LockableFactory lockFactory;
    private final LockRequestFactory requestFactory;
    private final ProcessSyncFactory syncFactory;
    private final TxManager txman;

    public static LockManager getInstance() {
        return instance;
    }

    LockManager() {
        this(getLockableFactory(), FactoryLookup.getLockRequestFactory(),
                ProcessSyncFactory.getInstance(), UDTxManagerLookup.get());
    }

    LockManager(LockableFactory lockFactory, LockRequestFactory requestFactory,
            ProcessSyncFactory syncFactory, TxManager txman) {
        this.lockFactory = lockFactory;
        this.requestFactory = requestFactory;
        this.syncFactory = syncFactory;
        this.txman = txman;
    }

    public void acquireLock(String lockName, UUID acquirer, Continuation successContinuation,
            Continuation failureContinuation) {
        // Begin transaction
        txman.forceBegin();
        try {
            // Taken before the Lockable lookup or create, so two callers cannot both create the
            // same name against the unique lock_name column, or both see the lock as free.
            syncFactory.acquireRowLock(LOCKNAME);
            if (log.isDebugEnabled()) {
                log.debug("Getting lockable for name: "+ lockName);
            }
            Lockable lockable = createOrGetLockable(lockName);
            if (log.isDebugEnabled()) {
                log.debug("Creating request for lock with name "+ lockName +" in request()...");
            }
            // The request is saved whether or not it is granted now. An ungranted request stays
            // unacquired and waits to be serviced after a release.
            LockRequest request = requestFactory.createLockRequest(acquirer, failureContinuation,
                    successContinuation, lockable);

            // Check if lock can be immediately be acquired. If it can, set the request to be acquired
            // and continue the workflow in a post-commit job.
            if (requestFactory.isLockRequestImmediatelyGrantable(request)) {
                log.debug("Lock is not yet acquired, acquiring lock and continuing workflow");
                // Marked acquired inside this transaction. The workflow resume is queued as
                // post-commit work, so it runs only after that flag is committed.
                request.setAcquired(true);
                txman.queuePostCommitWork(new ResumeWorkflowRunnable(successContinuation));
            }
            // Commit transaction and do post-commit work.
            txman.commit();
        }
        finally {
            // Ends the transaction even when an exception skips the commit.
            txman.forceEnd();
        }
    }

    /*
     * After the current transaction commits, remove the acquired lock from the
     * database for the specified acquirer (such as a job step ID), then attempt
     * to acquire the lock for the next job that is waiting for it.
     */
    public void releaseLock(String lockName, UUID acquirer) {
        txman.queuePostCommitWork(new ReleaseLockRunnable(lockName, acquirer));
    }

    /**
     * This only picks the lock names to service, without taking the row lock. The granting itself
     * is queued per name as post-commit work.
     */
    public void servicePendingLockRequests() {
        // Begin a transaction
        txman.forceBegin();
        try {
            List<Lockable> lockables = lockFactory.getAllUnlockedLockablesWithPendingLocks();
            // For each existing Lockable which is not locked, enqueue post-commit jobs
            // that will acquire any new locks.
            for (Lockable lockable : lockables) {
                String lockName = lockable.getLockName();
                if (!lockFactory.isLockableLocked(lockable)) {
                    if (log.isDebugEnabled()) {
                       log.debug(String.format("Lockable %s is not locked, checking for pending locks", lockName));
                    }
                    txman.queuePostCommitWork(new ServicePendingLockRequestRunnable(lockName));
                }
                else if (log.isDebugEnabled()){
                    log.debug(String.format("Lockable %s is locked", lockName));
                }
            }

            // Commit transaction and do post-commit work.
            txman.commit();

        }
        finally {
            txman.forceEnd();
        }
    }

    // Fetch the Lockable if it exists, or create a new one.
    public Lockable createOrGetLockable(String lockName) {
        // This is not atomic by itself. Callers hold the LOCKNAME row lock, as acquireLock does,
        // so two creates for one name cannot collide.
        Lockable result = lockFactory.getLockableForName(lockName);
        if (result == null) {
            result = lockFactory.createLockable(lockName);
            if (log.isDebugEnabled()) {
                log.debug(String.format("Created Lockable: %s", lockName));
            }
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Lockable named %s was already found", lockName));
            }
        }
        return result;
    }


    public void releaseLocksForAcquirer(UUID acquirer) {
        // Deferred like releaseLock. After commit, every request of the acquirer, whether acquired
        // or waiting, is deleted.
        txman.queuePostCommitWork(new ReleaseLockForAcquirerRunnable(acquirer));
    }


    private static LockableFactory getLockableFactory() {
         return FactoryLookup.getLockableFactory();
     }

}
