/*
 * Security event holding one SecurityUser; the constructor throws IllegalArgumentException on
 * null, so getUser never returns null.
 */
package com.torrotix.security.event.eventType;

import com.torrotix.security.SecurityUser;
import com.torrotix.security.event.SecurityEvent;

public class UserCreatedEvent extends SecurityEvent {

    private SecurityUser user;

    public UserCreatedEvent(SecurityUser user) {
        if (user == null) {
            throw new IllegalArgumentException("Can not pass null value to event constructor");
        }
        this.user = user;
    }
    
    /**
     * @return the user
     */
    public SecurityUser getUser() {
        return this.user;
    }
}
