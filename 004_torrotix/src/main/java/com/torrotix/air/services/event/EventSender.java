package com.torrotix.air.services.event;

/**
 * Something events can be given to for delivery.
 */
public interface EventSender {

    public void sendEvent(Event event);
}
