/*
 * Batches security events per thread. The first fire on a thread creates the list, hands one
 * SecurityEventRunner per configured listener to fireEventOnCommit, and queues finally work that
 * resets the list; each fire then appends itself. Without configured listeners, fire records
 * nothing.
 */
package com.torrotix.security.event;

import com.torrotix.security.SecurityConfiguration;

import java.util.ArrayList;
import java.util.List;

public class SecurityEvent {
    
    private final static ThreadLocal<List<SecurityEvent>> events = new ThreadLocal<List<SecurityEvent>>();

    public void fire() {
        if (SecurityConfiguration.getInstance().hasEventListeners()) {
            List<SecurityEventListener> listeners = SecurityConfiguration.getInstance().getEventListeners();
            if (events.get() == null) {
                events.set(new ArrayList<SecurityEvent>());
                for (SecurityEventListener listener : listeners) {
                    SecurityConfiguration.getEventFactory().fireEventOnCommit(new SecurityEventRunner(listener, events.get()));
                }
                SecurityConfiguration.getEventFactory().queueFinallyWork(new Runnable() {

                    @Override
                    public void run() {
                        events.set(null);
                    }
                });
            }
            // All runners hold this same list, so events added later on the thread still reach
            // them.
            events.get().add(this);
        }
    }
}
