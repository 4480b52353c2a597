package com.torrotix.air.upgrade;

/**
 * Lets a cluster make sure that an online upgrader runs on one node at a time.
 */
public interface UpgraderLockingSupport {

    /**
     * Makes sure the lock exists.
     *
     * @return true if this call created it
     */
    public boolean createLock();

    /**
     * @return true if this node now holds the lock
     */
    public boolean tryAcquire();

    public void unlock();
}
