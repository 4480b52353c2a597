/*
 * Provides sixteen database-backed mutual-exclusion locks, chosen by the top four bits of a UUID
 * or of a 16-bit page number, so many ids or pages share one lock. For each request the calling
 * thread hands a Lock task to a cached daemon worker pool. The worker opens a transaction, reads
 * the PtrStoreLock row with an UPGRADE option and keeps that transaction open until release.
 * Caller and worker meet on a two-party CyclicBarrier: once after acquisition, and twice on
 * release. A ThreadLocal records the lock each caller holds, so locks cannot nest and must be
 * released by the thread that took them.
 */
package com.torrotix.ds.repl.codestation;

import com.ibm.uclab.csrepl.lifecycle.Lifecycle;
import com.ibm.uclab.csrepl.lifecycle.LifecycleEventListener;
import com.ibm.uclab.csrepl.ptrstore.PtrStoreLockManager2;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.hibernate.LockOptions;

/**
 * A 4-bit lock manager for the pointer store.  Uses the high-order (60-63)
 * bits of an ID or the high-order (12-15) bits of a page number to identify
 * the lock.  In either case, multiple pages/IDs may map to the same lock.
 */
public class PtrStoreLockManagerUCD implements PtrStoreLockManager2
{
    private final static Logger log = 
            Logger.getLogger(PtrStoreLockManagerUCD.class);
    
    /**
     * Sixteen locks (1 << 4) over 65536 pages (1 << 16), so each lock covers 4096 consecutive
     * pages.
     */
    static final int LOCK_BITS = 4;
    static final int PAGE_BITS = 16;
    static final int PAGE_COUNT = (1 << PAGE_BITS);
    public static final int LOCK_COUNT = (1 << LOCK_BITS);
    
    private final Lifecycle lifecycle;
    /**
     * Set only after acquisition succeeds and removed before release, so it reflects what the
     * calling thread holds.
     */
    private final ThreadLocal<Lock> currentLock;
    private final ExecutorService executor;
    private final TxManager txman;
    
    /**
     * One instance per lock request; it is run once on a pool thread and then discarded.
     */
    static class Lock implements Runnable {
        private final TxManager txman;  
        private final Thread locker;
        private final int index;
        private final int page;
        private final UUID id;
        private final CyclicBarrier barrier;
        /**
         * Written by the worker before its first barrier await, so the caller sees it after that
         * await returns.
         */
        boolean didLock;  // published to the locking thread via the barrier
        
        /**
         * page is -1 and id is null when the lock was not requested by that key; unlockByIndex
         * relies on these sentinels.
         */
        Lock(TxManager txman, Thread locker, int index, int page, UUID id) {
            this.txman = txman;
            this.locker = locker;
            this.index = index;
            this.page = page;
            this.id = id;
            this.barrier = new CyclicBarrier(2);
        }
        
        void lock() {
            try {
                if (log.isDebugEnabled())
                    log.debug("Acquiring lock " + index);
                
                // Pairs with the worker's first await, reached either after the row lock is held
                // or from its outer finally after a failure, with didLock still false.
                barrier.await();
                
                if (!didLock)
                    throw new LockFailedException("Failed to acquire lock " + index);
                
                if (log.isDebugEnabled())
                    log.debug("Acquired lock " + index);
            } 
            catch (InterruptedException e) {
                if (log.isDebugEnabled())
                    log.debug("Interrupted", e);
                // Restores the interrupt flag before failing; the broken barrier makes the
                // worker's later awaits fail, so its finally blocks end the transaction.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Cannot lock: interrupted while acquiring lock " + index, e);
            } 
            catch (BrokenBarrierException e) {
                throw new RuntimeException("Cannot lock: worker thread interrupted", e);
            }
        }
        
        void unlock() {
            try {
                if (log.isDebugEnabled())
                    log.debug("Releasing lock " + index);
                
                // The first await tells the worker to release; the second returns only after the
                // worker has run forceEnd. This keeps unlock from returning while the row lock is
                // still held.
                barrier.await();
                barrier.await();
                
                if (log.isDebugEnabled())
                    log.debug("Released lock " + index);
            } 
            catch (InterruptedException e) {
                // An interrupt here is logged and not rethrown; the barrier breaks, so the worker
                // stops waiting and ends its transaction through its finally blocks.
                if (log.isDebugEnabled())
                    log.debug("Interrupted", e);
            } 
            catch (BrokenBarrierException e) {
                throw new RuntimeException("Cannot unlock: worker thread interrupted", e);
            }
        }
        
