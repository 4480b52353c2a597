/*
 * Holds one process-wide TxManager in a static volatile field. init stores it after a non-null
 * check, and get returns it or throws IllegalStateException before any init. Because the field is
 * volatile, a value set on one thread is seen by the others.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.commons.util.Check;
import com.torrotix.persistence.hibernate.TxManager;

public class UDTxManagerLookup {
    protected static volatile TxManager tm;

    public static void init(TxManager txman) {
        tm = Check.nonNull(txman);
    }

    public static TxManager get() {
        final TxManager result = tm;
        if (result == null) {
            throw new IllegalStateException("No TX manager set");
        }
        return result;
    }

    /**
     * Throws so that no instance is ever created.
     */
    protected UDTxManagerLookup() {
        // cannot instantiate
        throw new UnsupportedOperationException();
    }
}
