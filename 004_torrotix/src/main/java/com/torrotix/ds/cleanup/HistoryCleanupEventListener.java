package com.torrotix.ds.cleanup;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;

/**
 * Listens only for the history cleanup event type.
 */
public class HistoryCleanupEventListener implements EventListener {

    /**
     * constructor
     */
    public HistoryCleanupEventListener() {
    }

    /**
     * Get the criteria for listening for events.
     * @return the criteria to use.
     * @see com.torrotix.air.services.event.EventListener#getCriteria()
     */
    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    /**
     * Get the matching event types to listen for.
     * @return the list of matching event types.
     * @see com.torrotix.air.services.event.EventListener#getEventTypes()
     */
    @Override
    public String[] getEventTypes() {
        String[] result = new String[1];
        result[0] = HistoryCleanupScheduledEvent.EVENT_TYPE;
        return result;
    }

    /**
     * Handle the incoming event.
     * @param event the incoming event to handle.
     * @see com.torrotix.air.services.event.EventListener#handleEvent(com.torrotix.air.services.event.Event)
     */
    @Override
    public void handleEvent(Event event) {
        // The incoming event's content is ignored. A new instance reschedules the next run and
        // queues a cleanup on the caller's thread.
        HistoryCleanupScheduledEvent cleanupEvent = new HistoryCleanupScheduledEvent();
        cleanupEvent.run();
    }
}
