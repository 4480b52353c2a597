/*
 * Locks per file name through ProcessSync rows; releasing deletes the row instead of clearing its
 * flag, so the next acquire recreates it.
 */
package com.torrotix.ds.subsys.synchronization;

import com.torrotix.air.notification.EmailLock;

public class UDEmailLocking implements EmailLock {

    @Override
    public boolean acquireLock(String filename) {
        return ProcessSyncFactory.getInstance().acquireLock(filename);
    }

    @Override
    public boolean releaseLock(String filename) {
        return ProcessSyncFactory.getInstance().deleteSynchronize(filename);
    }

}
