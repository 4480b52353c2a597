/*
 * Reads and writes HistoryCleanupRecord rows through the session from DatabaseFactory. None of
 * these methods begins or commits a transaction, so callers such as HistoryCleanup wrap each call
 * in one. Updates load the record by id, change one field and save it again.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.ds.persistence.database.DatabaseFactory;

import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.criterion.Order;

public class HistoryCleanupRecordFactory extends DatabaseFactory {

    private static final Logger log = Logger.getLogger(HistoryCleanupRecordFactory.class);
    
    /**
     * Returns null instead of throwing when getEntityForId rejects the id with
     * IllegalArgumentException.
     */
    public HistoryCleanupRecord getHistoryCleanupRecord(UUID recordId) {
        HistoryCleanupRecord historyCleanupRecord;
        try {
            historyCleanupRecord = (HistoryCleanupRecord) getEntityForId(HistoryCleanupRecord.class,
                recordId, "historyCleanupRecord");
        }
        catch (IllegalArgumentException e) {
            if (log.isDebugEnabled()) {
                log.error("Could not find history cleanup record " + recordId.toString(), e);
            }
            historyCleanupRecord = null;
        }
        return historyCleanupRecord;
    }

    public HistoryCleanupRecord getLatestHistoryCleanupRecord() {

        // Sorts by start time, newest first, and keeps one row, so it returns the most recently
        // started record, or null when the table is empty.
        return (HistoryCleanupRecord) getSession().createCriteria(
            HistoryCleanupRecord.class).addOrder(Order.desc("dateCleanupStarted")).setMaxResults(1).uniqueResult();

    }

    public HistoryCleanupRecord createHistoryCleanupRecord(int totalDeploymentsForCleanup) {
        HistoryCleanupRecord historyCleanupRecord = new HistoryCleanupRecord(totalDeploymentsForCleanup);
        getSession().save(historyCleanupRecord);
        return historyCleanupRecord;
    }

    /**
     * Writes exactly the count the caller supplies and computes nothing; the returned object is
     * what the caller keeps for its next update.
     */
    public HistoryCleanupRecord updateDeploymentsDeleted(UUID recordId, int deploymentsDeleted) {
        HistoryCleanupRecord historyCleanupRecord = getHistoryCleanupRecord(recordId);
        historyCleanupRecord.setDeploymentsDeleted(deploymentsDeleted);
        getSession().save(historyCleanupRecord);
        
        return historyCleanupRecord;
    }

    public void setCleanupFinished(UUID recordId) {
        HistoryCleanupRecord historyCleanupRecord = getHistoryCleanupRecord(recordId);
        // The finish time comes from the current clock here, not from the caller.
        historyCleanupRecord.setCleanupFinished(System.currentTimeMillis());
        getSession().save(historyCleanupRecord);
    }
    
    /**
     * Does nothing when no record has that id.
     */
    public void deleteHistoryCleanupRecord(UUID recordId) {
        HistoryCleanupRecord historyCleanupRecord = getHistoryCleanupRecord(recordId);
        if (historyCleanupRecord != null) {
            deleteHistoryCleanupRecord(historyCleanupRecord);
        }
    }

    public void deleteHistoryCleanupRecord(HistoryCleanupRecord historyCleanupRecord) {
        getSession().delete(historyCleanupRecord);
    }

}
