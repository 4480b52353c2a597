package com.torrotix.air.workflow;

import com.torrotix.air.workflow.trace.ActivityTrace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * One run of an activity graph: the tree of execution contexts under its root context, the
 * listeners to tell when it completes, and whether it is paused. The workflow's id is also the id
 * of its WorkflowTrace. A workflow is saved after every step it takes; the graph itself is kept by
 * the runtime's ActivityGraphStore and restored from the reference saved with the workflow.
 */
public class Workflow implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID id;
    private final String graphReference;
    private final ExecutionContext rootContext;
    private final List<WorkflowEventListener> listeners = new ArrayList<WorkflowEventListener>();
    private boolean paused;
    /** contexts whose start waits for the workflow to be resumed */
    private final List<UUID> heldStarts = new ArrayList<UUID>();

    private transient ActivityGraph graph;
    private transient WorkflowRuntime runtime;
    private transient List<Runnable> postCommitWork;

    /**
     * @param initialProperties runtime properties of the root context
     * @param initialData runtime data of the root context; may be null
     */
    Workflow(WorkflowRuntime runtime, String graphReference, ActivityGraph graph,
            Properties initialProperties, Map<String, Serializable> initialData) {
        this.id = UUID.randomUUID();
        this.runtime = runtime;
        this.graphReference = graphReference;
        this.graph = graph;
        this.rootContext = new ExecutionContext(this, null, graph.getRootActivity());
        for (String name : initialProperties.stringPropertyNames()) {
            rootContext.setRuntimeProperty(name, initialProperties.getProperty(name));
        }
        if (initialData != null) {
            for (Map.Entry<String, Serializable> entry : initialData.entrySet()) {
                rootContext.setRuntimeDataEntry(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Gives a workflow read back from storage its runtime and its graph.
     */
    void attach(WorkflowRuntime runtime, ActivityGraph graph) {
        this.runtime = runtime;
        this.graph = graph;
    }

    public UUID getId() {
        return id;
    }

    /**
     * @return the id of the workflow's trace, which is the workflow's id
     */
    public UUID getTraceId() {
        return id;
    }

    public ExecutionResult getExecutionResult() {
        return rootContext.getExecutionResult();
    }

    public ExecutionStatus getExecutionStatus() {
        return rootContext.getExecutionStatus();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * @return true once the root context has closed
     */
    public boolean isCompleted() {
        return rootContext.getExecutionStatus() == ExecutionStatus.CLOSED;
    }

    /**
     * Adds a listener to tell when this workflow completes.
     */
    public void addWorkflowEventListener(WorkflowEventListener listener) {
        listeners.add(listener);
    }

    String getGraphReference() {
        return graphReference;
    }

    ExecutionContext getRootContext() {
        return rootContext;
    }

    WorkflowRuntime getRuntime() {
        return runtime;
    }

    List<WorkflowEventListener> getListeners() {
        return new ArrayList<WorkflowEventListener>(listeners);
    }

    Activity findActivity(UUID activityId) {
        Activity root = graph.getRootActivity();
        if (root.getId().equals(activityId)) {
            return root;
        }
        Activity result = root.getDescendantWithId(activityId);
        if (result == null) {
            throw new IllegalStateException("Activity " + activityId + " of workflow " + id
                    + " is not in its graph " + graphReference);
        }
        return result;
    }

    ExecutionContext findContext(UUID contextId) {
        return rootContext.findContext(contextId);
    }

    ActivityTrace createActivityTrace() {
        return rootContext.toActivityTrace();
    }

    //**********************************************************************************************
    // Starts, pauses and work after a step
    //**********************************************************************************************

    void scheduleStart(ExecutionContext context) {
        if (paused) {
            holdStart(context);
        }
        else {
            runtime.scheduleStart(id, context.getId());
        }
    }

    void holdStart(ExecutionContext context) {
        heldStarts.add(context.getId());
    }

    void dropStart(ExecutionContext context) {
        heldStarts.remove(context.getId());
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * @return the ids of the contexts whose start was held back, which are no longer held
     */
    List<UUID> releaseHeldStarts() {
        List<UUID> result = new ArrayList<UUID>(heldStarts);
        heldStarts.clear();
        return result;
    }

    void queuePostCommitWork(Runnable work) {
        if (postCommitWork == null) {
            postCommitWork = new ArrayList<Runnable>();
        }
        postCommitWork.add(work);
    }

    /**
     * @return the work queued since the last call
     */
    List<Runnable> takePostCommitWork() {
        List<Runnable> result = postCommitWork == null ? new ArrayList<Runnable>() : postCommitWork;
        postCommitWork = null;
        return result;
    }

    void rootClosed() {
        heldStarts.clear();
    }

    @Override
    public String toString() {
        return "Workflow[" + id + "]";
    }
}
