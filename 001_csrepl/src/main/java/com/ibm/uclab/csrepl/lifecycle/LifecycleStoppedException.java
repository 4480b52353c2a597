package com.ibm.uclab.csrepl.lifecycle;

/**
 * An operation was asked of a component that is not running.
 */
public class LifecycleStoppedException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    public LifecycleStoppedException(String message) {
        super(message);
    }
}
