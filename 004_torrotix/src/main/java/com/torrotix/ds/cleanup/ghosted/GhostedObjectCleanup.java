package com.torrotix.ds.cleanup.ghosted;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;

/**
 * Permanently removes ghosted domain objects that are no longer referenced by
 * any other objects.
 * 
 */
public class GhostedObjectCleanup {

    private static final Logger log = Logger.getLogger(GhostedObjectCleanup.class);
    
    private static final String DAYS_TO_KEEP_GHOSTED_PROPERTY = GhostedObjectCleanup.class.getName()
            + ".daysToKeepGhosted";
    /**
     * Read once at class load. Default is 14 days.
     */
    private static final int DAYS_TO_KEEP_GHOSTED = Integer.getInteger(DAYS_TO_KEEP_GHOSTED_PROPERTY, 14);
    /**
     * Used to turn the GhostedObjectCleaner off, while keeping all data.
     * Default is to be turned on.
     */
    static final String DISABLE_GHOSTED_CLEANUP_PROPERTY = "com.torrotix.ds.cleanup.ghosted.GhostedCleanup.disable";
    
    
    /**
     * Hard delete any ghosted objects that are eligible for deletion. Continue cleaner until there is nothing left to clean or time runs out.
     * 
     * @param cleanupEndDate The date at which the cleanup needs to end by.
     * @param ghostedObjectCleaners The collection of ghosted object cleaners that need to be run.
     */
    public void purgeGhostedObjects(Date cleanupEndDate, List<GhostedObjectCleaner> ghostedObjectCleaners) {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. Any
        // other value leaves cleanup on.
        if (!Boolean.getBoolean(DISABLE_GHOSTED_CLEANUP_PROPERTY)) {
            // Computed once per call, so every cleaner and batch shares one cutoff. Example: with
            // the default, a run at day 20 targets objects ghosted before day 6.
            Date cleanupOlderThanDate = DateUtils.addDays(new Date(), -DAYS_TO_KEEP_GHOSTED);
            try {
                // Cleaners run in list order. The time limit is checked only between batches, so a
                // running batch may pass cleanupEndDate and later cleaners may get no turn.
                for (GhostedObjectCleaner cleaner : ghostedObjectCleaners) {
                    // Continue while there is time to run cleanup and there are still objects that can be cleaned up
                    while (new Date().before(cleanupEndDate) && !cleaner.isFinished()) {
                        TxManager txman = UDTxManagerLookup.get();
                        {
                            txman.begin();
                            try {
                                // If this throws, the commit and the count update are skipped. The
                                // exception leaves both loops and stops the remaining cleaners.
                                int numPurged = cleaner.purgeBatchOfGhostedObjects(cleanupOlderThanDate);
                                txman.commit();
                                // Counted only after a successful commit, so totals reflect
                                // committed batches.
                                cleaner.addNumberOfObjectsGhosted(numPurged);
                                if (log.isDebugEnabled()) {
                                    log.debug(cleaner.getNumberOfObjectsGhosted() + " deleted " + cleaner.getGhostedObjectName() + "s purged so far.");
                                }
                            }
                            finally {
                                // Runs whether or not the commit happened.
                                txman.end();
                            }
                        }
                    }    
                }   
            }
            finally {
                log.debug("Done purging ghosted objects");
                // Totals are logged even when an exception ended the run early.
                for (GhostedObjectCleaner cleaner : ghostedObjectCleaners) {
                    log.warn(cleaner.getNumberOfObjectsGhosted() + " deleted " + cleaner.getGhostedObjectName() + "s purged from database.");
                }
            }
        }
    }
}
