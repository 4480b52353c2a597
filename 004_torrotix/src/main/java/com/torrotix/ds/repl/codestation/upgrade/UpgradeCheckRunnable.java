package com.torrotix.ds.repl.codestation.upgrade;

import com.torrotix.commons.util.CollectionUtil;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * <code>UpgradeCheckRunnable</code> checks the upgrade status of all Versions
 * that are currently being waited on. It throttles itself by coming only once
 * every 60 seconds to check for unlocked versions - specifying a value by
 * {@link System#setProperty(String, String)} using {@link UpgradeCheckRunnable}
 * .getName() + ".THROTTLE_TIME" allows for that value to be changed. The value 
 * is used as the sleep time between checks in milliseconds.
 */
class UpgradeCheckRunnable implements Runnable {

    private static final Logger log = Logger.getLogger(
            UpgradeCheckRunnable.class);
    /**
     * The default is 1*60*1000 = 60000 ms. The value is read once, when the class loads.
     */
    private static final long THROTTLE_TIME = Long.getLong(
            UpgradeCheckRunnable.class.getName() + ".THROTTLE_TIME", 1*60*1000);
    
    private final ConcurrentHashMap<UUID,CountDownLatch> id2latch;

    /**
     * Guarded by this object's monitor. While false, latches handed out are already open.
     */
    private boolean running;
    private TxManager txman;
    
    UpgradeCheckRunnable() {
        this.id2latch = CollectionUtil.createMapWithConcurrency(1);
    }

    @Override
    public void run() {
        synchronized(this) {
            this.running = true;
        }
        // The loop ends only on an interrupt during sleep. An interrupt that arrives during the
        // check leaves the status set, so the next sleep throws at once.
        while(true) {
            // Stored in a field so getUpgrade uses this pass's session.
            this.txman = UDTxManagerLookup.get();
            try {
                this.txman.forceBegin();
                // ConcurrentHashMap iteration tolerates removals here and concurrent putIfAbsent
                // calls.
                for(Map.Entry<UUID,CountDownLatch> e: this.id2latch.entrySet()) {
                    UUID id = e.getKey();
                    CountDownLatch latch = e.getValue();
                    
                    VersionUpgrade upgrade = getUpgrade(id);
                    // Waiters are released once the lock flag is clear, whether or not the version
                    // was upgraded. This read takes no row lock.
                    if (!upgrade.isLocked()) {
                        latch.countDown();
                        // Removes the entry only if it still maps to this latch.
                        this.id2latch.remove(id, latch);
                    }
                }
            }
            catch(Throwable t) {
                log.error("Exception checking upgrade status!", t);
            }
            finally {
                this.txman.forceEnd();
            }
            try {
                Thread.sleep(THROTTLE_TIME);
            }
            catch (InterruptedException e) {
                break;
            }
        }
        shutdown();
    }

    /**
     * Opens every outstanding latch so no waiter blocks forever.
     */
    synchronized void shutdown() {
        this.running = false;
        for(CountDownLatch latch: this.id2latch.values()) {
            latch.countDown();
        }
    }

    /**
     * All callers waiting on the same id share one latch. Synchronizing with shutdown keeps a
     * latch from being registered after shutdown opened the others.
     */
    synchronized CountDownLatch getWaitForUpgradeCountDownLatch(UUID id) {
        CountDownLatch latch = new CountDownLatch(1);
        
        CountDownLatch result;
        if (this.running) {
            result = this.id2latch.putIfAbsent(id, latch);
            if (result == null) {
                result = latch;
            }
        }
        else {
            result = latch;
            result.countDown();
        }

        return result;
    }

    private VersionUpgrade getUpgrade(UUID id) {
        Session session = txman.getSession();
        return (VersionUpgrade) session.get(VersionUpgrade.class, id);
    }
}
