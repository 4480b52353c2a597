package com.torrotix.air.inventory;

import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.commons.service.ServiceRegistry;

import java.util.List;
import java.util.UUID;

import org.hibernate.Session;

/**
 * Reads and updates the inventory through the InventoryFactory registered with the
 * ServiceRegistry. All work happens in the calling thread's transaction.
 * <p>
 * The updaters are kept one of each kind per transaction: the first asked for in a transaction
 * is handed out again for the rest of it, and the changes made through it are flushed to the
 * database just before the transaction commits.
 */
public class InventoryService {

    private static final InventoryService instance = new InventoryService();

    /**
     * Writes an updater's changes out before the commit.
     */
    private static final UpdaterExecutionHandle FLUSH = new UpdaterExecutionHandle() {
        @Override
        public void execute(Session session) {
            session.flush();
        }
    };

    public static InventoryService getInstance() {
        return instance;
    }

    private InventoryService() {
    }

    /**
     * @throws IllegalStateException if no InventoryFactory is registered
     */
    private InventoryFactory getFactory() {
        InventoryFactory result = ServiceRegistry.getInstance().getInstance(InventoryFactory.class);
        if (result == null) {
            throw new IllegalStateException("No inventory factory is registered");
        }
        return result;
    }

    public ResourceInventoryUpdater getResourceInventoryUpdater() {
        InventoryFactory factory = getFactory();
        return factory.offerResourceInventoryUpdater(new ResourceInventoryUpdater(factory), FLUSH);
    }

    public DesiredInventoryUpdater getDesiredInventoryUpdater() {
        InventoryFactory factory = getFactory();
        return factory.offerDesiredInventoryUpdater(new DesiredInventoryUpdater(factory), FLUSH);
    }

    public EnvironmentPropertyInventoryUpdater getEnvironmentPropertyInventoryUpdater() {
        InventoryFactory factory = getFactory();
        return factory.offerEnvironmentPropertyInventoryUpdater(new EnvironmentPropertyInventoryUpdater(factory),
            FLUSH);
    }

    public ResourceConfigInventoryUpdater getResourceConfigInventoryUpdater() {
        InventoryFactory factory = getFactory();
        return factory.offerResourceConfigInventoryUpdater(new ResourceConfigInventoryUpdater(factory), FLUSH);
    }

    public List<ResourceInventoryEntry> getResourceEntriesForVersion(String versionId) {
        return getFactory().getResourceEntriesForVersion(versionId);
    }

    /**
     * @return the active entries, oldest first
     */
    public List<ResourceInventoryEntry> getResourceEntriesForResourceAndComponent(String resourceId,
            String componentId) {
        return getFactory().getResourceEntriesForResourceAndComponent(resourceId, componentId);
    }

    public List<ResourceConfigInventoryEntry> getResourceConfigEntries(String resourceId) {
        return getFactory().getResourceConfigEntries(resourceId);
    }

    public List<EnvironmentPropertyInventoryEntry> getEnvironmentPropEntries(String environmentId) {
        return getFactory().getEnvironmentPropertyEntries(environmentId);
    }

    public DesiredInventoryEntry getDesiredEntry(UUID entryId) {
        return getFactory().getDesiredEntry(entryId);
    }

    public DesiredInventoryEntry getDesiredEntry(String environmentId, String roleId, String versionId,
            String status) {
        return getFactory().getDesiredEntry(environmentId, roleId, versionId, status);
    }

    /**
     * @return the active entries, newest first
     */
    public List<DesiredInventoryEntry> getDesiredEntriesForEnvironment(String environmentId) {
        return getFactory().getDesiredEntriesForEnvironment(environmentId);
    }

    /**
     * @return for each component, the active entries made last
     */
    public List<DesiredInventoryEntry> getLatestDesiredEntriesForEnvironment(String environmentId) {
        return getFactory().getLatestDesiredEntriesForEnvironment(environmentId);
    }

    public List<DesiredInventoryEntry> getDesiredEntriesForDeploymentRequest(String requestId) {
        return getFactory().getDesiredEntriesForDeploymentRequest(requestId);
    }

    static String text(UUID id) {
        return (id == null) ? null : id.toString();
    }
}
