/*
 * Adapts a TxManager to SessionLookup by asking the manager for its session on every call; nothing
 * is cached.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.persistence.hibernate.SessionLookup;
import com.torrotix.persistence.hibernate.TxManager;

import org.hibernate.Session;

public class UDSessionLookup implements SessionLookup {
    private final TxManager txman;

    public UDSessionLookup(TxManager txman) {
        this.txman = txman;
    }

    @Override
    public Session getSession() {
        return txman.getSession();
    }
}
