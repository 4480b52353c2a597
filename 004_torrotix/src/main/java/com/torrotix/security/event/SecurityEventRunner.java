/*
 * Wraps a listener and an event list as Runnable work; run calls handle with the list reference
 * given at construction.
 */
package com.torrotix.security.event;

import java.util.List;

public class SecurityEventRunner implements Runnable {

    private List<SecurityEvent> events;
    private SecurityEventListener listener;
    
    public SecurityEventRunner(SecurityEventListener listener, List<SecurityEvent> events) {
        this.events = events;
        this.listener = listener;
    }
    
    @Override
    public void run() {
        this.listener.handle(this.events);
    }
}
