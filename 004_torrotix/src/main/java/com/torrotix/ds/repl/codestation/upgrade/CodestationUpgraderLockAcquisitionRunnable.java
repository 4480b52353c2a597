/*
 * Coordinates per-version upgrade locks, which are kept as the locked and upgraded flags on
 * VersionUpgrade rows. Acquire, release and find-next operations are each wrapped in a Callable
 * and submitted to one single-thread daemon executor, so they run one at a time on the same worker
 * thread, each in its own forced transaction. Inside that transaction the row is read with a
 * pessimistic UPGRADE lock, the flags are checked and changed, and the commit both saves the flag
 * and frees the database row lock. markUpgraded only sets the flag while locked is true, so it
 * must come after a successful acquire and before the release.
 */
package com.torrotix.ds.repl.codestation.upgrade;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

class CodestationUpgraderLockAcquisitionRunnable {

    private static final Logger log = Logger.getLogger(
            CodestationUpgraderLockAcquisitionRunnable.class);
    
    /**
     * Single worker thread: every lock operation from this instance is queued here, so no two of
     * them run at the same time.
     */
    private final ExecutorService service;

    CodestationUpgraderLockAcquisitionRunnable() {
        // Daemon threads keep this executor from holding the JVM open.
        ThreadFactory tf = new NamedThreadFactory(
                "CodestationUpgradeLocker", NamedThreadFactory.ThreadMode.DAEMON);
        this.service = Executors.newSingleThreadExecutor(tf);
    }

    /**
     * Blocks until the worker finishes. Returns true only if the row exists and was neither locked
     * nor upgraded; an exception thrown in the callable arrives as ExecutionException.
     */
    boolean acquireLock(UUID versionId) throws ExecutionException,
            InterruptedException {

        AcquireLockCallable callable = new AcquireLockCallable(versionId);
        Future<Boolean> task = service.submit(callable);
        return task.get().booleanValue();
    }

