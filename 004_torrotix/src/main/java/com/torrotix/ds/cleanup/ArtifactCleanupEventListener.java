/*
 * Subscribes to the "Cleanup" event type. Each event builds a fresh ArtifactCleanupScheduledEvent
 * and runs it on the handling thread, so handleEvent returns only after the whole cleanup pass and
 * its rescheduling are done.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;

import org.apache.log4j.Logger;

public class ArtifactCleanupEventListener implements EventListener {
    private static final Logger log = Logger.getLogger(ArtifactCleanupEventListener.class);

    public Criteria[] getCriteria() {
        return null;
    }

    public String[] getEventTypes() {
        // Same text as ArtifactCleanupScheduledEvent.EVENT_TYPE, which that class writes into the
        // calendar entries it creates.
        String[] result = {"Cleanup"};
        return result;
    }

    public void handleEvent(final Event event) {
        log.info("Handling ArtifactCleanup event");

        ArtifactCleanupScheduledEvent cleanupEvent = new ArtifactCleanupScheduledEvent();
        cleanupEvent.run();
    }
}
