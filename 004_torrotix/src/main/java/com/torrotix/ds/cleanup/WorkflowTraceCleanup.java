/*
 * Deletes workflow trace records in batches until endDate, holding WORKFLOW_TRACE_CLEANUP_LOCK
 * through the HA lock manager. In each batch, the traces to delete are read in one transaction.
 * Their logs are then deleted and their generic process request ids collected outside any
 * transaction. The requests and trace records are deleted together in a second transaction. When
 * no traces are found, the thread sleeps CLEANUP_SLEEP_DURATION before checking again.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

public class WorkflowTraceCleanup implements Runnable {
    private static final Logger log = Logger.getLogger(WorkflowTraceCleanup.class);

    /**
     * Largest number of traces requested per batch.
     */
    public static final int batchSize = 100;
    public static final String CLEANUP_SLEEP_DURATION_PROP = "com.torrotix.workflow.cleanup.sleep.duration";
    /**
     * Read once when the class loads; the default is 120000 ms, two minutes.
     */
    public static final long CLEANUP_SLEEP_DURATION = Long.getLong(CLEANUP_SLEEP_DURATION_PROP, 120000L);

    /**
     * Checked only at the top of each batch, so a batch or a sleep started just before this time
     * can run past it. Example: a sleep begun one second earlier ends about 119 seconds late.
     */
    private final Date endDate;

    public WorkflowTraceCleanup(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public void run() {
        HALockManager lockManager = UDHALockManagerLookup.get();

        // tryLock does not wait; if the lock is held, the run only logs and returns.
        if (lockManager.tryLock(ServerConstants.WORKFLOW_TRACE_CLEANUP_LOCK)) {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("Started deleting workflow trace records, cleanup will end at " + endDate);
                }

                TxManager txman = UDTxManagerLookup.get();
                int tracesDeleted = 0;

                // If endDate has already passed, the loop never runs and the lock is released at
                // once.
                while ((new Date()).before(endDate)) {
                    // Ended without a commit, since this transaction only reads the batch.
                    txman.begin();
                    Map<UUID, WorkflowTrace> traceMap;
                    try {
                        traceMap = getWorkflowFactory().getWorkflowTracesToDelete(batchSize);
                    }
                    finally {
                        txman.end();
                    }

                    if (MapUtils.isEmpty(traceMap)) {
                        try {
                            if (log.isTraceEnabled()) {
                                log.trace("No workflow trace records found to delete, sleeping");
                            }
                            Thread.sleep(CLEANUP_SLEEP_DURATION);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                        continue;
                    }

                    List<UUID> genericRequestIds = new ArrayList<UUID>();
                    for (WorkflowTrace trace : traceMap.values()) {
                        // Logs are deleted trace by trace outside a transaction, before the
                        // database deletes below.
                        genericRequestIds.addAll(getWorkflowFactory().deleteLogsAndGetGenericProcessesForTrace(trace));
                    }

                    if (log.isTraceEnabled()) {
                        log.trace("Deleting " + genericRequestIds.size() + " generic process requests.");
                    }

                    txman.begin();
                    try {
                        getProcessRequestFactory().deleteProcessRequests(genericRequestIds);
                        // Process requests are deleted in the same transaction as their trace
                        // records, so both commit or neither does.
                        getWorkflowFactory().deleteWorkflowTraceRecords(new ArrayList<UUID>(traceMap.keySet()));
                        txman.commit();
                        tracesDeleted += traceMap.size();
                        if (log.isTraceEnabled()) {
                            log.trace(tracesDeleted + " workflow trace records deleted so far.");
                        }
                    }
                    catch (Exception e) {
                        log.error("Error deleting workflow trace records: " + traceMap.keySet(), e);
                    }
                    finally {
                        txman.end();
                    }
                }

                if (log.isTraceEnabled()) {
                    log.debug("Deleted " + tracesDeleted + " trace records.");
                }
            }
            finally {
                // Released only when tryLock succeeded, and whether the loop ends normally, by
                // interrupt or by exception.
                lockManager.unlock(ServerConstants.WORKFLOW_TRACE_CLEANUP_LOCK);
            }
        }
        else {
            log.info("Can't start workflow trace cleanup, already running");
        }
    }

    private ProcessRequestFactory getProcessRequestFactory() {
        return FactoryLookup.getProcessRequestFactory();
    }
    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
}
