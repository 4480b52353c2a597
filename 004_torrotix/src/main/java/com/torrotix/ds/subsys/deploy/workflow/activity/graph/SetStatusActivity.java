/*
 * Activity that records a configured success or failure outcome on its parent execution context.
 * The outcome is kept as the enum's name in the configuredStatus property, and execute copies it
 * to the parent's runtime property SetStatusActivity.finalStatus before closing.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.Check;

import java.util.UUID;

public class SetStatusActivity
extends Activity {
    private static final long serialVersionUID = 0L;
    
    public final static String FINAL_STATUS_PROPERTY_NAME = "SetStatusActivity.finalStatus";

    public enum SetStatusType {
        SUCCESS, FAILURE
    }

    public static final String STATUS_PROPERTY_NAME = "configuredStatus";
    
    public SetStatusActivity(UUID id) {
        super(id);
    }
    
    
    public SetStatusActivity(String name, SetStatusType status) {
        super(name);
        setStatus(status);
    }

    
    public void setStatus(SetStatusType status) {
        Check.nonNull(status);
        setProperty(STATUS_PROPERTY_NAME, status.toString());
    }

    
    public SetStatusType getStatus() {
        String statusString = getProperty(STATUS_PROPERTY_NAME);
        // valueOf throws if the property was never set, as after the id-only constructor, or holds
        // a name other than SUCCESS or FAILURE.
        return SetStatusType.valueOf(statusString);
    }
    

    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        executionContext.getParentExecutionContext().setRuntimeProperty(
            FINAL_STATUS_PROPERTY_NAME, 
            getStatus().toString());
        return ExecutionStatus.CLOSED;
    }
}
