/*
 * Adds the environment and resource role to the status, component, version and change type kept by
 * InventoryChange. All fields are set once in the constructor and only read through getters.
 */
package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;

/**
 * An environment specific change in inventory
 */
public class EnvironmentInventoryChange extends InventoryChange {
    private Environment environment;
    private ResourceRole role;

    /**
     * Argument order differs from ResourceInventoryChange, which takes component before status;
     * both pass them to the superclass as status, component, version, type.
     */
    public EnvironmentInventoryChange(Environment environment, ResourceRole role, 
            Status status, Component component, Version version, ChangeType changeType) {
        super(status, component, version, changeType);
        this.environment = environment;
        this.role = role;
    }

    public Environment getEnvironment() {
        return this.environment;
    }

    /**
     * Returns the ResourceRole given for this inventory change.
     */
    public ResourceRole getRole() {
        return this.role;
    }
}
