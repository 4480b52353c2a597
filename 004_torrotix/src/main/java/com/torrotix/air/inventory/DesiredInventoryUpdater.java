package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.DesiredInventoryEntry;

import java.util.Date;
import java.util.UUID;

/**
 * Records which versions environments should have. Changes go into the current transaction's
 * session at once. A null role stands for the whole environment.
 */
public class DesiredInventoryUpdater {

    private final InventoryFactory factory;

    public DesiredInventoryUpdater(InventoryFactory factory) {
        this.factory = factory;
    }

    /**
     * Records the version as desired with the status; an active entry for the same environment,
     * role, version and status is kept and returned instead.
     */
    public DesiredInventoryEntry addEntry(UUID environmentId, UUID roleId, UUID componentId, UUID versionId,
            String status, UUID requestId) {
        DesiredInventoryEntry result = factory.getDesiredEntry(InventoryService.text(environmentId),
            InventoryService.text(roleId), InventoryService.text(versionId), status);
        if (result == null) {
            result = factory.createDesiredEntry(InventoryService.text(environmentId),
                InventoryService.text(roleId), InventoryService.text(componentId),
                InventoryService.text(versionId), status, InventoryService.text(requestId));
        }
        return result;
    }

    /**
     * Records the version as the only desired one of its component with the status: the
     * component's other active entries with that status for the environment and role are removed.
     */
    public DesiredInventoryEntry addUniqueEntry(UUID environmentId, UUID roleId, UUID componentId,
            UUID versionId, String status, UUID requestId) {
        factory.deleteDesiredEntries(InventoryService.text(environmentId), InventoryService.text(roleId),
            InventoryService.text(componentId), status);
        return factory.createDesiredEntry(InventoryService.text(environmentId), InventoryService.text(roleId),
            InventoryService.text(componentId), InventoryService.text(versionId), status,
            InventoryService.text(requestId));
    }

    /**
     * Removes the active entry with the id; nothing if there is none.
     */
    public void removeEntry(UUID entryId) {
        DesiredInventoryEntry entry = factory.getDesiredEntry(entryId);
        if (entry != null) {
            entry.setGhostedDate(new Date().getTime());
        }
    }

    public void removeEntry(UUID environmentId, UUID roleId, UUID versionId, String status) {
        factory.deleteDesiredEntry(InventoryService.text(environmentId), InventoryService.text(roleId),
            InventoryService.text(versionId), status);
    }

    public void removeEntriesForComponent(UUID componentId) {
        factory.deleteDesiredEntriesForComponent(InventoryService.text(componentId));
    }
}
