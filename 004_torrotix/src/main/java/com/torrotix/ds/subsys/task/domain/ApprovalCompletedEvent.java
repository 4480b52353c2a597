/*
 * Builds and reads events that announce a completed approval. newEvent writes the event type and
 * the approval id into a JSON payload. The constructor checks that type, then parses the id back
 * into a UUID.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.services.event.Event;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ApprovalCompletedEvent {
    public static final String EVENT_TYPE = "uDeploy.ApprovalCompleted";
    public static final String APPROVAL_ID_PROPERTY = "approvalId";

    private final UUID approvalId;

    public static Event newEvent(Approval approval) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event_type_name", EVENT_TYPE);
        // The UUID object is put as is; the constructor later reads the value back with getString
        // and parses it with UUID.fromString.
        json.put(APPROVAL_ID_PROPERTY, approval.getId());
        return new Event(json);
    }

    public ApprovalCompletedEvent(Event event) {
        // An event of any other type is rejected rather than read with the wrong layout.
        if (!EVENT_TYPE.equals(event.getType())) {
            throw new IllegalArgumentException("Event is not an ApprovalCompletedEvent."
                    + " Expected type " + EVENT_TYPE + " and found " + event.getType());
        }
        String approvalIdString = event.getString(APPROVAL_ID_PROPERTY);
        // Throws IllegalArgumentException if the stored id is not a valid UUID string.
        this.approvalId = UUID.fromString(approvalIdString);
    }

    public UUID getApprovalId() {
        return this.approvalId;
    }
}
