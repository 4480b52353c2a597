package com.torrotix.air.workflow;

import java.io.Serializable;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Told once when a workflow completes. A listener is stored with its workflow, so it keeps what
 * it needs as string properties; getWorkflow gives the completed workflow while onCompleted runs.
 */
public abstract class WorkflowEventListener implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    private transient Workflow workflow;

    public WorkflowEventListener() {
    }

    /**
     * @param event its source is the completed Workflow
     */
    public abstract void onCompleted(EventObject event);

    public String getProperty(String name) {
        return properties.get(name);
    }

    /**
     * A null value removes the property.
     */
    public void setProperty(String name, String value) {
        if (value == null) {
            properties.remove(name);
        }
        else {
            properties.put(name, value);
        }
    }

    /**
     * @return the workflow this listener is told about, set by the runtime before onCompleted
     */
    public Workflow getWorkflow() {
        return workflow;
    }

    void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }
}
