package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.ResourceInventoryEntry;

import java.util.Date;
import java.util.UUID;

/**
 * Records which versions are on which resources. Changes go into the current transaction's
 * session at once.
 */
public class ResourceInventoryUpdater {

    private final InventoryFactory factory;

    public ResourceInventoryUpdater(InventoryFactory factory) {
        this.factory = factory;
    }

    /**
     * Records the version on the resource with the status; an active entry for the same resource,
     * version and status is kept and returned instead.
     */
    public ResourceInventoryEntry addEntry(UUID resourceId, UUID componentId, UUID versionId, String status,
            UUID requestId) {
        ResourceInventoryEntry result = factory.getResourceEntry(InventoryService.text(resourceId), InventoryService.text(versionId), status);
        if (result == null) {
            result = factory.createResourceEntry(InventoryService.text(resourceId), InventoryService.text(componentId), InventoryService.text(versionId), status,
                InventoryService.text(requestId));
        }
        return result;
    }

    /**
     * Records the version on the resource as the only one of its component with the status: the
     * component's other active entries with that status on the resource are removed.
     */
    public ResourceInventoryEntry addUniqueEntry(UUID resourceId, UUID componentId, UUID versionId,
            String status, UUID requestId) {
        factory.deleteResourceEntries(InventoryService.text(resourceId), InventoryService.text(componentId), status);
        return factory.createResourceEntry(InventoryService.text(resourceId), InventoryService.text(componentId), InventoryService.text(versionId), status,
            InventoryService.text(requestId));
    }

    public void removeEntry(UUID resourceId, UUID versionId, String status) {
        factory.deleteResourceEntry(InventoryService.text(resourceId), InventoryService.text(versionId), status);
    }

    /**
     * Removes every active entry of the component on the resource, whatever its status.
     */
    public void removeEntriesForResourceAndComponent(UUID resourceId, UUID componentId) {
        long now = new Date().getTime();
        for (ResourceInventoryEntry entry
                : factory.getResourceEntriesForResourceAndComponent(InventoryService.text(resourceId), InventoryService.text(componentId))) {
            entry.setGhostedDate(now);
        }
    }

    public void removeEntriesForComponent(UUID componentId) {
        factory.deleteResourceEntriesForComponent(InventoryService.text(componentId));
    }

    public void removeEntriesForResource(UUID resourceId) {
        factory.deleteResourceEntriesForResource(InventoryService.text(resourceId));
    }
}
