package com.torrotix.air.workflow;

import com.torrotix.air.workflow.trace.ActivityTrace;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * One run of one activity within a workflow: its status and result, its runtime properties and
 * data, and the contexts of the children it started. Contexts form a tree under the workflow's
 * root context; runtime properties and data set on a context are seen by every context below it
 * unless one of those sets its own value.
 * <p>
 * All methods run while the runtime holds the workflow, one step at a time, so a context is never
 * changed by two threads at once.
 */
public class ExecutionContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(ExecutionContext.class);

    private final UUID id;
    private final Workflow workflow;
    private final ExecutionContext parent;
    private final UUID activityId;
    /** looked up again from the workflow's graph after the workflow is loaded */
    private transient Activity activity;
    private final List<ExecutionContext> children = new ArrayList<ExecutionContext>();

    private ExecutionStatus status = ExecutionStatus.INITIALIZED;
    private ExecutionResult result = ExecutionResult.UNINITIALIZED;
    private final Map<String, String> runtimeProperties = new LinkedHashMap<String, String>();
    private final Map<String, Serializable> runtimeData = new HashMap<String, Serializable>();
    private Date startedOn;
    private Date endedOn;

    /**
     * True from the moment the context was started asynchronously (or its start was held back by
     * a pause) until execute is called.
     */
    private boolean startPending;

    ExecutionContext(Workflow workflow, ExecutionContext parent, Activity activity) {
        this.id = UUID.randomUUID();
        this.workflow = workflow;
        this.parent = parent;
        this.activity = activity;
        this.activityId = activity.getId();
    }

    //**********************************************************************************************
    // Structure
    //**********************************************************************************************

    public UUID getId() {
        return id;
    }

    /**
     * @return the id of this context's ActivityTrace, which is the context's id
     */
    public UUID getTraceId() {
        return id;
    }

    public Activity getActivity() {
        if (activity == null) {
            activity = workflow.findActivity(activityId);
        }
        return activity;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public WorkflowRuntime getRuntime() {
        return workflow.getRuntime();
    }

    /**
     * @return the parent context, null for the root
     */
    public ExecutionContext getParentExecutionContext() {
        return parent;
    }

    public ExecutionContext getRootExecutionContext() {
        ExecutionContext result = this;
        while (result.parent != null) {
            result = result.parent;
        }
        return result;
    }

    /**
     * Creates a context in which the given activity (normally a child of this context's activity)
     * can be run. The new context is INITIALIZED; executeActivity or executeActivityAsync runs it.
     */
    public ExecutionContext createChild(Activity childActivity) {
        ExecutionContext child = new ExecutionContext(workflow, this, childActivity);
        children.add(child);
        return child;
    }

    /**
     * @return a new list of the child contexts, in the order they were created
     */
    public List<ExecutionContext> getChildExecutionContexts() {
        return new ArrayList<ExecutionContext>(children);
    }

    /**
     * @return the child contexts created for the given activity, in the order they were created
     */
    public List<ExecutionContext> getContextsFor(Activity childActivity) {
        List<ExecutionContext> result = new ArrayList<ExecutionContext>();
        for (ExecutionContext child : children) {
            if (child.activityId.equals(childActivity.getId())) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * @return this context or the context below it with the given id, or null
     */
    ExecutionContext findContext(UUID contextId) {
        if (id.equals(contextId)) {
            return this;
        }
        for (ExecutionContext child : children) {
            ExecutionContext found = child.findContext(contextId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    //**********************************************************************************************
    // Status
    //**********************************************************************************************

    public ExecutionStatus getExecutionStatus() {
        return status;
    }

    /**
     * Sets the status an activity wants to close with: FAULTING closes as FAULTED, CANCELING as
     * CANCELED.
     */
    public void setExecutionStatus(ExecutionStatus status) {
        this.status = status;
    }

    public ExecutionResult getExecutionResult() {
        return result;
    }

    Date getStartedOn() {
        return startedOn;
    }

    Date getEndedOn() {
        return endedOn;
    }

    /**
     * @return true while the context has been started and has not closed
     */
    boolean isRunning() {
        return status == ExecutionStatus.EXECUTING
            || status == ExecutionStatus.FAULTING
            || status == ExecutionStatus.CANCELING;
    }

    //**********************************************************************************************
    // Runtime properties and data
    //**********************************************************************************************

    /**
     * @return the value set on this context or, failing that, on the nearest context above it
     */
    public String getRuntimeProperty(String name) {
        for (ExecutionContext context = this; context != null; context = context.parent) {
            String value = context.runtimeProperties.get(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public String getRuntimeProperty(String name, String defaultValue) {
        String value = getRuntimeProperty(name);
        return value == null ? defaultValue : value;
    }

    /**
     * Sets the property on this context; a null value removes it.
     */
    public void setRuntimeProperty(String name, String value) {
        if (value == null) {
            runtimeProperties.remove(name);
        }
        else {
            runtimeProperties.put(name, value);
        }
    }

    /**
     * @return the entry set on this context or, failing that, on the nearest context above it
     */
    public Serializable getRuntimeDataEntry(String name) {
        return getRuntimeDataEntry(name, true);
    }

    /**
     * @param inherit false to look at this context's own entries only
     */
    public Serializable getRuntimeDataEntry(String name, boolean inherit) {
        for (ExecutionContext context = this; context != null; context = context.parent) {
            Serializable value = context.runtimeData.get(name);
            if (value != null || !inherit) {
                return value;
            }
        }
        return null;
    }

    public void setRuntimeDataEntry(String name, Serializable value) {
        if (value == null) {
            runtimeData.remove(name);
        }
        else {
            runtimeData.put(name, value);
        }
    }

    /**
     * Queues work to run once the current step of the workflow has been saved.
     */
    public void queuePostCommitWork(Runnable work) {
        workflow.queuePostCommitWork(work);
    }

    //**********************************************************************************************
    // Running
    //**********************************************************************************************

    /**
     * Runs the activity now, on this thread; while the workflow is paused the start waits for it
     * to be resumed.
     */
    public void executeActivity() {
        if (!markStarted()) {
            return;
        }
        if (workflow.isPaused()) {
            startPending = true;
            workflow.holdStart(this);
        }
        else {
            runExecute();
        }
    }

    /**
     * Marks the context EXECUTING and has the runtime run the activity in a later step. The start
     * time is that of the run.
     */
    public void executeActivityAsync() {
        if (!markStarted()) {
            return;
        }
        startPending = true;
        workflow.scheduleStart(this);
    }

    private boolean markStarted() {
        if (status != ExecutionStatus.INITIALIZED && status != ExecutionStatus.UNINITIALIZED) {
            log.warn("Not starting " + this + ": it is already " + status);
            return false;
        }
        status = ExecutionStatus.EXECUTING;
        result = ExecutionResult.NONE;
        return true;
    }

    /**
     * Runs a start that executeActivityAsync or a pause held back, unless the context was closed
     * or cancelled since.
     */
    void runPendingStart() {
        if (startPending && status == ExecutionStatus.EXECUTING) {
            runExecute();
        }
    }

    private void runExecute() {
        startPending = false;
        startedOn = new Date();
        ExecutionStatus returned;
        try {
            returned = getActivity().execute(this);
        }
        catch (Throwable t) {
            returned = fault(t);
        }
        afterStep(returned);
    }

    /**
     * Creates a continuation that calls the named public method of this context's activity, which
     * takes an ExecutionContext and returns an ExecutionStatus.
     *
     * @throws NoSuchMethodException if the activity has no such method
     */
    public Continuation continueAt(String methodName) throws NoSuchMethodException {
        getActivity().getClass().getMethod(methodName, ExecutionContext.class);
        return new Continuation(workflow.getId(), id, methodName);
    }

    /**
     * Calls the continuation's method on the activity, if the context is still waiting.
     */
    void runContinuation(String methodName) {
        if (!isRunning() || startPending) {
            log.warn("Ignoring continuation " + methodName + " of " + this + ": it is " + status);
            return;
        }
        ExecutionStatus returned;
        try {
            Method method = getActivity().getClass().getMethod(methodName, ExecutionContext.class);
            Object value = method.invoke(getActivity(), this);
            returned = value instanceof ExecutionStatus ? (ExecutionStatus) value : null;
        }
        catch (InvocationTargetException e) {
            returned = fault(e.getCause());
        }
        catch (Throwable t) {
            returned = fault(t);
        }
        afterStep(returned);
    }

    /**
     * Cancels the context: one that has not run yet closes at once as CANCELED; a running one
     * becomes CANCELING and its activity's cancel decides when it closes.
     */
    void cancelActivity() {
        if (status == ExecutionStatus.INITIALIZED || status == ExecutionStatus.UNINITIALIZED) {
            status = ExecutionStatus.CANCELING;
            closeActivity();
            return;
        }
        if (status != ExecutionStatus.EXECUTING) {
            return;
        }
        status = ExecutionStatus.CANCELING;
        if (startPending) {
            closeActivity();
            return;
        }
        ExecutionStatus returned;
        try {
            returned = getActivity().cancel(this);
        }
        catch (Throwable t) {
            log.error("Error cancelling " + this + ": " + t.getMessage(), t);
            returned = ExecutionStatus.CLOSED;
        }
        afterStep(returned);
    }

    /**
     * Closes the context: FAULTING ends it as FAULTED, CANCELING as CANCELED and any other status
     * as SUCCEEDED. The parent's activity is then told through childClosed; closing the root
     * completes the workflow. Closing a closed context does nothing.
     */
    public void closeActivity() {
        if (status == ExecutionStatus.CLOSED) {
            return;
        }
        if (startPending) {
            startPending = false;
            workflow.dropStart(this);
        }
        if (status == ExecutionStatus.FAULTING) {
            result = ExecutionResult.FAULTED;
        }
        else if (status == ExecutionStatus.CANCELING) {
            result = ExecutionResult.CANCELED;
        }
        else {
            result = ExecutionResult.SUCCEEDED;
        }
        status = ExecutionStatus.CLOSED;
        endedOn = new Date();

        if (parent != null) {
            parent.childHasClosed(this);
        }
        else {
            workflow.rootClosed();
        }
    }

    private void childHasClosed(ExecutionContext child) {
        if (status == ExecutionStatus.CLOSED) {
            return;
        }
        try {
            getActivity().childClosed(this, child);
        }
        catch (Throwable t) {
            afterStep(fault(t));
        }
    }

    /**
     * Puts the context into FAULTING and lets the activity handle the fault.
     */
    private ExecutionStatus fault(Throwable t) {
        Exception fault = t instanceof Exception ? (Exception) t : new RuntimeException(t);
        if (log.isDebugEnabled()) {
            log.debug("Activity " + getActivity() + " faulted: " + t.getMessage(), t);
        }
        status = ExecutionStatus.FAULTING;
        try {
            return getActivity().handleFault(this, fault);
        }
        catch (Throwable e) {
            log.error("Error handling a fault of " + getActivity() + ": " + e.getMessage(), e);
            return ExecutionStatus.CLOSED;
        }
    }

    /**
     * Closes the context when the activity returned CLOSED, unless it is already closed.
     */
    private void afterStep(ExecutionStatus returned) {
        if (status != ExecutionStatus.CLOSED && returned == ExecutionStatus.CLOSED) {
            closeActivity();
        }
    }

    //**********************************************************************************************
    // Trace
    //**********************************************************************************************

    /**
     * @return the trace of this context and the contexts below it as they stand now. It holds the
     *         activity's properties, secure ones masked, overlaid with the runtime properties set
     *         on this context.
     */
    ActivityTrace toActivityTrace() {
        Activity traced = getActivity();
        Map<String, String> properties = traced.getSafeProperties();
        properties.putAll(runtimeProperties);
        ActivityTrace trace = new ActivityTrace(id, traced.getName(), traced.getClass().getName(),
                status, result, startedOn, endedOn, properties);
        for (ExecutionContext child : children) {
            trace.addChild(child.toActivityTrace());
        }
        return trace;
    }

    @Override
    public String toString() {
        return "ExecutionContext[" + id + ", " + getActivity() + "]";
    }
}
