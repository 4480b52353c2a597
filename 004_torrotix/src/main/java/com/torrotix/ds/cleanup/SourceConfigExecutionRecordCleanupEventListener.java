/*
 * Subscribes to the version import cleanup event type and handles each event by running a
 * SourceConfigExecutionRecordCleanupScheduledEvent on the calling thread, which reschedules the
 * next cleanup and then prunes records.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;

import org.apache.log4j.Logger;

public class SourceConfigExecutionRecordCleanupEventListener implements EventListener {
    private static final Logger log = Logger.getLogger(SourceConfigExecutionRecordCleanupEventListener.class);

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        String[] result = { SourceConfigExecutionRecordCleanupScheduledEvent.EVENT_TYPE };

        return result;
    }

    @Override
    public void handleEvent(Event event) {
        log.info("Handling Cleanup event");
        Runnable cleanupHandler = new SourceConfigExecutionRecordCleanupScheduledEvent();
        // Run directly rather than on a new thread, so handleEvent returns only after the cleanup
        // finishes or throws.
        cleanupHandler.run();
    }

}
