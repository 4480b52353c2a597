/*
 * Carries the id of an application process request as a JSON event property, for the start of a
 * request, and loads the request back from that id. It mirrors the completion event but stores the
 * id under its own key, processRequestId.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.services.event.Event;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Event to monitor start notification events for ApplicationProcesses
 */
public class ApplicationProcessRequestStartNotificationEvent extends Event {

    /** Serial UID */
    private static final long serialVersionUID = 172301237102L;

    /** Event type*/
    public static final String EVENT_TYPE = "ApplicationProcessRequestStartNotificationEvent";

    private static final String PROCESS_REQUEST_ID = "processRequestId";

    public ApplicationProcessRequestStartNotificationEvent(UUID processRequestId) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("event_type_name",
                    ApplicationProcessRequestStartNotificationEvent.EVENT_TYPE);
            eventProperties.put(PROCESS_REQUEST_ID, processRequestId);
        }
        catch (JSONException e) {
            // Any JSON error becomes an unchecked exception, so construction either yields a
            // complete event or fails.
            throw new RuntimeException("Error creating event JSON", e);
        }
        this.setProperties(eventProperties);
    }

    public ApplicationProcessRequest getApplicationProcessRequest() {
        // Reads the key written by the constructor; a value not in UUID form makes fromString
        // throw IllegalArgumentException.
        UUID applicationProcessRequestId = UUID.fromString(this.getString(PROCESS_REQUEST_ID));
        return getDeployRuntimeFactory().getApplicationProcessRequest(applicationProcessRequestId);
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
