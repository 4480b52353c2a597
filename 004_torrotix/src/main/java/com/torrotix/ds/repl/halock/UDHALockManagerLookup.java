package com.torrotix.ds.repl.halock;

import com.torrotix.air.halock.HALockManager;

/**
 * Holds the server's HA lock manager, set once the manager has started.
 */
public final class UDHALockManagerLookup {

    private static volatile HALockManager instance;

    public static void init(HALockManager manager) {
        instance = manager;
    }

    /**
     * @return the manager, or null before init
     */
    public static HALockManager get() {
        return instance;
    }

    private UDHALockManagerLookup() {
        throw new UnsupportedOperationException();
    }
}
