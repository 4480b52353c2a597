/*
 * Deletes ghosted environments that have no history, one batch per call, working backwards through
 * ghosted dates. Each call fetches at most BATCH_SIZE environments ghosted before the caller's
 * cutoff, or before the remembered dateCounter once that is earlier. It then purges each one and
 * returns how many succeeded, which the caller adds to its running total. The cleaner marks itself
 * finished when a batch comes back short, or when failures across all calls reach BATCH_SIZE.
 */
package com.torrotix.ds.cleanup.ghosted;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class GhostedEnvironmentCleaner extends GhostedObjectCleaner {
    
    private static final Logger log = Logger.getLogger(GhostedEnvironmentCleaner.class);
    
    /**
     * Counts failures across every call on this instance and is never reset, so failures spread
     * over many batches still stop the cleaner.
     */
    private int failedEnvironments = 0;
    /**
     * Starts at construction time, which is later than any cutoff set in the past, so the first
     * call uses the caller's cutoff unchanged.
     */
    private Date dateCounter = new Date();

    @Override
    public int purgeBatchOfGhostedObjects(Date cleanupOlderThanDate) {
        int successfullyDeletedEnvironments = 0;
        if (dateCounter.before(cleanupOlderThanDate)) {
            // Resume from where the previous full batch left off.
            cleanupOlderThanDate = dateCounter;
        }
        
        List<Environment> envsToDelete = getEnvironmentFactory().getEnvsGhostedBeforeDateWithNoHistory(BATCH_SIZE, cleanupOlderThanDate);
        
        if (envsToDelete.size() == BATCH_SIZE) {
            // Example: with the default batch size of 50, if the 50th environment was ghosted at
            // 1000 ms, the next call looks only before 999 ms.
            long dateCounterLong = envsToDelete.get(BATCH_SIZE - 1).getGhostedDate();
            dateCounter = new Date(dateCounterLong - 1); // Next batch continues from just before the last object's ghosted date.
        }
        else {
            setFinished(); // The batch wasn't full so we are finished.
        }
        
        // The finished flag may already be set by this point, but every environment in the current
        // batch is still tried.
        for (Environment env : envsToDelete) {
            try {
                getEnvironmentFactory().purgeGhostedEnvironmentWithNoHistory(env); 
                if (log.isTraceEnabled()) {
                    log.trace("Ghosted environment " + env + " will be purged from database.");
                }
                successfullyDeletedEnvironments++;
            }
            catch (Throwable t) {
                log.warn("Failed to purge environment " + env + " from the database", t);
                failedEnvironments++;
                if (failedEnvironments >= BATCH_SIZE) {
                    log.error("Too many environments could not be purged. Stopping ghosted environment cleanup.");
                    setFinished();
                }
            }
        }
        return successfullyDeletedEnvironments;
    }

    @Override
    public String getGhostedObjectName() {
        return "environment";
    }
    
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

}
