/*
 * Deletes orphaned resources older than the cutoff, up to BATCH_SIZE per call, and skips any
 * resource that failed to purge on an earlier call. The IDs of failed resources are kept across
 * calls and passed to the query so they are not fetched again. The cleaner finishes once a query
 * returns nothing or once the failure set reaches BATCH_SIZE.
 */
package com.torrotix.ds.cleanup.ghosted;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class GhostedResourceCleaner extends GhostedObjectCleaner {
    
    private static final Logger log = Logger.getLogger(GhostedResourceCleaner.class);


    // IDs of resources that could not be purged
    private Set<UUID> corruptedResourceIds = new HashSet<UUID>();

    @Override
    public int purgeBatchOfGhostedObjects(Date cleanupOlderThanDate) {
        int successfullyDeletedResources = 0;
        
        List<Resource> resourcesToDelete = getResourceFactory()
                .getBatchOfOrphanedResources(BATCH_SIZE, cleanupOlderThanDate, corruptedResourceIds);
        
        for (Resource res : resourcesToDelete) {
            try {
                getResourceFactory().purgeOrphanedResource(res);
                if (log.isTraceEnabled()) {
                    log.trace("Ghosted resource " + res.getPath() + " will be purged from database.");
                }
                successfullyDeletedResources++;
            }
            catch (Throwable t) {
                log.warn("Failed to purge resource " + res, t);
                // Being a set, a resource ID that fails more than once is counted only once toward
                // the stop limit.
                corruptedResourceIds.add(res.getId());
                
                // Make sure that we don't go on forever if all of the ghosted resources fail
                // to purge.
                if (corruptedResourceIds.size() >= BATCH_SIZE) {
                    log.error("Too many resources could not be purged. Stopping ghosted resource cleanup.");
                    setFinished();
                }
            }
        }
        // Unlike the environment cleaner, a short batch does not end the run; only an empty one
        // does, so one more query is made after the last partial batch.
        if (resourcesToDelete.size() == 0) {
            setFinished();
        }
        return successfullyDeletedResources;
    }

    @Override
    public String getGhostedObjectName() {
        return "resource";
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

}
