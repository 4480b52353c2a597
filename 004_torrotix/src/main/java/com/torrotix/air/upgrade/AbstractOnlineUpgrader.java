package com.torrotix.air.upgrade;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Runs {@link #upgradeRecords(int)} in batches of {@link #getBatchSize()} on its own thread until
 * a batch finds nothing left and sets {@link #done}. In a cluster only the node holding the
 * upgrade lock works; the others try again every {@link #LOCK_RETRY_MILLIS} and stop once the
 * holder has finished, which they see as an empty batch.
 */
public abstract class AbstractOnlineUpgrader implements OnlineUpgrader {

    private static final Logger log = Logger.getLogger(AbstractOnlineUpgrader.class);

    static final long LOCK_RETRY_MILLIS = 30 * 1000L;
    private static final int DEFAULT_BATCH_SIZE = 100;

    /**
     * Set by a batch that finds no record left.
     */
    protected final AtomicBoolean done = new AtomicBoolean(false);

    private final UpgraderLockingSupport locker;
    private final String threadName;
    private final boolean logRecords;
    private volatile Thread thread;

    /**
     * @param logRecords whether to log how many records are left before each batch
     */
    public AbstractOnlineUpgrader(UpgraderLockingSupport locker, String threadName, boolean logRecords) {
        this.locker = locker;
        this.threadName = threadName;
        this.logRecords = logRecords;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            public void run() {
                runUpgrade();
            }
        }, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
    }

    public boolean isDone() {
        return done.get();
    }

    /**
     * @return how many records one call of {@link #upgradeRecords(int)} handles
     */
    protected Integer getBatchSize() {
        return DEFAULT_BATCH_SIZE;
    }

    void runUpgrade() {
        try {
            locker.createLock();
            while (!done.get()) {
                if (locker.tryAcquire()) {
                    try {
                        while (!done.get() && !Thread.currentThread().isInterrupted()) {
                            if (logRecords) {
                                log.info(threadName + ": " + getRecordsLeftToUpgrade() + " records left to upgrade");
                            }
                            upgradeRecords(getBatchSize());
                        }
                    }
                    finally {
                        locker.unlock();
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                }
                else {
                    Thread.sleep(LOCK_RETRY_MILLIS);
                }
            }
            log.info(threadName + ": upgrade complete");
        }
        catch (InterruptedException e) {
            log.info(threadName + ": stopped before the upgrade was complete");
        }
        catch (RuntimeException e) {
            log.error(threadName + ": upgrade failed", e);
        }
    }
}
