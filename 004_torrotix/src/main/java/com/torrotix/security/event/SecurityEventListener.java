/*
 * Receives a whole batch of SecurityEvent objects in one handle call.
 */
package com.torrotix.security.event;

import java.util.List;

public interface SecurityEventListener {
    
    public void handle(List<SecurityEvent> events);
}
