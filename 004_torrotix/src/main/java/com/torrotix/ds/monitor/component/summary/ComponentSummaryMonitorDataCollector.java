/*
 * Wraps each count query from the shared factory in its own transaction from UDTxManagerLookup, so
 * a JMX read needs no transaction from its caller. Every method keeps the same order: begin,
 * query, commit, then end. The end call sits in finally, so it runs even when the query or the
 * commit throws.
 */
package com.torrotix.ds.monitor.component.summary;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

public class ComponentSummaryMonitorDataCollector {

    /**
     * Fetched once at construction and reused by every count method.
     */
    private final ComponentSummaryMonitorFactory componentSummaryFactory = FactoryLookup.getComponentSummaryMonitorFactory();
    
    public long getTotalComponentCount() {
        // The transaction manager is looked up on each call rather than kept in a field.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = componentSummaryFactory.getTotalComponentCount();
            // Commit comes before the return; if the query throws, commit is skipped and only end
            // runs.
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
        
    }

    public long getImportFailedComponentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = componentSummaryFactory.getImportFailedComponentCount();
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
        
    }

    public long getNoVersionComponentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = componentSummaryFactory.getNoVersionComponentCount();
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
        
    }

    public long getImportingComponentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = componentSummaryFactory.getImportingComponentCount();
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
        
    }

    public long getOKComponentCount() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = componentSummaryFactory.getOKComponentCount();
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
        
    }
    
 }
