package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;

import java.util.UUID;

/**
 * Records which version of each property sheet a resource's configuration was last deployed with.
 */
public class ResourceConfigInventoryUpdater {

    private final InventoryFactory factory;

    public ResourceConfigInventoryUpdater(InventoryFactory factory) {
        this.factory = factory;
    }

    /**
     * Records the version, replacing the active entry for the resource and path.
     */
    public ResourceConfigInventoryEntry addEntry(UUID resourceId, String propSheetPath, Integer propSheetVersion,
            UUID requestId) {
        factory.deleteResourceConfigEntries(InventoryService.text(resourceId), propSheetPath);
        return factory.createResourceConfigEntry(InventoryService.text(resourceId), propSheetPath,
            propSheetVersion, InventoryService.text(requestId));
    }
}
