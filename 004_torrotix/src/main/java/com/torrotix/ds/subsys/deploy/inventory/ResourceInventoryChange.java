/*
 * Inventory change tied to one resource and the component process involved, on top of the shared
 * status, component, version and change type.
 */
package com.torrotix.ds.subsys.deploy.inventory;

import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.resource.domain.Resource;

/**
 * A resource specific change in inventory
 */
public class ResourceInventoryChange extends InventoryChange {
    private Resource resource;
    private ComponentProcess componentProcess;

    /**
     * Parameter order is resource, process, component, status, version, type; the superclass
     * receives status, component, version, type.
     */
    public ResourceInventoryChange(Resource resource, 
            ComponentProcess componentProcess, Component component, 
            Status status, Version version, ChangeType changeType) {
        super(status, component, version, changeType);
        this.resource = resource;
        this.componentProcess = componentProcess;
    }

    public Resource getResource() {
        return this.resource;
    }

    public ComponentProcess getComponentProcess() {
        return this.componentProcess;
    }

    @Override
    public String toString() {
        // Builds six newline-separated "Label: value" lines; null fields print as "null" through
        // string concatenation.
        return "Resource: " + resource + "\n" +
                "Component: " + getComponent() + "\n" +
                "Version: " + getVersion() + "\n" + 
                "ChangeType: " + getChangeType() + "\n" + 
                "Status: " + getStatus() + "\n" + 
                "ComponentProcess: " + componentProcess;
    }
}
