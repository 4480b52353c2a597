package com.torrotix.air.services.event;

/**
 * Delivers each event on the sender's thread before sendEvent returns.
 */
public class SynchronousEventService extends EventService {

    @Override
    public void sendEvent(Event event) {
        deliver(event);
    }

    /**
     * Nothing is ever pending, so this returns at once.
     */
    @Override
    public void waitForShutdown() {
    }
}
