/*
 * Archives a component's versions in batches of up to fifty, with each batch in its own
 * transaction. A version is archived only if it is not already archived, has no resource inventory
 * entries and is not used by any snapshot. run drains the list from the front,
 * archiveMultipleVersions wraps one batch in a transaction, validateVersion applies the two
 * checks, and the Cleanup object built for the component does the archiving.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.SnapshotVersionMapping;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;

import org.apache.log4j.Logger;

public class CleanupCLIEvent implements Runnable {

    private static final Logger log = Logger.getLogger(CleanupCLIEvent.class);
    /**
     * Batch size per commit; 120 versions give batches of 50, 50 and 20.
     */
    private static final int COMMIT_BATCH_MAX = 50;

    private final DeployConfigFactory deployConfigFactory;

    private Component component;
    private List<Version> versionList;
    private Cleanup cleanupObj;

    public CleanupCLIEvent(Component component, List<Version> versionList) {
        this.component = component;
        this.versionList = versionList;
        cleanupObj = new Cleanup(component);
        deployConfigFactory = FactoryLookup.getDeployConfigFactory();
    }

    public void run() {
        while(!versionList.isEmpty()) {
            int split = Math.min(COMMIT_BATCH_MAX, versionList.size());
            archiveMultipleVersions(versionList.subList(0, split));
            // The remaining sublist view shrinks by the batch just handled, so the loop ends once
            // every version has been passed to a batch.
            versionList = versionList.subList(split, versionList.size());
        }
    }

    private void archiveMultipleVersions(List<Version> versionsList) {
        TxManager txman = UDTxManagerLookup.get();
        // If archiving throws, commit is skipped and forceEnd still runs; earlier batches stay
        // committed and the exception leaves run, so later batches are not attempted.
        txman.forceBegin();
        try {
            for(Version version : versionsList) {
                // The archived flag is tested first, so already archived versions skip the
                // inventory and snapshot lookups.
                if(!version.isArchived() && validateVersion(version)) {
                    if(log.isTraceEnabled()) {
                        log.trace(version.getName() + " is valid for archive.");
                    }
                    cleanupObj.archiveVersion(version);
                }
            }
            txman.commit();
        } finally {
            txman.forceEnd();
        }
    }

    private boolean validateVersion(Version version) {
        // Any inventory entry for the version's id, as a string, keeps the version.
        List<ResourceInventoryEntry> inventoryForVersion = getInventoryService()
            .getResourceEntriesForVersion(version.getId().toString());

        if(inventoryForVersion.size() > 0) {
            if(log.isTraceEnabled()) {
                log.trace("Keeping version " + version
                    + ". It has active inventory.");
            }
            return false;
        }

        // Check to see if the version is used by a snapshot
        SnapshotVersionMapping snapRef = deployConfigFactory.getVersionUsedByAnySnapshot(version);
        if (snapRef != null) {
            if (log.isTraceEnabled()) {
                log.trace("Keeping version " + version
                        + ". Version is in use by snapshot "
                        + snapRef.getSnapshot().getName() + ".");
            }
            return false;
        }

        return true;
    }

    /**
     * Protected so a subclass can supply a different inventory service.
     */
    protected InventoryService getInventoryService() {
        return InventoryService.getInstance();
    }
}
