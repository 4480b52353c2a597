/*
 * Waits for one agent's connectivity response, which arrives as a distributed event. The event
 * service picks events by CRITERIA and EVENT_TYPES. handleEvent keeps only the event whose id
 * field matches this listener's id, stores its success flag and response text, and wakes any
 * thread blocked in waitForResponse. That thread then reads the outcome through isSuccess and
 * getResponse.
 */
package com.torrotix.ds.subsys.deploy.agent.management;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.air.services.event.criteria.FieldEqualsCriteria;

import org.apache.log4j.Logger;

class AgentConnectivityResponseEventListener implements AgentConnectivityResponseEventConstants, EventListener {
    private static final Criteria[] CRITERIA = new Criteria[] {
        new FieldEqualsCriteria(DISTRIBUTED_EVENT_TYPE, CONNECTIVITY_TEST_EVENT_TYPE),
    };

    private static final Logger log = Logger.getLogger(AgentConnectivityResponseEventListener.class);

    private final String id;
    private boolean success;
    private String response;
    
    AgentConnectivityResponseEventListener(String id) {
        this.id = id;
    }

    public Criteria[] getCriteria() {
        return CRITERIA;
    }

    public String[] getEventTypes() {
        return EVENT_TYPES;
    }

    /**
     * Synchronized so that the stored fields and notifyAll use the same monitor that
     * waitForResponse waits on. An exception while reading fields is logged, not passed back to
     * the event service.
     */
    public synchronized void handleEvent(Event event) {
        try {
            if (id.equals(event.getString(DISTRIBUTED_EVENT_FIELD_ID))) {
                success = event.getBoolean(DISTRIBUTED_EVENT_FIELD_SUCCESS);
                response = event.getString(DISTRIBUTED_EVENT_FIELD_RESPONSE);
                notifyAll();
            }
        }
        catch (Exception e) {
            log.error("Error processing agent connectivity test response distributed event: "
                    + event.getProperties().toString(), e);
        }
    }

    /**
     * Waits at most once. If a response was stored before the call, it returns at once. A wait of
     * zero millis blocks until notified. A timeout leaves the response null.
     */
    synchronized void waitForResponse(long maxWaitMillis) throws InterruptedException {
        if (response == null) {
            wait(maxWaitMillis);
        }
    }

    boolean isSuccess() {
        return success;
    }
    
    String getResponse() {
        // A null response, as after a timeout, is reported as the timeout text.
        return (response == null) ? TIMEOUT_RESPONSE : response;
    }
}
