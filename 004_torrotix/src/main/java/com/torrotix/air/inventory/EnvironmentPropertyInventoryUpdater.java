package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;

import java.util.UUID;

/**
 * Records which version of an environment's properties for a component was last deployed.
 */
public class EnvironmentPropertyInventoryUpdater {

    private final InventoryFactory factory;

    public EnvironmentPropertyInventoryUpdater(InventoryFactory factory) {
        this.factory = factory;
    }

    /**
     * Records the version, replacing the active entry for the environment and component.
     */
    public EnvironmentPropertyInventoryEntry addEntry(UUID environmentId, UUID componentId,
            Integer propertyVersion, UUID requestId) {
        factory.deleteEnvironmentPropertyEntries(InventoryService.text(environmentId),
            InventoryService.text(componentId));
        return factory.createEnvironmentPropertyEntry(InventoryService.text(environmentId),
            InventoryService.text(componentId), propertyVersion, InventoryService.text(requestId));
    }
}
