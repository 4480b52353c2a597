/*
 * Wraps each application metric query from the monitor factory in its own transaction, so a JMX
 * attribute read can hit the database on demand. All three methods follow the same begin, query,
 * commit pattern, with end running in the finally block.
 */
package com.torrotix.ds.monitor.application;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

/**
 * This Data collector queries for all the application Monitor data and returns it to the ApplicationMonitor.
 * 
 */
public class ApplicationMonitorDataCollector {
    
    private final ApplicationMonitorFactory applicationFactory = FactoryLookup.getApplicationMonitorFactory();


    public long getPreviousDeploymentDurationForApplication(UUID appId) {
        // If the factory call throws, commit is skipped but end still runs before the exception
        // reaches the JMX caller.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // The factory returns 0 when the application has fewer than two successful requests.
            long result = applicationFactory.getPreviousDeploymentDurationForApplication(appId);
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }

    public long getLatestDeploymentDurationForApplication(UUID appId) {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = applicationFactory.getLatestDeploymentDurationForApplication(appId);
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }

    public long getAverageDeploymentDurationForApplication(UUID appId) {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long result = applicationFactory.getAverageDeploymentDurationForApplication(appId);
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }
}
