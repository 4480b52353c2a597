package com.torrotix.air.workflow.trace;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Type;

/**
 * The summary of one workflow run that requests refer to and queries filter on, kept under the
 * workflow's trace id: status, result, pause flag and start and end times in milliseconds.
 */
@Entity
@Table(name = "wf_workflow_metadata")
public class WorkflowMetadata {

    @Id
    @Column(name = "workflow_trace_id")
    @Type(type = "uuid-char")
    private UUID workflowTraceId;

    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private ExecutionStatus status;

    @Column(name = "result")
    @Enumerated(EnumType.STRING)
    private ExecutionResult result;

    @Column(name = "paused")
    private boolean paused;

    @Column(name = "start_time")
    private Long startTime;

    @Column(name = "end_time")
    private Long endTime;

    /**
     * The milliseconds from the start to the end, computed by the database for queries (null
     * until the run has ended); {@link #getDuration()} also gives it while the run is going.
     */
    @Formula("end_time - start_time")
    private Long duration;

    /**
     * No-argument constructor for Hibernate.
     */
    protected WorkflowMetadata() {
    }

    public WorkflowMetadata(UUID workflowTraceId) {
        this.workflowTraceId = workflowTraceId;
    }

    public UUID getWorkflowTraceId() {
        return workflowTraceId;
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
     * @return when the run started, in milliseconds; null if it has not
     */
    public Long getStartTime() {
        return startTime;
    }

    /**
     * @return when the run ended, in milliseconds; null if it has not
     */
    public Long getEndTime() {
        return endTime;
    }

    /**
     * @return the milliseconds from the start to the end, or to now while it runs; null if the
     *         run has not started
     */
    public Long getDuration() {
        if (startTime == null) {
            return null;
        }
        long end = endTime == null ? System.currentTimeMillis() : endTime;
        return end - startTime;
    }

    /**
     * Records the state of the run as of now.
     */
    public void update(ExecutionStatus status, ExecutionResult result, boolean paused,
            Long startTime, Long endTime) {
        this.status = status;
        this.result = result;
        this.paused = paused;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
