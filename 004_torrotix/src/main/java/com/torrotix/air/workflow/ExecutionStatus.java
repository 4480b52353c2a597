package com.torrotix.air.workflow;

/**
 * Where an execution context is in its life: created, running, winding down after a fault or a
 * cancel, or closed. A context closes exactly once; its ExecutionResult then tells how it ended.
 */
public enum ExecutionStatus {
    UNINITIALIZED,
    /** created and not yet run */
    INITIALIZED,
    /** running, or waiting on a continuation or on its children */
    EXECUTING,
    /** being cancelled; closing now ends it as CANCELED */
    CANCELING,
    /** done; the result is final */
    CLOSED,
    /** a fault was raised; closing now ends it as FAULTED */
    FAULTING,
    /** undoing completed work after a fault; closing now ends it as COMPENSATED */
    COMPENSATING
}
