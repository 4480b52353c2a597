/*
 * Subscribes to the "CleanupAuditLogs" event type. Each event runs a new
 * CleanupAuditLogsScheduledEvent synchronously on the handling thread, which deletes old log
 * entries and then schedules the next run.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;

import org.apache.log4j.Logger;

public class CleanupAuditLogsEventListener implements EventListener {
    private static final Logger log = Logger.getLogger(CleanupAuditLogsEventListener.class);

    public Criteria[] getCriteria() {
        return null;
    }

    public String[] getEventTypes() {
        // Same text as CleanupAuditLogsScheduledEvent.EVENT_TYPE, the value put in the event data
        // of entries that class schedules.
        String[] result = {"CleanupAuditLogs"};
        return result;
    }

    public void handleEvent(final Event event) {
        log.info("Handling Cleanup Rest Call Log event");

        CleanupAuditLogsScheduledEvent cleanupEvent = new CleanupAuditLogsScheduledEvent();
        cleanupEvent.run();
    }
}
