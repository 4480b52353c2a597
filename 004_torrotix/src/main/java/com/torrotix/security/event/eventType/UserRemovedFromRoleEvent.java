/*
 * Security event for a SecurityUser and a TeamSpace, dispatched through the inherited fire. A null
 * user or team throws IllegalArgumentException in the constructor, leaving no way to hold null
 * fields.
 */
package com.torrotix.security.event.eventType;

import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.event.SecurityEvent;

public class UserRemovedFromRoleEvent extends SecurityEvent {

    private SecurityUser user;
    private TeamSpace team;

    public UserRemovedFromRoleEvent(SecurityUser user, TeamSpace team) {
        if (user == null || team == null) {
            throw new IllegalArgumentException("Can not pass null value to event constructor");
        }
        this.user = user;
        this.team = team;
    }
    
    /**
     * @return the user
     */
    public SecurityUser getUser() {
        return this.user;
    }
    
    /**
     * @return the team
     */
    public TeamSpace getTeam() {
        return this.team;
    }
}
