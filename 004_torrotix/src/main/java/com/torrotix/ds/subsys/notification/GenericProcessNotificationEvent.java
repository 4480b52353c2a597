/*
 * Announces that a process request has ended and carries only the request's id. getProcessRequest
 * turns the stored id back into a UUID and loads the request from ProcessRequestFactory.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.services.event.Event;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class GenericProcessNotificationEvent extends Event {

    private static final long serialVersionUID = 172301237103L;
    public static final String EVENT_TYPE = "GenericProcessNotificationEvent";
    
    private static final String PROCESS_REQUEST_ID = "processRequestId";

    public GenericProcessNotificationEvent(UUID processRequestId) {
        
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("event_type_name", EVENT_TYPE);
            // The UUID object is stored as it is. getProcessRequest relies on getString returning
            // its standard text form for UUID.fromString.
            eventProperties.put(PROCESS_REQUEST_ID, processRequestId);
        }
        catch (JSONException e) {
            throw new RuntimeException("Error creating event JSON", e);
        }
        setProperties(eventProperties);
    }
    
    public ProcessRequest getProcessRequest() {
        // Does a factory lookup on each call, because the event holds only the id and no request
        // object.
        UUID processRequestId = UUID.fromString(getString(PROCESS_REQUEST_ID));
        return ProcessRequestFactory.getInstance().getProcessRequest(processRequestId);
    }
}
