/*
 * Runs each component size query from the monitor factory inside its own transaction, so JMX
 * attribute reads can hit the database on demand. Each method begins a transaction, calls the
 * factory, commits and returns, with end in the finally block.
 */
package com.torrotix.ds.monitor.component;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

/**
 * This Data collector queries for all the Component Monitor data and returns it to the ComponentMonitor.
 * 
 */
public class ComponentMonitorDataCollector {
    
    private final ComponentMonitorFactory componentFactory = FactoryLookup.getComponentMonitorFactory();
    
    public long getPreviousArtifactSizePerComponent(UUID compId) {
        TxManager txman = UDTxManagerLookup.get();
        // When the factory throws, commit is skipped, but end still runs and the exception
        // propagates to the caller.
        txman.begin();
        try {
            long result = componentFactory.getPreviousVersionSizeForComponent(compId);
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }
    
    
    public long getAverageArtifactSizePerComponent(UUID compId) {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // The factory averages sizeOnDisk across all versions of the component and returns 0
            // when none exist.
            long result = componentFactory.getAverageVersionSizeForComponent(compId);
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }
    
    public long getLatestArtifactSizePerComponent(UUID compId) {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = componentFactory.getLatestVersionSizeForComponent(compId);
            txman.commit();
            return result;            
        }
        finally {
            txman.end();
        }
    }

}
