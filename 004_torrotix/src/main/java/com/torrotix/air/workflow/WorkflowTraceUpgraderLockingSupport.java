package com.torrotix.air.workflow;

/**
 * Lets a cluster make sure that a job over all workflow traces runs on one node only.
 */
public interface WorkflowTraceUpgraderLockingSupport {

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
