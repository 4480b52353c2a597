/*
 * Handles CleanupRestCallLog events by running the REST call log cleanup directly on the calling
 * thread.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;

import org.apache.log4j.Logger;

public class CleanupRestCallLogEventListener implements EventListener {

    private static final Logger log = Logger.getLogger(CleanupRestCallLogEventListener.class);

    public Criteria[] getCriteria() {
        // Criteria not needed. We ONLY care about the event.
        return null;
    }

    public String[] getEventTypes() {
        // Must match CleanupRestCallLogScheduledEvent.EVENT_TYPE, which names the calendar entries
        // it schedules.
        return new String[] { "CleanupRestCallLog" };
    }

    public void handleEvent(Event event) {
        log.info("Handling Cleanup Rest Call Log event");

        CleanupRestCallLogScheduledEvent cleanupEvent = new CleanupRestCallLogScheduledEvent();
        // run is called directly, not on a new thread, so handleEvent returns only after deletion
        // and rescheduling finish.
        cleanupEvent.run();
    }
}
