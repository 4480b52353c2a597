/*
 * Prunes finished source config execution records for each component and deletes the agent log
 * files tied to the dialogue ids of the removed records. run trims each component to
 * RECORDS_TO_SAVE finished records, taking cancelled records first, then failed ones, then records
 * from the front of the finished list. doFullCleanup bulk-deletes every finished record unless a
 * system property says to skip. The component list is read in its own transaction, and each
 * component is then handled in a separate forced transaction.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class SourceConfigExecutionRecordCleanup implements Runnable {
    private static final Logger log = Logger.getLogger(SourceConfigExecutionRecordCleanup.class);

    /**
     * System property name; Boolean.valueOf makes only a case-insensitive "true" skip the full
     * cleanup, and any other value or no value lets it run.
     */
    private static final String SKIP_FULL_CLEANUP = "com.torrotix.ds.cleanup.sourceConfig.fullCleanupSkip";

    /**
     * Number of finished records per component that run leaves in place.
     */
    private static final int RECORDS_TO_SAVE = 100;

    private final ComponentFactory componentFactory;

    public SourceConfigExecutionRecordCleanup() {
        componentFactory = FactoryLookup.getComponentFactory();
    }

    /**
     * Maintains the {@link SourceConfigExecutionRecord}s for each of the Components.  Only finished
     * records are considered for removal.
     * For the finished records: first removes "cancelled" records, next "failed" records,
     * and then any remaining records, until only {@link #RECORDS_TO_SAVE} records are left.
     */
    @Override
    public void run() {
        log.info("Starting cleanup of version import records...");

        TxManager txman = UDTxManagerLookup.get();
        // Read in a separate, already finished transaction, so a failure on one component does not
        // undo deletions already committed for earlier ones.
        List<Component> allComponents = getAllComponents();

        for (Component component : allComponents) {
            // Filled inside the transaction but used only after it ends; if commit throws, the
            // exception leaves the loop before any log file is deleted.
            List<String> logReferenceIds = new ArrayList<String>();

            txman.forceBegin();
            try {
                List<SourceConfigExecutionRecord> records =
                        getSourceConfigExecutionRecordFactory().getAllFinishedRecordsForComponent(component);

                List<SourceConfigExecutionRecord> unwantedRecords = new ArrayList<SourceConfigExecutionRecord>();
                // Surplus over the limit. It is zero or negative when a component has 100 or fewer
                // finished records; both loops below then break at once and the final step is
                // skipped. Example: 130 finished records gives 30 to remove.
                int recordsToRemove = records.size() - RECORDS_TO_SAVE;

                // Remove cancelled records first.
                List<SourceConfigExecutionRecord> cancelledRecords =
                        getSourceConfigExecutionRecordFactory().getAllCancelledRecordsForComponent(component);
                // Cancelled records are taken in the factory's order until the surplus is used up.
                // Each is also removed from records so the final subList cannot pick it a second
                // time.
                for (SourceConfigExecutionRecord record : cancelledRecords) {
                    if (recordsToRemove <= 0) {
                        break;
                    }

                    records.remove(record);
                    unwantedRecords.add(record);
                    recordsToRemove--;
                }
                // Then remove failed records.
                List<SourceConfigExecutionRecord> failedRecords =
                        getSourceConfigExecutionRecordFactory().getAllFailedRecordsForComponent(component);
                for (SourceConfigExecutionRecord record : failedRecords) {
                    if (recordsToRemove <= 0) {
                        break;
                    }

                    records.remove(record);
                    unwantedRecords.add(record);
                    recordsToRemove--;
                }

                // The remaining surplus is taken from the start of what is left, keeping its last
                // 100. Example: 130 finished, 10 cancelled and 5 failed leave 115 records, and
                // subList(0, 15) takes 15 more.
                if (recordsToRemove > 0) {
                    unwantedRecords.addAll(records.subList(0, records.size() - RECORDS_TO_SAVE));
                }

                // Records are deleted one at a time; only those with a dialogue id contribute a
                // log reference.
                for (SourceConfigExecutionRecord record : unwantedRecords) {
                    String logReferenceId = deleteSourceConfigExecutionRecord(record);
                    if (logReferenceId != null) {
                        logReferenceIds.add(logReferenceId);
                    }
                }

                txman.commit();
            }
            finally {
                txman.forceEnd();
            }

            deleteLogFiles(logReferenceIds);
        }
    }

    /**
     * Removes all finished {@link SourceConfigExecutionRecord}s of every component, unless
     * skipped by the {@link #SKIP_FULL_CLEANUP} system property.
     */
    public void doFullCleanup() {
        log.info("Running a full version import history cleanup.");
        boolean skipRunCleanup = Boolean.valueOf(System.getProperty(SKIP_FULL_CLEANUP, "false"));
        if (skipRunCleanup) {
            log.info("Full version import history cleanup has been skipped.");
            return;
        }

        TxManager txman = UDTxManagerLookup.get();

        List<Component> allComponents = getAllComponents();

        for (Component component : allComponents) {
            // A set, so a dialogue id shared by several records leads to one log deletion.
            Set<String> logReferenceIds = new HashSet<String>();
            txman.forceBegin();
            try {
                List<SourceConfigExecutionRecord> records =
                        getSourceConfigExecutionRecordFactory().getAllFinishedRecordsForComponent(component);

                // Delete the records.
                logReferenceIds.addAll(deleteSourceConfigExecutionRecords(records));

                // Unlike run, log files are deleted here before the commit, inside the component's
                // transaction.
                deleteLogFiles(logReferenceIds);

                txman.commit();
            }
            finally {
                txman.forceEnd();
            }
        }

    }

    /**
     * Gets all components from within their own transaction.
     */
    private List<Component> getAllComponents() {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        List<Component> allComponents;
        try {
            // The list is kept in a local variable so it can be returned after the transaction has
            // been ended in the finally block.
            allComponents = componentFactory.getAllComponents();
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
        return allComponents;
    }

    /**
     * Deletes one record through the factory and returns its dialogue id as a string, or null when
     * it has none; run collects the non-null results for log deletion.
     */
    private String deleteSourceConfigExecutionRecord(SourceConfigExecutionRecord record) {
        String logReferenceId = null;
        if (log.isDebugEnabled()) {
            log.debug("Found to delete record: " + record.getId());
            log.debug("Record has dialogue? " + (record.getDialogueId() != null));
        }

        if (record.getDialogueId() != null) {
            logReferenceId = record.getDialogueId().toString();
        }

        getSourceConfigExecutionRecordFactory().deleteRecord(record);

        return logReferenceId;
    }

    /**
     * Gathers distinct record ids and dialogue-id strings, then deletes all records with a single
     * bulkDeleteRecords call. An empty collection still makes that call, with an empty list.
     */
    private Set<String> deleteSourceConfigExecutionRecords(Collection<SourceConfigExecutionRecord> records) {
        Set<String> logReferenceIds = new HashSet<String>();
        Set<UUID> recordIds = new HashSet<UUID>();
        for (SourceConfigExecutionRecord record : records) {
            recordIds.add(record.getId());
            String logReferenceId = record.getDialogueId() != null ? record.getDialogueId().toString() : null;
            if (logReferenceId != null) {
                logReferenceIds.add(logReferenceId);
            }
        }

        getSourceConfigExecutionRecordFactory().bulkDeleteRecords(new ArrayList<UUID>(recordIds));

        return logReferenceIds;
    }

    /**
     * An IOException for one reference is logged and the loop goes on to the rest. Other
     * exceptions propagate and stop the remaining deletions.
     */
    private void deleteLogFiles(Collection<String> logReferenceIds) {
        AgentLogFileService agentLogFileService =
                ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
        for (String logReferenceId : logReferenceIds) {
            try {
                agentLogFileService.deleteLogFiles(logReferenceId);
            }
            catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Resolved through FactoryLookup on each call, unlike componentFactory, which is fetched once
     * in the constructor.
     */
    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }
}
