package com.torrotix.air.workflow.persistence;

import com.torrotix.air.workflow.Workflow;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Keeps workflows, their traces and their metadata in the database through Hibernate. Every call
 * runs in a transaction of the store's own TxManager, so it commits independently of whatever the
 * calling thread has open on other managers.
 */
public class WorkflowRuntimeStoreHibernate {

    private static final Logger log = Logger.getLogger(WorkflowRuntimeStoreHibernate.class);

    /** batch size of the id lists in loadWorkflowTraces */
    private static final int LOAD_BATCH_SIZE = 500;

    private final TxManager txman;

    public WorkflowRuntimeStoreHibernate(TxManager txman) {
        this.txman = txman;
    }

    /**
     * Saves the state of a workflow, creating its records the first time: the metadata, the trace
     * and, until it has completed, the workflow itself. A workflow whose runtime data cannot be
     * serialized keeps running in memory, but cannot be resumed after a restart.
     *
     * @param trace the workflow's ActivityTrace tree as it stands now
     * @return the metadata as saved
     */
    public WorkflowMetadata saveWorkflow(Workflow workflow, ActivityTrace trace) {
        byte[] traceData = SerializationUtils.serialize(trace);
        byte[] workflowData = null;
        if (!workflow.isCompleted()) {
            try {
                workflowData = SerializationUtils.serialize(workflow);
            }
            catch (RuntimeException e) {
                // the trace is still saved; the run goes on but cannot be resumed after a restart
                log.error("Unable to save the state of " + workflow + ": " + e.getMessage(), e);
            }
        }
        Long startTime = trace.getStartedOn() == null ? null : trace.getStartedOn().getTime();
        Long endTime = trace.getEndedOn() == null ? null : trace.getEndedOn().getTime();

        txman.begin();
        try {
            Session session = txman.getSession();
            UUID id = workflow.getId();

            WorkflowMetadata metadata = (WorkflowMetadata) session.get(WorkflowMetadata.class, id);
            if (metadata == null) {
                metadata = new WorkflowMetadata(id);
                session.save(metadata);
            }
            metadata.update(workflow.getExecutionStatus(), workflow.getExecutionResult(),
                    workflow.isPaused(), startTime, endTime);

            WorkflowTrace workflowTrace = (WorkflowTrace) session.get(WorkflowTrace.class, id);
            if (workflowTrace == null) {
                workflowTrace = new WorkflowTrace(id);
                session.save(workflowTrace);
            }
            workflowTrace.update(workflow.getExecutionStatus(), workflow.getExecutionResult(),
                    workflow.isPaused(), traceData, workflowData);

            txman.commit();
            return metadata;
        }
        finally {
            txman.end();
        }
    }

    /**
     * @return the saved state of a workflow that has not completed, or null
     */
    public Workflow loadWorkflow(UUID workflowId) {
        byte[] workflowData;
        txman.begin();
        try {
            WorkflowTrace workflowTrace =
                    (WorkflowTrace) txman.getSession().get(WorkflowTrace.class, workflowId);
            workflowData = workflowTrace == null ? null : workflowTrace.getWorkflowData();
            txman.commit();
        }
        finally {
            txman.end();
        }
        return workflowData == null ? null : SerializationUtils.<Workflow>deserialize(workflowData);
    }

    /**
     * @return the trace of the workflow, or null if there is none
     */
    public WorkflowTrace loadWorkflowTrace(UUID workflowTraceId) {
        txman.begin();
        try {
            WorkflowTrace result =
                    (WorkflowTrace) txman.getSession().get(WorkflowTrace.class, workflowTraceId);
            txman.commit();
            return result;
        }
        finally {
            txman.end();
        }
    }

    /**
     * @return an entry for every id asked for, in that order; the value is null where there is no
     *         trace
     */
    @SuppressWarnings("unchecked")
    public Map<UUID, WorkflowTrace> loadWorkflowTraces(List<UUID> workflowTraceIds) {
        Map<UUID, WorkflowTrace> result = new LinkedHashMap<UUID, WorkflowTrace>();
        for (UUID id : workflowTraceIds) {
            result.put(id, null);
        }
        List<UUID> ids = new ArrayList<UUID>(workflowTraceIds);
        txman.begin();
        try {
            for (int from = 0; from < ids.size(); from += LOAD_BATCH_SIZE) {
                List<UUID> batch = ids.subList(from, Math.min(ids.size(), from + LOAD_BATCH_SIZE));
                List<WorkflowTrace> traces = txman.getSession()
                        .createQuery("from WorkflowTraceRecord trace where trace.id in (:ids)")
                        .setParameterList("ids", batch)
                        .list();
                for (WorkflowTrace trace : traces) {
                    result.put(trace.getId(), trace);
                }
            }
            txman.commit();
        }
        finally {
            txman.end();
        }
        return result;
    }
}
