package com.torrotix.air.notification;

/**
 * A lock by name, shared by every server that sends mail from the same spool, so that each spooled
 * mail is sent by one of them only.
 */
public interface EmailLock {

    /**
     * @return true if the lock was free and is now held by the caller
     */
    public boolean acquireLock(String filename);

    /**
     * @return true if the lock was released
     */
    public boolean releaseLock(String filename);
}
