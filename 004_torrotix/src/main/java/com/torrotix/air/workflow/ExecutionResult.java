package com.torrotix.air.workflow;

/**
 * How an execution context ended. UNINITIALIZED until it runs, NONE while it runs, and one of
 * the others once it is closed.
 */
public enum ExecutionResult {
    UNINITIALIZED,
    NONE,
    SUCCEEDED,
    FAULTED,
    CANCELED,
    COMPENSATED
}
