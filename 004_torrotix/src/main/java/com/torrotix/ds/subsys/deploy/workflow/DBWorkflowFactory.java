/*
 * Looks up workflow traces through the registered WorkflowRuntime's persistence service, cancels
 * the workflow behind an approval, and supports batch cleanup of finished traces. Cleanup uses
 * three steps: read up to a batch of ids from the DeletableTrace table and load their traces, walk
 * each trace's root children to delete agent log files and collect child process request ids, then
 * delete the trace rows in chunks. Database work goes through the session inherited from
 * DatabaseFactory, while trace loading goes through the runtime fetched from ServiceRegistry on
 * each call.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.cleanup.DeletableTrace;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.subsys.task.domain.Approval;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Projections;

/**
 * Database implementation of a workflow factory.
 *
 */
public class DBWorkflowFactory extends DatabaseFactory implements WorkflowFactory {

    /**
     * Used only to report log file deletions that fail with an IOException during cleanup.
     */
    private static final Logger log = Logger.getLogger(DBWorkflowFactory.class);

    /**
     * @return the instance
     */
    @Deprecated
    public static WorkflowFactory getInstance() {
        // Returns whatever FactoryLookup has registered, not necessarily a DBWorkflowFactory.
        return FactoryLookup.getWorkflowFactory();
    }

    /**
     * 
     * @see com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory#getWorkflowTraceById(java.util.UUID)
     */
    public WorkflowTrace getWorkflowTraceById(UUID workflowTraceId) {
        // A null id yields null without touching the workflow runtime.
        WorkflowTrace result = null;

        if (workflowTraceId != null) {
            WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
            result = workflowRuntime.getPersistenceService().loadWorkflowTrace(workflowTraceId);
        }

        return result;
    }

    /**
     *
     * @see WorkflowFactory#getActivityTraceForApproval(Approval approval)
     */
    public ActivityTrace getActivityTraceForApproval(Approval approval) {
        ActivityTrace result = null;
        // The approval must be non-null. A missing "workflowId" property yields null, but a
        // malformed value makes UUID.fromString throw IllegalArgumentException.
        String workflowIdString = approval.getPropSheet().getPropValue("workflowId");
        if (workflowIdString != null) {
            WorkflowTrace workflowTrace = getWorkflowTraceById(UUID.fromString(workflowIdString));
            if (workflowTrace != null) {
                // The result is the workflow's root activity, not the specific activity that
                // raised the approval.
                result = workflowTrace.getRoot();
            }
        }
        return result;
    }

    /**
     *
     * @see WorkflowFactory#cancelApprovalWorkflow(Approval approval)
     */
    public boolean cancelApprovalWorkflow(Approval approval) throws Exception {
        boolean results = false;

        // Goes through FactoryLookup rather than this, so whichever factory is registered resolves
        // the trace.
        ActivityTrace approvalTrace = getWorkflowFactory().getActivityTraceForApproval(approval);
        if (approvalTrace != null) {
            WorkflowRuntime runtime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);

            WorkflowTrace workflowTrace = approvalTrace.getWorkflowTrace();
            // Cancels the whole workflow that owns the approval. True means the cancel call
            // returned, and any exception from it propagates to the caller.
            runtime.cancelWorkflow(workflowTrace.getId());
            results = true;
        }

        return results;
    }

    /**
     * @see WorkflowFactory#getWorkflowTracesToDelete(int)
     */
    public Map<UUID, WorkflowTrace> getWorkflowTracesToDelete(int batchSize) {
        // Only the id column is projected, and at most batchSize rows are read. No ordering is
        // set, so which deletable ids come back is up to the database.
        Criteria criteria = getSession().createCriteria(DeletableTrace.class);
        criteria.setMaxResults(batchSize);
        criteria.setProjection(Projections.property("id"));
        List<UUID> workflowIdsToDelete = criteria.list();

        WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        // All selected ids are loaded in one call and returned keyed by UUID.
        return workflowRuntime.getPersistenceService().loadWorkflowTraces(workflowIdsToDelete);
    }

    /**
     * @see WorkflowFactory#deleteLogsAndGetGenericProcessesForTrace(WorkflowTrace)
     */
    public List<UUID> deleteLogsAndGetGenericProcessesForTrace(WorkflowTrace trace) {

        // Only the root's direct children are inspected, so activities nested deeper are neither
        // collected nor have their logs deleted.
        List<UUID> genericRequestIds = new ArrayList<UUID>();

        if (trace != null) {

            ActivityTrace activityTrace = trace.getRoot();
            for (ActivityTrace childTrace : activityTrace.getChildren()) {

                // A child counts only if it is a RunProcessActivity and also carries a
                // "childRequestId", which must parse as a UUID.
                if (childTrace.getActivityClassName().equals(RunProcessActivity.class.getName()) &&
                        (childTrace.getPropertyValue("childRequestId") != null)) {
                    UUID childRequestId = UUID.fromString(childTrace.getPropertyValue("childRequestId"));
                    genericRequestIds.add(childRequestId);
                }

                String logReferenceId = childTrace.getPropertyValue("activity.log.id");
                AgentLogFileService agentLogFileService = ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
                // Null or empty log ids are skipped. An IOException is logged and the loop
                // continues, so one failed deletion does not stop the other children or drop
                // collected ids.
                if (StringUtils.isNotEmpty(logReferenceId)) {
                    try {
                        agentLogFileService.deleteLogFiles(logReferenceId);
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }

        return genericRequestIds;
    }

    /**
     * @see WorkflowFactory#deleteWorkflowTraceRecords(List)
     */
    public void deleteWorkflowTraceRecords(List<UUID> recordIds) {
        // Ids are processed in chunks of at most 500 to bound the IN list. For example, 1200 ids
        // run as 500, 500, then 200.
        while (!recordIds.isEmpty()) {
            int split = Math.min(recordIds.size(), 500);
            List<UUID> recordIdSubList = recordIds.subList(0, split);
            // Reassigning the local to the tail sublist view shrinks the remaining work without
            // structurally changing the caller's list.
            recordIds = recordIds.subList(split, recordIds.size());

            // For each chunk, the DeletableTrace rows are removed first, then the
            // WorkflowTraceRecord rows with the same ids.
            Query deleteDeletableTraceQuery = getSession().createQuery("delete from DeletableTrace trace where trace.id in (:recordIds)");
            deleteDeletableTraceQuery.setParameterList("recordIds", recordIdSubList);
            deleteDeletableTraceQuery.executeUpdate();

            Query deleteRecordsQuery = getSession().createQuery("delete from WorkflowTraceRecord trace where trace.id in (:recordIds)");
            deleteRecordsQuery.setParameterList("recordIds", recordIdSubList);
            deleteRecordsQuery.executeUpdate();
        }
    }

    /**
     * @return the instance
     */
    private WorkflowFactory getWorkflowFactory() {
        // Same lookup as getInstance, kept private for internal delegation.
        return FactoryLookup.getWorkflowFactory();
    }

}
