package com.torrotix.air.services.event;

import com.torrotix.air.services.event.criteria.Criteria;

/**
 * Receives the events of the given types that meet all of the given criteria.
 */
public interface EventListener {

    /**
     * @return the criteria an event must all meet, or null for none
     */
    public Criteria[] getCriteria();

    /**
     * @return the event types this listener receives, or null for every type
     */
    public String[] getEventTypes();

    public void handleEvent(Event event);
}
