/*
 * Reacts to "Cleanup" events by running a new CleanupScheduledEvent on the calling thread, which
 * reschedules the next cleanup and then archives eligible versions.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;

import org.apache.log4j.Logger;

public class CleanupEventListener
    implements EventListener {
    private static final Logger log = Logger.getLogger(CleanupEventListener.class);

    public Criteria[] getCriteria() {
        return null;
    }

    public String[] getEventTypes() {
        // Matches CleanupScheduledEvent.EVENT_TYPE, the type its calendar entries are created
        // with.
        String[] result = {"Cleanup"};
        return result;
    }

    public void handleEvent(Event event) {
        log.info("Handling Cleanup event");
        CleanupScheduledEvent cleanupEvent = new CleanupScheduledEvent();
        cleanupEvent.run();
    }

}
