package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.task.domain.Approval;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Contains methods for workflow
 */
public interface WorkflowFactory {

    public static WorkflowFactory getInstance() {
        return FactoryLookup.getWorkflowFactory();
    }

    /**
     * @param approval the approval to look up
     * @return the activityTrace or null if it has not been created
     */
    public ActivityTrace getActivityTraceForApproval(Approval approval);

    /**
     * @param approval the target to cancel
     * @return the boolean
     * @throws Exception
     */
    public boolean cancelApprovalWorkflow(Approval approval) throws Exception;

    /**
     * Get a WorkflowTrace by its ID.
     * @param traceId the ID to use in the lookup.
     * @return the workflow trace or null if not found.
     */
    public WorkflowTrace getWorkflowTraceById(UUID traceId);

    /**
     * Get workflow traces to delete, keyed by ID.
     */
    public Map<UUID, WorkflowTrace> getWorkflowTracesToDelete(int count);
    
    /**
     * Delete the logs of a trace and get its generic processes.
     */
    public List<UUID> deleteLogsAndGetGenericProcessesForTrace(WorkflowTrace traceToDelete);
    
    /**
     * Delete workflow trace records.
     */
    public void deleteWorkflowTraceRecords(List<UUID> recordIds);
}
