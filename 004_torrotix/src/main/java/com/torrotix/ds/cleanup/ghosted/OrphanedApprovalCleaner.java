/*
 * Deletes orphaned approvals in batches of up to BATCH_SIZE per call. Approvals that fail to purge
 * have their IDs remembered and sent with each later query so they are left out. The cleaner
 * finishes when a batch comes back short or when the failure set reaches BATCH_SIZE.
 */
package com.torrotix.ds.cleanup.ghosted;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ApprovalFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class OrphanedApprovalCleaner extends GhostedObjectCleaner {
    
    private static final Logger log = Logger.getLogger(OrphanedApprovalCleaner.class);
    // IDs of approvals that could not be deleted
    private Set<UUID> corruptedApprovalIds = new HashSet<UUID>();

    @Override
    public int purgeBatchOfGhostedObjects(Date cleanupOlderThanDate) {
        int successfullyDeletedApprovals = 0;
        
        // The set is copied into a new list for the query, so the query gets the failures recorded
        // up to this call.
        List<Approval> approvalsToDelete = getApprovalFactory().getOrphanedApprovals(BATCH_SIZE, new ArrayList<UUID>(corruptedApprovalIds));
        
        // Checked before purging: with a batch size of 50, receiving 49 marks the cleaner
        // finished, yet all 49 are still tried.
        if (approvalsToDelete.size() < BATCH_SIZE) {
            setFinished();
        }
        
        for (Approval approval : approvalsToDelete) {
            try {
                getApprovalFactory().purgeApproval(approval);
                successfullyDeletedApprovals++;
            }
            catch (Exception e) {
                log.warn("Failed to purge orphaned Approval", e);
                corruptedApprovalIds.add(approval.getId());
                
                // Stop the cleaner if it's failing too many times.
                if (corruptedApprovalIds.size() >= BATCH_SIZE) {
                    log.error("Too many approvals could not be purged. Stopping orphaned approval cleanup.");
                    setFinished();
                }
            }
        }
        return successfullyDeletedApprovals;
    }

    @Override
    public String getGhostedObjectName() {
        return "approval";
    }

    private ApprovalFactory getApprovalFactory() {
        return FactoryLookup.getApprovalFactory();
    }
}
