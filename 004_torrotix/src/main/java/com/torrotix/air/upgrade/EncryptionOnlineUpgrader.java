package com.torrotix.air.upgrade;

/**
 * An online upgrader that rewrites stored values so that secure ones are kept encrypted.
 */
public abstract class EncryptionOnlineUpgrader extends AbstractOnlineUpgrader {

    public EncryptionOnlineUpgrader(UpgraderLockingSupport locker, String threadName, boolean logRecords) {
        super(locker, threadName, logRecords);
    }
}
