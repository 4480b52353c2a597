/*
 * Deletes the active snapshots of one application that neither the inventory rule nor the creation
 * date rule requires keeping, all inside one transaction. run opens the transaction, asks
 * getArchivableSnapshots for the candidates, deletes each one and commits. The candidate search
 * loads both keep lists, reloads the application and filters its active snapshot list against
 * their union.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class SnapshotCleanup implements Runnable {
    
    private static final Logger log = Logger.getLogger(SnapshotCleanup.class);
    
    /**
     * Not final because the candidate search replaces it with a freshly loaded copy.
     */
    private Application application;
    /**
     * Captured at construction so log lines keep the name given then, even after the application
     * is reloaded.
     */
    private final String applicationName;
    
    public SnapshotCleanup(Application app) {
        application = app;
        applicationName = app.getName();
    }

    public void run() {
        TxManager txman = UDTxManagerLookup.get();
        // If a snapshot deletion throws, commit is skipped and forceEnd still closes the
        // transaction.
        txman.forceBegin();
        log.info(applicationName + ": Running cleanup...");

        try {
            Set<Snapshot> snapshots = getArchivableSnapshots();

            for (Snapshot snapshot : snapshots) {
                snapshot.delete();
                log.info(applicationName + ": Deleted snapshot: " + snapshot.getName());
            }
            
            txman.commit();
            
        }
        finally {
            txman.forceEnd();
        }
        log.info(applicationName + ": Done.");
    }
    
    /**
     * Returns a set of snapshots that are available for cleanup.
     * 
     * An active snapshot of the application is available for cleanup unless it
     * must be kept because of its creation date or because of inventory.
     */
    private Set<Snapshot> getArchivableSnapshots() {

        // find snaps we are not allowed to delete based on inventory
        List<UUID> snapshotIdsRestrictedByInventory = getSnapshotFactory()
                .getSnapshotsToKeepBasedOnInventory(application);
        
        // Trace logging only; the list itself is not changed.
        if (log.isTraceEnabled()) {
            log.trace("The following snapshots are not available for cleanup due to inventory");
            for (UUID id : snapshotIdsRestrictedByInventory) {
                log.trace("Snapshot ID: " + id.toString());
            }
        }

        // find snaps we are not allowed to delete based on creation date
        List<UUID> snapshotIdsRestrictedByCreationDate = getSnapshotFactory()
                .getSnapshotsToKeepBasedOnCreationDate(application);
        if (log.isTraceEnabled()) {
            log.trace("The following snapshots are not available for cleanup due to creation date");
            for (UUID id : snapshotIdsRestrictedByCreationDate) {
                log.trace("Snapshot ID: " + id.toString());
            }
        }
        
        // Union of both keep lists, so an id on both counts once. Example: active A, B and C, with
        // inventory keeping A and creation date keeping A and C, leaves only B as a candidate.
        Set<UUID> snapshotIdsToKeep = new HashSet<UUID>();
        snapshotIdsToKeep.addAll(snapshotIdsRestrictedByCreationDate);
        snapshotIdsToKeep.addAll(snapshotIdsRestrictedByInventory);

        Set<Snapshot> result = new HashSet<Snapshot>();
        
        // reload the application
        application = getApplicationFactory().getApplicationForId(application.getId());
        
        // check all snapshots on the application
        List<Snapshot> snapshots = application.getActiveSnapshotList();
        // Only the reloaded application's active list is checked, so snapshots outside it are
        // never candidates.
        for (Snapshot snapshot : snapshots) {
            // Matching is by id, so the reloaded Snapshot objects need not be the same instances
            // the keep queries saw.
            if (!snapshotIdsToKeep.contains(snapshot.getId())) {
                if (log.isTraceEnabled()) {
                    log.trace("Snapshot with ID: " + snapshot.getId().toString() 
                        + " available for cleanup.");
                }
                result.add(snapshot);
            }
        }
        return result;
    }
    
    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }
    
    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }
}
