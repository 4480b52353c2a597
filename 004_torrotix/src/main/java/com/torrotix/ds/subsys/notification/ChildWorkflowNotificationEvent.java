/*
 * Carries a request for an HTTP PUT notification about a child workflow. The constructor stores
 * the property context id, target URL, message template, execution status and execution result as
 * JSON properties of the event. The getters parse those values back into a UUID and enum values
 * for the listener that sends the request.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ChildWorkflowNotificationEvent extends Event {

    private static final long serialVersionUID = 412226793935606846L;
    public static final String EVENT_TYPE = "ChildWorkflowNotificationEvent";
    
    private static final String PROPERTY_CONTEXT_ID = "propertyContextId";
    private static final String URL = "url";
    private static final String MESSAGE = "message";
    private static final String STATUS = "status";
    private static final String RESULT = "result";
    
    /**
     * context must be non-null because its id is read. Any JSONException is rethrown as a
     * RuntimeException.
     */
    public ChildWorkflowNotificationEvent(PropertyContext context, String url, 
            String message, ExecutionStatus status, ExecutionResult result) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("event_type_name", EVENT_TYPE);
            properties.put(PROPERTY_CONTEXT_ID, context.getId().toString());
            properties.put(URL, url);
            properties.put(MESSAGE, message);
            // status and result are stored as enum objects. The getters pass their getString text
            // to valueOf, which throws IllegalArgumentException if the text is not a constant
            // name.
            properties.put(STATUS, status);
            properties.put(RESULT, result);
            setProperties(properties);
        } 
        catch (JSONException e) {
            throw new RuntimeException("Error setting event properties", e);
        }
    }
    
    public UUID getPropertyContextId() {
        String propertyContextIdString = getString(PROPERTY_CONTEXT_ID);
        // Throws IllegalArgumentException if the stored id is not valid UUID text.
        return UUID.fromString(propertyContextIdString);
    }
    
    public String getUrl() {
        return getString(URL);
    }
    
    public String getMessage() {
        return getString(MESSAGE);
    }
    
    public ExecutionStatus getStatus() {
        return ExecutionStatus.valueOf(getString(STATUS));
    }
    
    public ExecutionResult getResult() {
        return ExecutionResult.valueOf(getString(RESULT));
    }
}
