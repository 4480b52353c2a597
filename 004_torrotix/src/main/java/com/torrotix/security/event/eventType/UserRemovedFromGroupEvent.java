/*
 * Security event for a SecurityUser and a Group, dispatched through the inherited fire. Passing
 * null for either throws IllegalArgumentException before any field is set, so both getters return
 * non-null values.
 */
package com.torrotix.security.event.eventType;

import com.torrotix.security.Group;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.event.SecurityEvent;

public class UserRemovedFromGroupEvent extends SecurityEvent {

    private SecurityUser user;
    private Group group;

    public UserRemovedFromGroupEvent(SecurityUser user, Group group) {
        if (user == null || group == null) {
            throw new IllegalArgumentException("Can not pass null value to event constructor");
        }
        this.user = user;
        this.group = group;
    }
    
    /**
     * @return the user
     */
    public SecurityUser getUser() {
        return this.user;
    }
    
    /**
     * @return the group
     */
    public Group getGroup() {
        return this.group;
    }
}
