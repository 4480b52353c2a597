/*
 * Carries an application process request id as a JSON event property and turns it back into the
 * request object on demand. The constructor writes the id, and getApplicationProcessRequest reads
 * it back as a string, parses it and loads the request through the deploy runtime factory.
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
 * Event to monitor notification events for ApplicationProcesses
 */
public class ApplicationProcessNotificationEvent extends Event {

    /** Serial UID */
    private static final long serialVersionUID = 172301237102L;

    /** Event type*/
    public static final String EVENT_TYPE = "ApplicationProcessNotificationEvent";

    private static final String APPLICATION_PROCESS_REQUEST_ID = "applicationProcessRequestId";

    public ApplicationProcessNotificationEvent(UUID applicationProcessRequestId) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("event_type_name", ApplicationProcessNotificationEvent.EVENT_TYPE);
            eventProperties.put(APPLICATION_PROCESS_REQUEST_ID, applicationProcessRequestId);
        }
        catch (JSONException e) {
            // Wraps the checked JSON error so that the constructor declares no checked exception.
            throw new RuntimeException("Error creating event JSON", e);
        }
        this.setProperties(eventProperties);
    }

    public ApplicationProcessRequest getApplicationProcessRequest() {
        // The id is read back through its string form; a value not in UUID form makes fromString
        // throw IllegalArgumentException.
        UUID applicationProcessRequestId = UUID.fromString(this.getString(APPLICATION_PROCESS_REQUEST_ID));
        return getDeployRuntimeFactory().
                    getApplicationProcessRequest(applicationProcessRequestId);
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
