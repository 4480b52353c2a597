package com.torrotix.ds.subsys.task.domain;

import java.util.List;
import java.util.UUID;

/**
 * Retrieves Approvals
 */
public interface ApprovalFactory {

    /**
     * @param batchSize - the most approvals to return
     * @param idsToIgnore - a list of ids to ignore from the result set
     * @return return a list of orphaned approvals
     */
    public List<Approval> getOrphanedApprovals(Integer batchSize, List<UUID> idsToIgnore);

    /**
     * Purges an orphaned approval
     *
     * @param approval the approval to purge
     */
    public void purgeApproval(Approval approval);

}
