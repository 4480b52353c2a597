/*
 * Links one action to an optional resource role id, storing the action only as its action name and
 * type name.
 */
package com.torrotix.ds.upgrade.upgrade50;

import java.util.UUID;

public class MigrationRoleActionMapping50 {

    private String actionName;
    private String resourceTypeName;
    private UUID resourceRoleId;

    public MigrationRoleActionMapping50(MigrationAction50 action, UUID resourceRoleId) {
        this(action.getActionName(), action.getTypeName(), resourceRoleId);
    }

    public MigrationRoleActionMapping50(String actionName, String resourceTypeName, UUID resourceRoleId) {
        this.actionName = actionName;
        this.resourceTypeName = resourceTypeName;
        this.resourceRoleId = resourceRoleId;
    }

    /**
     * Resolves the action again from the stored type and action names on every call, instead of
     * holding the action object.
     */
    public MigrationAction50 getAction() {
        return MigrationAction50.getAction(this.resourceTypeName, this.actionName);
    }

    public UUID getResourceRoleId() {
        return this.resourceRoleId;
    }
}
