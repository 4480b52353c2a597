package com.torrotix.ds;

import com.torrotix.air.workflow.WorkflowTraceUpgraderLockingSupport;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;

import java.util.UUID;

/**
 * HA cluster support to ensure that the WorkflowTraceUpgrader runs on exactly one node in the 
 * cluster.
 */
public class UDWorkflowTraceUpgraderHALocking implements WorkflowTraceUpgraderLockingSupport {

    /**
     * Every node must use this same fixed id so that they all contend for one lock. Changing it on
     * only some nodes lets the upgrader run on more than one node.
     */
    private static final UUID WORKFLOW_TRACE_UPGRADER_LOCK_ID =
        UUID.fromString("d4bc5913-9c7b-496e-8696-769a79b065dd");

    /** {@inheritDoc} */
    public boolean createLock() {
        // All three methods fail if UDHALockManagerLookup has no manager registered yet.
        return UDHALockManagerLookup.get().createLock(WORKFLOW_TRACE_UPGRADER_LOCK_ID);
    }

    /** {@inheritDoc} */
    public boolean tryAcquire() {
        return UDHALockManagerLookup.get().tryLockIfNotOwner(WORKFLOW_TRACE_UPGRADER_LOCK_ID);
    }

    /** {@inheritDoc} */
    public void unlock() {
        UDHALockManagerLookup.get().unlock(WORKFLOW_TRACE_UPGRADER_LOCK_ID);
    }

}
