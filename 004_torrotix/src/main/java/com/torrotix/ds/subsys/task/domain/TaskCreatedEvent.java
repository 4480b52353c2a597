package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.services.event.Event;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Encapsulates handling the TaskCreated business event, including producing the
 * event and reading an external event of this type.
 */
public class TaskCreatedEvent {
    
    /** 
     * This value represents the event_type identifier for generating and 
     * interpreting the TaskCreated business event.
     */
    public static final String EVENT_TYPE = "DeployServer.TaskCreated";
    
    /**
     * These keys are shared by newEvent() and the reading constructor. Renaming one breaks reading
     * of events written with the other.
     */
    public static final String TASK_ID_PROPERTY =     "TaskId";
    public static final String NAME_PROPERTY =        "Name";
    public static final String TYPE_PROPERTY =        "Type";
    
    private final UUID taskId;
    private final String name;

    /**
     * Create the event since we are originating it.
     * 
     * @param task Task that is created.
     * 
     * @throws JSONException
     *
     */
    static Event newEvent(Task task) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event_type_name", EVENT_TYPE);
        json.put(TASK_ID_PROPERTY, task.getId());
        json.put(NAME_PROPERTY, task.getName());
        
        return new Event(json);
    }

    /**
     * @param event an event of type {@link #EVENT_TYPE}
     */
    public TaskCreatedEvent(Event event) {
        // Events of any other type are rejected with IllegalArgumentException.
        if (!EVENT_TYPE.equals(event.getType())) {
            throw new IllegalArgumentException("Event is not a TaskCreatedEvent." +
                " Expected type " + EVENT_TYPE + " and found " + event.getType());
        }

        String taskIdString = event.getString(TASK_ID_PROPERTY);
        // UUID.fromString() throws IllegalArgumentException on a malformed ID and
        // NullPointerException on a missing one.
        this.taskId = UUID.fromString(taskIdString);
        this.name = event.getString(NAME_PROPERTY);
    }
    
    /**
     * @return the ID of the the created task.
     */
    public UUID getTaskId() {
        return this.taskId;
    }
    
    /**
     * 
     * @return the created task's name
     */
    public String getName() {
        return this.name;
    }
}