    /**
     * Unlike acquireLock, interruption does not cut the wait short. Each InterruptedException is
     * remembered and get() is retried until the task is done. The thread's interrupt flag is then
     * set again, so callers can still see it.
     */
    void releaseLock(UUID versionId) throws ExecutionException {
        boolean interrupted = false;
        ReleaseLockCallable callable = new ReleaseLockCallable(versionId);
        Future<Void> task = service.submit(callable);
        while (!task.isDone()) {
            try {
                task.get();
            }
            catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns the id of one version that this call locked. Returns null when no unlocked,
     * unupgraded row was found, or when the candidate was taken before it could be locked.
     */
    UUID acquireUpgradableVersion() throws ExecutionException,
            InterruptedException {
        AcquireUnupgradedVersionLockCallable callable =
                new AcquireUnupgradedVersionLockCallable();
        Future<UUID> task = service.submit(callable);
        return task.get();
    }

    /**
     * Runs on the calling thread, not the executor, so it uses the caller's current session and
     * needs a transaction already open there. The change is saved only when that caller commits.
     * If the row is not locked, the flag is left alone and an error is logged instead of thrown.
     */
    void markUpgraded(UUID id) {
        VersionUpgrade upgrade = getUpgrade(id);
        if (upgrade.isLocked()) {
            upgrade.setUpgraded(true);
        }
        else {
            Exception e = new Exception(
                    "Can't upgrade version that is not currently locked!");
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Callable for acquireLock: in a fresh transaction, it locks the row and sets locked to true
     * only from the free state.
     */
    private class AcquireLockCallable implements Callable<Boolean> {
        private final UUID id;

        AcquireLockCallable(UUID id) {
            this.id = id;
        }

        @Override
        public Boolean call() throws Exception {
            boolean result = false;
            final TxManager txman = UDTxManagerLookup.get();
            // forceBegin/forceEnd bracket the work, so the row lock taken by getUpgrade is held
            // only for this call; the commit releases it.
            txman.forceBegin();
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Acquire Lock - Acquire ROW LOCK for " + this.id);
                }
                VersionUpgrade upgrade = getUpgrade(this.id);
                // A null row means there is no upgrade record for this id, so it is reported as
                // not acquired rather than failing.
                if ((upgrade != null) && !upgrade.isLocked() && !upgrade.isUpgraded()) {
                    upgrade.setLocked(true);
                    result = true;
                    if (log.isDebugEnabled()) {
                        log.debug("Acquire Lock - set locked true for " + this.id);
                    }
                }
                else {
                    log.debug("Lock currently held");
                }
                txman.commit();
                if (log.isDebugEnabled()) {
                    log.debug("Acquire Lock - ROW LOCK Released for " + this.id);
                }
            }
            finally {
                txman.forceEnd();
            }
            return result;
        }
    }

    private class AcquireUnupgradedVersionLockCallable implements Callable<UUID> {

        AcquireUnupgradedVersionLockCallable() {
        }

        @Override
        public UUID call() throws Exception {
            UUID result = null;
            final TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Acquire Unupgraded version start ");
                }
                // Picks a candidate with a plain query and no row lock yet; setMaxResults(1) means
                // at most one row comes back.
                Criteria crit = txman.getSession().createCriteria(VersionUpgrade.class);
                crit.add(Restrictions.eq("locked", Boolean.FALSE
                        /* not locked */));
                crit.add(Restrictions.eq(
                        "upgraded", Boolean.FALSE
                        /* not upgraded */));
                crit.setMaxResults(1);
                @SuppressWarnings("unchecked")
                List<VersionUpgrade> versions = crit.list();
                if (versions.size() == 1) {
                    VersionUpgrade version = versions.get(0);
                    if (log.isDebugEnabled()) {
                        log.debug("Acquire Unupgraded Lock - Acquire ROW LOCK for "
                                + version.getId());
                    }
                    // Re-reads the candidate with a row lock and checks the flags again, because
                    // another transaction may have locked or upgraded it between the query and
                    // this read. In that case null is returned rather than trying another row.
                    VersionUpgrade upgrade = getUpgrade(version.getId());
                    if (!upgrade.isLocked() && !upgrade.isUpgraded()) {
                        upgrade.setLocked(true);
                        result = version.getId();
                        if (log.isDebugEnabled()) {
                            log.debug("Acquire Unupgraded Lock - set locked true for "
                                    + upgrade.getId());
                        }
                    }
                    else {
                        log.debug("Lock currently held");
                    }
                }
                txman.commit();
                if (log.isDebugEnabled()) {
                    log.debug("Acquired Unupgraded Lock - Finish ");
                    if (result != null) {
                        log.debug("Acquired Unupgraded Lock - ROW LOCK Released for " + result);
                    }
                }
            }
            finally {
                txman.forceEnd();
            }
            return result;
        }
    }

    /**
     * Loads the row with LockOptions.UPGRADE, a pessimistic write lock (SELECT ... FOR UPDATE on
     * most databases), which makes other lockers of the same row wait until the current
     * transaction ends. Returns null if no row has this id. It uses the session from the TxManager
     * that UDTxManagerLookup gives on this thread, so a transaction must already be begun.
     */
    private VersionUpgrade getUpgrade(UUID id) {

        TxManager txman = UDTxManagerLookup.get();
        Session session = txman.getSession();

        return (VersionUpgrade) session.get(VersionUpgrade.class, id,
                LockOptions.UPGRADE);
    }

    private class ReleaseLockCallable implements Callable<Void> {
        private final UUID id;

        ReleaseLockCallable(UUID verId) {
            this.id = verId;
        }

        @Override
        public Void call() throws Exception {
            final TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Releasing Lock - Acquire ROW LOCK for " + this.id);
                }
                VersionUpgrade upgrade = getUpgrade(this.id);
                // Releasing a lock that is not held only logs an error; the transaction is still
                // committed, with nothing changed.
                if (upgrade.isLocked()) {
                    upgrade.setLocked(false);
                    if (log.isDebugEnabled()) {
                        log.debug("Releasing Lock - set locked false for " + this.id);
                    }
                }
                else {
                    Exception e = new Exception(
                            "Tried to release a lock that is not currently held!");
                    log.error(e.getMessage(), e);
                }
                txman.commit();
                if (log.isDebugEnabled()) {
                    log.debug("Releasing Lock - ROW LOCK Released for " + this.id);
                }
            }
            finally {
                txman.forceEnd();
            }
            return null;
        }
    }
}
