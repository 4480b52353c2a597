package com.torrotix.air.services.event;

import com.torrotix.air.services.event.criteria.Criteria;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Keeps the registered listeners and hands each event to those whose types and criteria it meets.
 * Subclasses decide where and when that happens.
 */
public abstract class EventService implements EventSender {

    private static final Logger log = Logger.getLogger(EventService.class);

    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

    /**
     * Registering a listener that is already registered has no effect.
     */
    public void registerEventListener(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts what the service needs to deliver events; nothing by default.
     */
    public void start() throws Exception {
    }

    /**
     * Stops taking events and returns once those already taken have been delivered.
     */
    public abstract void waitForShutdown();

    @Override
    public abstract void sendEvent(Event event);

    /**
     * Delivers the event on the calling thread to every listener that wants it. A listener that
     * throws is logged and the others still get the event.
     */
    protected void deliver(Event event) {
        for (EventListener listener : listeners) {
            if (wants(listener, event)) {
                try {
                    listener.handleEvent(event);
                }
                catch (Throwable t) {
                    log.error("Event listener " + listener + " failed on " + event, t);
                }
            }
        }
    }

    /**
     * @return true if the event is of one of the listener's types and meets all its criteria
     */
    protected boolean wants(EventListener listener, Event event) {
        String[] types = listener.getEventTypes();
        if (types != null) {
            String type = event.getType();
            boolean found = false;
            for (String t : types) {
                if (t != null && t.equals(type)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        Criteria[] criteria = listener.getCriteria();
        if (criteria != null) {
            for (Criteria c : criteria) {
                if (c != null && !c.matches(event)) {
                    return false;
                }
            }
        }
        return true;
    }
}
