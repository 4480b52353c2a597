package com.torrotix.air.upgrade;

/**
 * For a single server: there is no lock to create and the upgrader may always run.
 */
public class ZeroLockUpgradeLockingSupport implements UpgraderLockingSupport {

    public boolean createLock() {
        return false;
    }

    public boolean tryAcquire() {
        return true;
    }

    public void unlock() {
    }
}
