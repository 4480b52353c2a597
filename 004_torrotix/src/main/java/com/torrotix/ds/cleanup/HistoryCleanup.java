/*
 * Runs one bounded pass of history cleanup, but only when it is enabled and the shared history
 * cleanup lock can be taken. It starts workflow trace cleanup on a separate thread, deletes old
 * deployment requests one per transaction, then purges ghosted objects through an ordered list of
 * cleaners. All phases share one deadline fixed in the constructor, so work still pending when it
 * passes is left for a later run. Progress of the request deletion is tracked in a
 * HistoryCleanupRecord, created before the first deletion, updated after each successful one and
 * marked finished at the end.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.cleanup.ghosted.GhostedEnvironmentCleaner;
import com.torrotix.ds.cleanup.ghosted.GhostedObjectCleaner;
import com.torrotix.ds.cleanup.ghosted.GhostedObjectCleanup;
import com.torrotix.ds.cleanup.ghosted.GhostedResourceCleaner;
import com.torrotix.ds.cleanup.ghosted.OrphanedApprovalCleaner;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.subsys.process.request.DeploymentRequestFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;

public class HistoryCleanup implements Runnable {
    private static final Logger log = Logger.getLogger(HistoryCleanup.class);
    /**
     * Name of a JVM system property; when it is true, requests on deleted environments are not
     * added to the deletion list and only the age rule applies.
     */
    private static final String disableDeletedEnvironmentCleanupProperty = 
        "com.torrotix.ds.cleanup.HistoryCleanup.disableDeletedEnvironmentCleanup";
    
    /**
     * Deadline shared by every phase of the run and passed on to the trace cleanup and the ghosted
     * object purge.
     */
    private final Date endDate;
    
    public HistoryCleanup() {
        int hoursToRun = SystemConfiguration.getInstance().getHistoryCleanupDuration();
        // The clock starts when the object is built, not when run is called: with a duration of 4
        // hours, an instance built at time T starts no new deletion after T plus 4 hours, even if
        // run begins later.
        endDate = DateUtils.addHours(new Date(), hoursToRun);
    }

    public void run() {
        // Checked on every run, so disabling cleanup in configuration takes effect without
        // rescheduling anything.
        if (!SystemConfiguration.getInstance().isHistoryCleanupEnabled()) {
            if (log.isInfoEnabled()) {
                log.info("Cleanup is disabled and will not run.");
            }
            
            return;
        }
        
        if (log.isTraceEnabled()) {
            log.trace("Started Process Cleanup, cleanup will end at " + endDate);
        }
        
        HALockManager lockManager = UDHALockManagerLookup.get();
        // tryLock does not wait; if the lock is already held, this run only logs and returns
        // instead of overlapping with the holder.
        if (lockManager.tryLock(ServerConstants.HISTORY_CLEANUP_LOCK)) {
            try {
                // The trace cleanup runs on its own thread with the same deadline and is not
                // joined, so it may still be working after the lock is released below.
                Thread workflowTraceCleanupThread = new Thread(new WorkflowTraceCleanup(endDate));
                workflowTraceCleanupThread.setName("WorkflowTraceCleanup");
                workflowTraceCleanupThread.start();

                // If loading the ids throws, the exception leaves run after the finally block
                // releases the lock, and the ghosted object purge is skipped.
                List<UUID> requestIdsToDelete = getRequestIdsToDelete();
                if (!requestIdsToDelete.isEmpty()) {
                    deleteRequests(requestIdsToDelete);
                }
                
                // Cleaners are handed over in this order, and the purge gets the same deadline,
                // which the request deletion may already have used up.
                List<GhostedObjectCleaner> ghostedObjectCleaners = 
                    new ArrayList<GhostedObjectCleaner>();
                ghostedObjectCleaners.add(new GhostedEnvironmentCleaner());
                ghostedObjectCleaners.add(new GhostedResourceCleaner());
                ghostedObjectCleaners.add(new OrphanedApprovalCleaner());
                
                new GhostedObjectCleanup().purgeGhostedObjects(endDate, ghostedObjectCleaners);
            }
            finally {
                // Released in finally so an exception from any phase cannot leave the lock held.
                lockManager.unlock(ServerConstants.HISTORY_CLEANUP_LOCK);
            }
        }
        else {
            log.info("Can't start history cleanup, already running");
        }
    }

    /**
     * Deletes the given requests in list order, each in its own transaction, until the list ends
     * or the deadline passes; a failed deletion is logged and the loop moves on to the next id.
     */
    private void deleteRequests(List<UUID> requestIdsToDelete) {
        HistoryCleanupRecord historyCleanupRecord = null;
        TxManager txman = UDTxManagerLookup.get();
        int recordsToDelete = requestIdsToDelete.size();
        if (recordsToDelete > 0) {
            historyCleanupRecord = createHistoryCleanupRecord(recordsToDelete);
            // Without a tracking record nothing is deleted, because every step updates that record
            // by its id.
            if (historyCleanupRecord == null) {
                return;
            }
            int i = 0;
            // The deadline is checked only before each deletion, so one started just before it may
            // finish after it.
            while (i < recordsToDelete && !(new Date()).after(endDate)) {
                UUID requestId = requestIdsToDelete.get(i);
                if (log.isDebugEnabled()) {
                    log.debug("Deleting deployment id: " + requestId);
                }
                txman.begin();
                // The counter advances before the attempt, so a failing id is not retried and the
                // loop always moves forward.
                i++;
                try {
                    getDeploymentRequestFactory().deleteDeploymentRequest(requestId);
                    // The record update runs in the same transaction as the deletion, so it is
                    // committed only together with a successful deletion.
                    historyCleanupRecord = getHistoryCleanupRecordFactory()
                        .updateDeploymentsDeleted(historyCleanupRecord.getId(), i);
                    txman.commit();
                    if (log.isTraceEnabled()) {
                        log.trace("Successfully deleted deployment with id " + requestId);
                    }
                }
                catch (Exception e) {
                    log.error("Error deleting deployment id: " + requestId, e);
                }
                finally {
                    // forceEnd runs whether or not commit happened, closing this transaction
                    // before the next id begins a new one.
                    txman.forceEnd();
                }
            }
            // Example: with 100 ids and the deadline passing after the 40th attempt, i stops at 40
            // and the time limit message is logged.
            if (i != recordsToDelete) {
                log.info("Time limit reached, stopping process history cleanup after deleting "
                    + i + " deployment histories out of total " + recordsToDelete 
                    + " deployment histories.");
            }
            // Runs even when the deadline stopped the loop, so a finished record marks the end of
            // a pass, not that every id was handled.
            setHistoryCleanupFinished(historyCleanupRecord);
            log.info("Deployment history cleanup finished deleting "
                + historyCleanupRecord.getDeploymentsDeleted() + " deployment records out of "
                + recordsToDelete + " deployment records.");
        }
        else {
            log.info("Deployment history cleanup finished. No eligible deployment records found for deletion.");
        }
        
    }

    /**
     * Returns null when the insert fails; the error is logged rather than thrown.
     */
    private HistoryCleanupRecord createHistoryCleanupRecord(int recordsToDelete) {
        TxManager txman = UDTxManagerLookup.get();
        HistoryCleanupRecord historyCleanupRecord = null;
        txman.begin();
        try {
            historyCleanupRecord = getHistoryCleanupRecordFactory().createHistoryCleanupRecord(
                recordsToDelete);
            txman.commit();
        }
        catch (Exception e) {
            log.error("Error creating new history cleanup record", e);
        }
        finally {
            txman.end();
        }
        
        return historyCleanupRecord;
    }

    /**
     * Failures are logged and not thrown, so the summary log in deleteRequests still runs.
     */
    private void setHistoryCleanupFinished(HistoryCleanupRecord historyCleanupRecord) {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            getHistoryCleanupRecordFactory().setCleanupFinished(historyCleanupRecord.getId());
            txman.commit();
        }
        catch (Exception e) {
            log.error("Error updating history cleanup record to finished", e);
        }
        finally {
            txman.end();
        }
    }

    /**
     * Builds the deletion list from two sources joined in a set, so a request that is both on a
     * deleted environment and older than the keep date appears once; the list follows the set's
     * iteration order, not age.
     */
    @SuppressWarnings("unchecked")
    private List<UUID> getRequestIdsToDelete() {
        List<UUID> result = new ArrayList<UUID>();
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            Set<UUID> resultSet = new HashSet<UUID>();
            
            // Boolean.getBoolean reads a JVM system property and is true only when its value is
            // "true", ignoring case.
            boolean disabledDeletedEnvironmentCleanup = Boolean
                    .getBoolean(disableDeletedEnvironmentCleanupProperty);
            if (!disabledDeletedEnvironmentCleanup) {
                resultSet.addAll(getDeploymentRequestFactory().getRequestIdsFromDeletedEnvs());
                if (log.isTraceEnabled() && resultSet.size() > 0) {
                    log.trace("Found " + resultSet.size()
                            + " deployments on deleted environments to delete.");
                }
            }

            int daysToKeep = SystemConfiguration.getInstance().getHistoryCleanupDaysToKeep();
            // Rounding goes to the nearest midnight: at 14:00 it gives the coming midnight and at
            // 09:00 the one that began the day, so with 30 days to keep the cutoff is 29 or 30
            // days before the current day.
            Date keepDate = DateUtils.round(new Date(), Calendar.DATE);
            keepDate = DateUtils.addDays(keepDate, -daysToKeep);
            resultSet.addAll(getDeploymentRequestFactory()
                    .getRequestIdsToCleanupOlderThan(keepDate));
            
            result = new ArrayList<UUID>(resultSet);
            if (log.isDebugEnabled()) {
                log.debug("Found " + result.size() + " deployments in total to delete.");
            }
            txman.commit();
        }
        finally {
            txman.end();
        }
        return result;
    }
    
    private DeploymentRequestFactory getDeploymentRequestFactory() {
        return FactoryLookup.getDeploymentRequestFactory();
    }
    
    private HistoryCleanupRecordFactory getHistoryCleanupRecordFactory() {
        return FactoryLookup.getHistoryCleanupRecordFactory();
    }
}
