/*
 * Announces that a process request has started and carries only the request's id. It uses the same
 * key and storage format as GenericProcessNotificationEvent; the only difference is the event type
 * name.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.services.event.Event;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class GenericProcessRequestStartNotificationEvent extends Event {

    private static final long serialVersionUID = 172301237103L;
    public static final String EVENT_TYPE = "GenericProcessRequestStartNotificationEvent";
    
    private static final String PROCESS_REQUEST_ID = "processRequestId";

    public GenericProcessRequestStartNotificationEvent(UUID processRequestId) {
        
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
        // Malformed id text makes UUID.fromString throw IllegalArgumentException before any
        // lookup. Otherwise the request is loaded from the factory on each call.
        UUID processRequestId = UUID.fromString(getString(PROCESS_REQUEST_ID));
        return ProcessRequestFactory.getInstance().getProcessRequest(processRequestId);
    }
}
