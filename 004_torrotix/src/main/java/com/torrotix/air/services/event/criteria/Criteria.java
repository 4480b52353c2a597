package com.torrotix.air.services.event.criteria;

import com.torrotix.air.services.event.Event;

/**
 * A condition on an event's properties that a listener asks for.
 */
public interface Criteria {

    /**
     * @return true if the event meets this condition
     */
    public boolean matches(Event event);
}
