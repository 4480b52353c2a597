package com.torrotix.air.services.event;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * An event: a set of JSON properties, one of which ({@link #EVENT_TYPE_PROPERTY}) names its type.
 * Listeners are chosen by that type and by their criteria over the other properties.
 */
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The property that holds the event's type.
     */
    public static final String EVENT_TYPE_PROPERTY = "event_type_name";

    /**
     * Written and read as JSON text, since JSONObject is not serializable.
     */
    private transient JSONObject properties;

    /**
     * An event without properties; subclasses set them with setProperties.
     */
    public Event() {
        this(new JSONObject());
    }

    public Event(JSONObject properties) {
        setProperties(properties);
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = (properties == null) ? new JSONObject() : properties;
    }

    /**
     * @return the value of {@link #EVENT_TYPE_PROPERTY}, null if it is not set
     */
    public String getType() {
        return getString(EVENT_TYPE_PROPERTY);
    }

    /**
     * @return the property as text, null if the property is not set
     */
    public String getString(String name) {
        return properties.has(name) && !properties.isNull(name) ? properties.optString(name) : null;
    }

    /**
     * @return the property as a boolean; false if it is not set or not a boolean
     */
    public boolean getBoolean(String name) {
        return properties.optBoolean(name);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeUTF(properties.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            properties = new JSONObject(in.readUTF());
        }
        catch (JSONException e) {
            throw new IOException("Unreadable event properties", e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + properties;
    }
}
