/*
 * A Hibernate interceptor that keeps the transactions that have begun but not yet completed. It
 * adds each one on the begin callback and removes it on the completion callback, so callers can
 * inspect which transactions are still open.
 */
package com.torrotix.ds.persistence.database;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.EmptyInterceptor;
import org.hibernate.Transaction;

/**
 * Tracks open transactions
 */
public class TransactionLifecycleInterceptor extends EmptyInterceptor {
    private static final long serialVersionUID = 4119809935585215081L;
    
    private static Logger logger = Logger.getLogger(TransactionLifecycleInterceptor.class);
    
    /**
     * A plain HashSet with no synchronization, keyed by Transaction equality.
     */
    private Set<org.hibernate.Transaction> openTransactions = new HashSet<>();

    @Override
    public void afterTransactionCompletion(Transaction tx) {
        openTransactions.remove(tx);
    }

    @Override
    public void afterTransactionBegin(Transaction tx) {
        openTransactions.add(tx);
    }
    
    public Set<org.hibernate.Transaction> getOpenTransactions() {
        // Returns the live set, so later callbacks change what the caller holds.
        return openTransactions;
    }

}
