package com.torrotix.air.workflow.trace;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What one execution context of a workflow did, as last saved: the activity's name and class,
 * status, result, start and end, its properties (the activity's, secure ones masked, overlaid
 * with the runtime properties set on the context) and the traces of its child contexts. The id is
 * the context's id. Traces are stored with their WorkflowTrace.
 */
public class ActivityTrace implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID id;
    private final String name;
    private final String activityClassName;
    private final ExecutionStatus status;
    private final ExecutionResult result;
    private final Date startedOn;
    private final Date endedOn;
    private final LinkedHashMap<String, String> properties;
    private final ArrayList<ActivityTrace> children = new ArrayList<ActivityTrace>();
    private ActivityTrace parent;
    private transient WorkflowTrace workflowTrace;

    public ActivityTrace(UUID id, String name, String activityClassName, ExecutionStatus status,
            ExecutionResult result, Date startedOn, Date endedOn, Map<String, String> properties) {
        this.id = id;
        this.name = name;
        this.activityClassName = activityClassName;
        this.status = status;
        this.result = result;
        this.startedOn = startedOn;
        this.endedOn = endedOn;
        this.properties = new LinkedHashMap<String, String>(properties);
    }

    public void addChild(ActivityTrace child) {
        children.add(child);
        child.parent = this;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public ExecutionStatus getStatus() {
        return status;
    }

    public ExecutionResult getResult() {
        return result;
    }

    public Date getStartedOn() {
        return startedOn;
    }

    public Date getEndedOn() {
        return endedOn;
    }

    /**
     * @return from the start to the end, or to now while the activity runs; 0 if it never started
     */
    public long getDurationInMillis() {
        if (startedOn == null) {
            return 0L;
        }
        long end = endedOn == null ? System.currentTimeMillis() : endedOn.getTime();
        return end - startedOn.getTime();
    }

    public String[] getPropertyNames() {
        return properties.keySet().toArray(new String[properties.size()]);
    }

    public String getPropertyValue(String name) {
        return properties.get(name);
    }

    public List<ActivityTrace> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /**
     * @return the trace of the parent context, null for the root
     */
    public ActivityTrace getParent() {
        return parent;
    }

    /**
     * @return the root of the tree this trace belongs to
     */
    public ActivityTrace getRootParent() {
        ActivityTrace result = this;
        while (result.parent != null) {
            result = result.parent;
        }
        return result;
    }

    public WorkflowTrace getWorkflowTrace() {
        return workflowTrace;
    }

    void setWorkflowTrace(WorkflowTrace workflowTrace) {
        this.workflowTrace = workflowTrace;
        for (ActivityTrace child : children) {
            child.setWorkflowTrace(workflowTrace);
        }
    }

    /**
     * @return this trace or the trace below it with the given id, or null
     */
    ActivityTrace findById(UUID traceId) {
        if (id.equals(traceId)) {
            return this;
        }
        for (ActivityTrace child : children) {
            ActivityTrace found = child.findById(traceId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @return the traces below this one, depth first, of activities of any of the classes or of
     *         their subclasses
     */
    public List<ActivityTrace> getDescendantsWithClass(Class<?>... classes) {
        List<ActivityTrace> result = new ArrayList<ActivityTrace>();
        addDescendantsWithClass(classes, result);
        return result;
    }

    private void addDescendantsWithClass(Class<?>[] classes, List<ActivityTrace> result) {
        for (ActivityTrace child : children) {
            if (child.isOfClass(classes)) {
                result.add(child);
            }
            child.addDescendantsWithClass(classes, result);
        }
    }

    private boolean isOfClass(Class<?>[] classes) {
        Class<?> tracedClass = null;
        for (Class<?> clazz : classes) {
            if (clazz.getName().equals(activityClassName)) {
                return true;
            }
            if (tracedClass == null) {
                try {
                    tracedClass = Class.forName(activityClassName, false, clazz.getClassLoader());
                }
                catch (ClassNotFoundException e) {
                    // an activity class that no longer exists can only match by name
                    continue;
                }
            }
            if (clazz.isAssignableFrom(tracedClass)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "ActivityTrace[" + name + ", " + id + "]";
    }
}
