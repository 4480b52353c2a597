/*
 * Security event for a group and a team space, sent through the inherited fire method. A null
 * group or team makes the constructor throw IllegalArgumentException, so the fields are never
 * null.
 */
package com.torrotix.security.event.eventType;

import com.torrotix.security.Group;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.event.SecurityEvent;

public class GroupRemovedFromRoleEvent extends SecurityEvent {

    private Group group;
    private TeamSpace team;

    public GroupRemovedFromRoleEvent(Group group, TeamSpace team) {
        if (group == null || team == null) {
            throw new IllegalArgumentException("Can not pass null value to event constructor");
        }
        this.group = group;
        this.team = team;
    }
    
    /**
     * @return the team
     */
    public TeamSpace getTeam() {
        return this.team;
    }
    
    /**
     * @return the group
     */
    public Group getGroup() {
        return this.group;
    }
}