        @Override
        public void run() {
            // The thread is renamed only when debug logging is on, and the original name is
            // restored in the outer finally.
            boolean debug = log.isDebugEnabled();
            Thread thread = null;
            String name = null;
            if (debug) {
                thread = Thread.currentThread();
                name = thread.getName();
            }
            
            try {
                try {
                    txman.forceBegin();
                    try {
                        if (thread != null && name != null)
                            thread.setName(name + ": locking " + index);
                        if (debug)
                            log.debug(String.format("Acquiring lock %d on behalf of thread %s", 
                                index, locker.getName()));
                        
                        // UPGRADE lock mode - block until the lock is available
                        txman.getSession().get(
                            PtrStoreLock.class, index, LockOptions.UPGRADE);
                        
                        didLock = true;
                        
                        if (debug)
                            log.debug(String.format("Acquired lock %d on behalf of thread %s", 
                                index, locker.getName()));
                        if (thread != null && name != null)
                            thread.setName(name + ": locked " + index);
                        // First await releases the waiting lock(); second await blocks until
                        // unlock() asks for release.
                        barrier.await();
                        if (debug)
                            log.debug(String.format("Waiting for release request of lock %d by thread %s", 
                                index, locker.getName()));
                        barrier.await();
                        if (debug)
                            log.debug(String.format("Releasing lock %d on behalf of thread %s", 
                                index, locker.getName()));
                    }
                    finally {
                        txman.forceEnd();
                    }
                }
                finally {
                    // Runs on success and on failure. On failure it is the await that wakes lock()
                    // with didLock false; on success it confirms the release to unlock()'s second
                    // await.
                    barrier.await();
                }
            }
            catch (InterruptedException e) {
                log.warn("Interrupted; released lock " + index);
                if (debug)
                    log.debug("Stack trace", e);
            }
            catch (BrokenBarrierException e) {
                log.warn(locker.getName() + " interrupted; released lock " + index);
                if (debug)
                    log.debug("Stack trace", e);
            }
            catch (Throwable t) {
                log.error("Unexpected error: " + t.getMessage(), t);
            }
            finally {
                if (thread != null && name != null)
                    thread.setName(name);
            }
            
            if (didLock && debug)
                log.debug(String.format("Released lock %d on behalf of thread %s", 
                    index, locker.getName()));
        }
    }
    
    public PtrStoreLockManagerUCD(TxManager txman) {
        this.txman = txman;
        // The lifecycle calls start0 and stop0, so start() and stop() go through it.
        this.lifecycle = new Lifecycle(this, new LifecycleEventListener() {
            @Override
            public void onStart() {
                start0();
            }

            @Override
            public void onStop() {
                stop0();
            }
        });
        this.currentLock = new ThreadLocal<Lock>();
        
        // Daemon worker threads, so an open lock transaction does not keep the JVM running.
        this.executor = Executors.newCachedThreadPool(
            new NamedThreadFactory("codestation-lock-worker", NamedThreadFactory.ThreadMode.DAEMON));
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + System.identityHashCode(this);
    }
    
    public void lockById(UUID id) {
        lockByIndex(getLockIndexById(id), -1, id);
    }
    
    public void unlockById(UUID id) {
        unlockByIndex(getLockIndexById(id), -1, id);
    }
    
    public void lockByPage(int page) {
        lockByIndex(getLockIndexByPage(page), page, null);
    }
    
    public void unlockByPage(int page) {
        unlockByIndex(getLockIndexByPage(page), page, null);
    }
    
    public int getLockIndexById(UUID id) {
        long msb = id.getMostSignificantBits();
        // The top four bits of the UUID's high word give 0..15; for example, high word 0xA000...
        // gives 10.
        return (int) (msb >>> (Long.SIZE - LOCK_BITS));
    }
    
    public int getLockIndexByPage(int page) {
        // Only 0..65535 are valid pages.
        if (page < 0 || page >= PAGE_COUNT)
            throw new IllegalArgumentException();
        
        // Page >>> 12, so page 16383 (0x3FFF) gives lock 3 and page 65535 gives 15.
        return page >>> (PAGE_BITS - LOCK_BITS);
    }
    
    /**
     * Skips the page and id checks on unlock, because it passes the -1 and null sentinels.
     */
    public void lockByLockIndex(int lockIndex) {
        lockByIndex(lockIndex, -1, null);
    }
    
    public void unlockByLockIndex(int lockIndex) {
        unlockByIndex(lockIndex, -1, null);
    }
    
    public void start() {
        lifecycle.start();
    }
    
    public void stop() {
        lifecycle.stop();
    }

    private void lockByIndex(int index, int page, UUID id) {
        if (index < 0 || index >= LOCK_COUNT)
            throw new IllegalArgumentException();
        
        // Any held lock rejects a new one, even the same index, since the row lock belongs to
        // another worker's transaction.
        Lock lock = currentLock.get();
        if (lock != null)
            throw new IllegalStateException(
                String.format("Cannot nest locks: index=%d, lockedIndex=%d", 
                    index, lock.index));
        
        lock = new Lock(txman, Thread.currentThread(), index, page, id);
        executor.execute(lock);
        // Blocks until the worker holds the row lock; if lock() throws, currentLock stays unset
        // and the thread holds nothing.
        lock.lock();
        currentLock.set(lock);
    }
    
    private void unlockByIndex(int index, int page, UUID id) {
        if (index < 0 || index >= LOCK_COUNT)
            throw new IllegalArgumentException();
        
        Lock lock = currentLock.get();
        if (lock == null)
            throw new IllegalStateException(
                "Not locked: index=" + index);
        
        // A page or id is checked only when the unlock call supplies one; the index must always
        // match.
        if (page != -1 && lock.page != page)
            throw new IllegalStateException(
                String.format("Not holding expected lock: expectedPage=%d, actualPage=%d", 
                    page, lock.page));
            
        if (id != null && !id.equals(lock.id))
            throw new IllegalStateException(
                String.format("Not holding expected lock: expectedId=%s, actualId=%s", 
                    id, lock.id));
        
        if (lock.index != index)
            throw new IllegalStateException(
                String.format("Not holding expected lock: expectedIndex=%d, actualIndex=%d", 
                    index, lock.index));
        
        // Cleared before release, so the thread counts as unlocked even if unlock() then throws.
        currentLock.remove();
        lock.unlock();
    }
    
    private void start0() {
        if (log.isDebugEnabled())
            log.debug(this + ": started");
    }

    private void stop0() {
        // Interrupts the workers, so any lock still held fails its barrier wait and its
        // transaction is ended.
        executor.shutdownNow();
        
        if (log.isDebugEnabled())
            log.debug(this + ": stopped");
    }
}
