/*
 * Links a resource, given by a string ID, to a team and a resource role, both held only as UUIDs.
 */
package com.torrotix.ds.upgrade.upgrade50;

import java.util.UUID;

public class MigrationResourceTeamMapping50 {
    private String resourceId;
    private UUID teamId;
    private UUID resourceRoleId;
    
    /**
     * Only the team's ID is taken, and a null team throws here.
     */
    public MigrationResourceTeamMapping50(MigrationTeam50 team, UUID resourceRoleId, String resourceId) {
        this.resourceId = resourceId;
        this.teamId = team.getId();
        this.resourceRoleId = resourceRoleId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public UUID getResourceRoleId() {
        return resourceRoleId;
    }
}
