/*
 * Links calendar events of the WaterMark type to the collection job: each such event runs a fresh
 * WaterMarkCollectionScheduledEvent on the handling thread.
 */
package com.torrotix.ds.rcl.tracking;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;

import org.apache.log4j.Logger;

public class WaterMarkEventListener implements EventListener {
    private static final Logger log = Logger.getLogger(WaterMarkEventListener.class);
    
    
    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        String[] result = {WaterMarkCollectionScheduledEvent.EVENT_TYPE}; 
        return result;
    }

    @Override
    public void handleEvent(Event event) {
        log.trace("Handling WaterMark collection event");
        // run catches and logs its own failures, so this handler returns normally even when
        // collection fails.
        WaterMarkCollectionScheduledEvent cleanupEvent = new WaterMarkCollectionScheduledEvent();
        cleanupEvent.run();
    }

}
