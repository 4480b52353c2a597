/*
 * Declares the storage calls for four kinds of inventory entry (environment properties, resource
 * configuration, resource versions and desired versions), each with create, lookup and delete
 * calls and an offer call for its updater. The updaters build on these in pairs.
 * DesiredInventoryUpdater creates an entry only when a lookup gives null, or deletes a component's
 * entries before creating their replacement. EnvironmentPropertyInventoryUpdater deletes before it
 * creates, so one active entry remains per environment and component.
 */
package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;

import java.util.List;
import java.util.UUID;

/**
 * Stores the inventory entries in the session of the calling thread's transaction. Ids are passed
 * as text; removing an entry ghosts it. Lookups leave out ghosted entries.
 */
public interface InventoryFactory {

    public EnvironmentPropertyInventoryEntry createEnvironmentPropertyEntry(String environmentId,
            String componentId, Integer propertyVersion, String requestId);

    public List<EnvironmentPropertyInventoryEntry> getEnvironmentPropertyEntries(String environmentId);

    /**
     * EnvironmentPropertyInventoryUpdater.addEntry calls this right before
     * createEnvironmentPropertyEntry, so the new entry replaces the old one rather than sitting
     * beside it.
     */
    public void deleteEnvironmentPropertyEntries(String environmentId, String componentId);

    /**
     * @return the updater of this kind already working in the current session, or the offered one,
     *         whose handle then runs before the session's transaction commits
     */
    public EnvironmentPropertyInventoryUpdater offerEnvironmentPropertyInventoryUpdater(
            EnvironmentPropertyInventoryUpdater updater, UpdaterExecutionHandle handle);

    public ResourceConfigInventoryEntry createResourceConfigEntry(String resourceId, String propSheetPath,
            Integer propSheetVersion, String requestId);

    public List<ResourceConfigInventoryEntry> getResourceConfigEntries(String resourceId);

    public void deleteResourceConfigEntries(String resourceId, String propSheetPath);

    public ResourceConfigInventoryUpdater offerResourceConfigInventoryUpdater(
            ResourceConfigInventoryUpdater updater, UpdaterExecutionHandle handle);

    public ResourceInventoryEntry createResourceEntry(String resourceId, String componentId, String versionId,
            String status, String requestId);

    public ResourceInventoryEntry getResourceEntry(String resourceId, String versionId, String status);

    public List<ResourceInventoryEntry> getResourceEntriesForVersion(String versionId);

    public List<ResourceInventoryEntry> getResourceEntriesForResourceAndComponent(String resourceId,
            String componentId);

    public void deleteResourceEntry(String resourceId, String versionId, String status);

    public void deleteResourceEntries(String resourceId, String componentId, String status);

    public void deleteResourceEntriesForComponent(String componentId);

    public void deleteResourceEntriesForResource(String resourceId);

    public ResourceInventoryUpdater offerResourceInventoryUpdater(ResourceInventoryUpdater updater,
            UpdaterExecutionHandle handle);

    public DesiredInventoryEntry createDesiredEntry(String environmentId, String roleId, String componentId,
            String versionId, String status, String requestId);

    /**
     * Null means no active entry matches; DesiredInventoryUpdater.addEntry then creates one, so
     * this lookup is what keeps it from recording the same desired version twice.
     */
    public DesiredInventoryEntry getDesiredEntry(String environmentId, String roleId, String versionId,
            String status);

    /**
     * May return null, in which case DesiredInventoryUpdater.removeEntry does nothing; otherwise
     * that caller ghosts the entry itself by setting its ghosted date instead of calling a delete
     * method.
     */
    public DesiredInventoryEntry getDesiredEntry(UUID entryId);

    public List<DesiredInventoryEntry> getDesiredEntriesForEnvironment(String environmentId);

    public List<DesiredInventoryEntry> getLatestDesiredEntriesForEnvironment(String environmentId);

    public List<DesiredInventoryEntry> getDesiredEntriesForDeploymentRequest(String requestId);

    public void deleteDesiredEntry(String environmentId, String roleId, String versionId, String status);

    /**
     * addUniqueEntry calls this before it creates the new entry; the status narrows the removal,
     * so the component's entries with other statuses stay.
     */
    public void deleteDesiredEntries(String environmentId, String roleId, String componentId, String status);

    /**
     * DesiredInventoryUpdater.removeEntriesForComponent passes only the component, with no
     * environment, role or status to narrow the removal.
     */
    public void deleteDesiredEntriesForComponent(String componentId);

    public DesiredInventoryUpdater offerDesiredInventoryUpdater(DesiredInventoryUpdater updater,
            UpdaterExecutionHandle handle);
}
