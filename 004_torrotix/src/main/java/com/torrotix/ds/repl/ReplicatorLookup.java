/*
 * Holds one process-wide Replicator reference; get returns null until set is called, and both
 * methods are synchronized.
 */
package com.torrotix.ds.repl;

public final class ReplicatorLookup {

    private static Replicator instance;

    public static synchronized Replicator get() {
        return instance;
    }

    public static synchronized void set(Replicator replicator) {
        instance = replicator;
    }

    private ReplicatorLookup() {
        throw new UnsupportedOperationException();
    }
}
