/*
 * Base holder for one inventory change, storing its status, component and version and whether the
 * change adds or removes inventory. Values are fixed at construction and exposed through getters.
 */
package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.status.Status;

/**
 * A change in inventory
 */
public abstract class InventoryChange {
    private Status status;
    private Version version;
    private Component component;
    private ChangeType changeType;

    /**
     * ADD and REMOVE are the only two change kinds.
     */
    public static enum ChangeType {
        ADD,
        REMOVE
    }

    /**
     * Describes which InventoryChanges to pick up.
     */
    public static enum ChangeSelection {
        ALL_SELECTED_WITHOUT_STATUS,
        ALL_WITH_STATUS,
        ALL_SELECTED_WITH_STATUS,
        ALL_SELECTED,
        ALL_NOT_IN_SNAPSHOT
    }

    /**
     * Arguments are stored as given, without null checks, so the getters can return null.
     */
    public InventoryChange(Status status, Component component, 
            Version version, ChangeType changeType) {
        this.status = status;
        this.component = component;
        this.version = version;
        this.changeType = changeType;
    }

    public Status getStatus() {
        return this.status;
    }

    public Version getVersion() {
        return this.version;
    }

    public Component getComponent() {
        return this.component;
    }

    public ChangeType getChangeType() {
        return this.changeType;
    }

}
