package com.torrotix.air.halock;

import java.util.UUID;

/**
 * Named locks shared by all servers of a cluster through the database, so that a job meant to run
 * on one server at a time runs on one only. A lock is known by a fixed id that every server uses.
 * A lock held by a server that stops, or stops renewing its hold, becomes free again.
 */
public interface HALockManager {

    /**
     * Makes sure the lock exists.
     *
     * @return true if this call created it, false if it was there already
     */
    public boolean createLock(UUID lockId);

    /**
     * Takes the lock if nobody holds it, this server included.
     *
     * @return true if this call took the lock; false if it is held, or does not exist
     */
    public boolean tryLock(UUID lockId);

    /**
     * Takes the lock if nobody holds it; a lock this server already holds stays held.
     *
     * @return true if this server holds the lock after the call
     */
    public boolean tryLockIfNotOwner(UUID lockId);

    /**
     * Releases the lock if this server holds it.
     */
    public void unlock(UUID lockId);

    /**
     * Releases every lock this server holds and stops renewing them; later calls do nothing.
     */
    public void stop();
}
