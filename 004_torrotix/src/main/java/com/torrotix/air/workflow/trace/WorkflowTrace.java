package com.torrotix.air.workflow.trace;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.hibernate.annotations.Type;

/**
 * The stored record of one workflow run, under the workflow's id: its status, result and pause
 * flag, the tree of ActivityTraces as last saved, and, while the workflow has not completed, the
 * saved state the runtime resumes it from.
 */
@Entity(name = "WorkflowTraceRecord")
@Table(name = "wf_workflow_trace")
public class WorkflowTrace {

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private ExecutionStatus status;

    @Column(name = "result")
    @Enumerated(EnumType.STRING)
    private ExecutionResult result;

    @Column(name = "paused")
    private boolean paused;

    /** the serialized root ActivityTrace */
    @Lob
    @Column(name = "trace_data")
    private byte[] traceData;

    /** the serialized workflow while it runs; null once it has completed */
    @Lob
    @Column(name = "workflow_data")
    private byte[] workflowData;

    @Transient
    private ActivityTrace root;

    /**
     * No-argument constructor for Hibernate.
     */
    protected WorkflowTrace() {
    }

    public WorkflowTrace(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public ExecutionStatus getStatus() {
        return status;
    }

    public ExecutionResult getResult() {
        return result;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * @return the trace of the root context, null if none was saved
     */
    public ActivityTrace getRoot() {
        if (root == null && traceData != null) {
            try {
                root = SerializationUtils.deserialize(traceData);
            }
            catch (SerializationException e) {
                throw new RuntimeException("Unable to read the trace of workflow " + id, e);
            }
            root.setWorkflowTrace(this);
        }
        return root;
    }

    /**
     * @return the activity trace with the given id, or null
     */
    public ActivityTrace getActivityTraceById(UUID activityTraceId) {
        ActivityTrace rootTrace = getRoot();
        return rootTrace == null ? null : rootTrace.findById(activityTraceId);
    }

    public byte[] getWorkflowData() {
        return workflowData;
    }

    /**
     * Records the state of the run as of now.
     *
     * @param traceData the serialized root ActivityTrace
     * @param workflowData the serialized workflow, null once it has completed
     */
    public void update(ExecutionStatus status, ExecutionResult result, boolean paused,
            byte[] traceData, byte[] workflowData) {
        this.status = status;
        this.result = result;
        this.paused = paused;
        this.traceData = traceData;
        this.workflowData = workflowData;
        this.root = null;
    }
}
