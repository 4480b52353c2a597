package com.torrotix.commons.xml.marshall;

/**
 * Carries the object built while unmarshalling an XML element: the engine sets it, and the caller
 * takes it from the context afterwards.
 */
public class MarshallingContext {

    private Object value;

    /**
     * The object set last, or null when none was set.
     */
    public Object get() {
        return value;
    }

    public void set(Object value) {
        this.value = value;
    }
}
