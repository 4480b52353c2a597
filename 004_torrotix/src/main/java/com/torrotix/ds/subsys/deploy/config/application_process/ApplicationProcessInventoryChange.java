/*
 * Describes one inventory change for one component: a status name, whether entries are added or
 * removed, and which of the component's versions are affected. updateInventory first builds a
 * version list with getVersionList, which dispatches on changeSelection to a selection helper. For
 * ADD it then writes desired inventory entries, an environment property inventory entry and a
 * snapshot entry; for any other change type it removes matching desired entries. The selection
 * helpers read the environment's current desired entries from InventoryService and resolve
 * versions through factories obtained from FactoryLookup. Only ids, names and enum values are
 * stored, and equals and hashCode compare all four of them.
 */
package com.torrotix.ds.subsys.deploy.config.application_process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange.ChangeSelection;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange.ChangeType;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.ObjectUtils;

public class ApplicationProcessInventoryChange implements Serializable {
    /**
     * Status under which the deployed snapshot is recorded: updateInventory adds it as a unique
     * entry whose component is the application id and whose version is the snapshot id.
     */
    public final static String SNAPSHOT_INVENTORY_STATUS = "_DEPLOYED_SNAPSHOT";
    public static final long serialVersionUID = 123125214L;
    
    private UUID componentId;
    private String statusName;
    private ChangeType changeType;
    private ChangeSelection changeSelection;
    
    /**
     * Each argument goes through Check.nonNull before it is stored. equals and hashCode
     * dereference all four fields without their own null checks.
     */
    public ApplicationProcessInventoryChange(UUID componentId, String statusName, ChangeType changeType,
            ChangeSelection changeSelection) {
        Check.nonNull(componentId, "component id");
        Check.nonNull(statusName, "status name");
        Check.nonNull(changeType, "change type");
        Check.nonNull(changeSelection, "change selection");
        this.componentId = componentId;
        this.statusName = statusName;
        this.changeType = changeType;
        this.changeSelection = changeSelection;
    }
    
    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    public UUID getComponentId() {
        return this.componentId;
    }
    
    /**
     * The component is looked up by id on every call rather than held in a field, so each call
     * goes back to the component factory.
     */
    public Component getComponent() {
        return getComponentFactory().getComponentForId(componentId);
    }

    public String getStatusName() {
        return statusName;
    }
    
    public ChangeType getChangeType() {
        return changeType;
    }
    
    public ChangeSelection getChangeSelection() {
        return changeSelection;
    }
    
    /**
     * Updates the inventory for the given application process request.
     */
    public void updateInventory(ApplicationProcessRequest request,
            List<DesiredInventoryEntry> desiredInventoryEntries) {
        final InventoryService service = InventoryService.getInstance();
        final Environment environment = request.getEnvironment();
        final Component component = getComponent();
        final Snapshot snapshot = request.getSnapshot();
        // The status is resolved by name, and its isUnique flag later decides between
        // addUniqueEntry and addEntry.
        final Status status = getStatusFactory().getInventoryStatus(this.statusName);
        
        final UUID environmentId = environment.getId();
        final UUID componentId = component.getId();
        final UUID applicationId = environment.getApplication().getId();
        // Stays null when the request carries no snapshot, which skips the snapshot entry written
        // at the end of the ADD branch.
        UUID snapshotId = null;
        if (snapshot != null) {
            snapshotId = snapshot.getId();
        }
        
        List<Version> versionList = getVersionList(request);
        
        // After the loop this holds the last entry in the list whose component uuid equals the
        // application id. ObjectUtils.equals tolerates entries whose component uuid is null.
        DesiredInventoryEntry lastDeployedSnapshotEntry = null;
        Snapshot latestSnapshot = environment.getLatestSnapshot(desiredInventoryEntries);
        for (DesiredInventoryEntry entry : desiredInventoryEntries) {
            if (ObjectUtils.equals(entry.getComponentUuid(), applicationId)) {
                lastDeployedSnapshotEntry = entry;
            }
        }
        
        
        // The ADD branch runs its snapshot-entry removal, property inventory and snapshot entry
        // steps once for each version in the list. An empty version list changes nothing at all.
        for (Version version : versionList) {
            UUID versionId = version.getId();
            if (ChangeType.ADD.equals(changeType)) {
                DeploymentRequest deploymentRequest = request.getDeploymentRequest();
                PropertyContext context = request.getContext();

                UUID requestId = deploymentRequest.getId();
                
                // The previous application-level snapshot entry is removed only if the latest
                // snapshot for these entries includes this component and such an entry was found
                // above.
                if (latestSnapshot != null && latestSnapshot.getComponentsWithVersions().contains(component)) {
                    if (lastDeployedSnapshotEntry != null) {
                        service.getDesiredInventoryUpdater().removeEntry(lastDeployedSnapshotEntry.getId());
                    }
                }
                
                // if "only changed versions" is checked, and the version already has a desired
                // entry with this status, don't add.
                if (!request.isOnlyChanged() || service.getDesiredEntry(environmentId
                        .toString(), null, versionId.toString(), statusName) == null) {
                    // A unique entry is used only when the status is unique and the version type
                    // is FULL. Every other combination, including a unique status on a non-FULL
                    // version, goes through addEntry.
                    if (status.isUnique() && version.getType().equals(Version.VersionType.FULL)) {
                        service.getDesiredInventoryUpdater()
                                    .addUniqueEntry(environmentId, null, componentId, versionId, statusName,
                                            requestId);
                    } else {
                        service.getDesiredInventoryUpdater()
                                    .addEntry(environmentId, null, componentId, versionId, statusName,
                                            requestId);
                    }
                }
                    
                // The context maps property sheet paths to versions, so this path is the key for
                // the environment's property sheet for this component.
                String path = VCPathHelper.getInstance().getPathForEnvironmentComponentProperties(environment, component);
                Integer propSheetVersion = context.getVersionForPropSheetPath(path);
    
                // inventory for the property sheet is added only if the context holds
                // a version for the sheet's path
                if (propSheetVersion != null) {
                    PropSheet envPropSheet = 
                        environment.getPropertiesForComponent(component, propSheetVersion);
                    // The entry stores the sheet's relative version from its persistence data, not
                    // the context version used to load the sheet.
                    service.getEnvironmentPropertyInventoryUpdater()
                            .addEntry(environmentId, componentId, envPropSheet
                                    .getPersistenceData().getRelativeVersion(), requestId);
                }
                
                // Uses the application id as the component and the snapshot id as the version,
                // under SNAPSHOT_INVENTORY_STATUS, keyed to this request's id.
                if (snapshotId != null) {
                    service.getDesiredInventoryUpdater()
                                .addUniqueEntry(environmentId, null, applicationId, snapshotId,
                                        SNAPSHOT_INVENTORY_STATUS, requestId);
                }
            }
            else {
                // Removal compares against the entries passed in, not a fresh read from the
                // service, and removes with each matching entry's own role uuid. For example, if
                // versions v1 and v2 are selected and the list holds v1 under two roles with this
                // status, two removals are made for v1.
                for (DesiredInventoryEntry desiredEntry : desiredInventoryEntries) {
                    if (desiredEntry.getVersionUuid().equals(versionId)
                            && desiredEntry.getStatus().equals(statusName)) {
                        service.getDesiredInventoryUpdater().removeEntry(environmentId, 
                                desiredEntry.getRoleUuid(), versionId, statusName);
                    }
                }
            }
        }
        
    }
    
    /**
     * Any ChangeSelection value without a case here leaves the empty list, so updateInventory then
     * does nothing.
     */
    private List<Version> getVersionList(ApplicationProcessRequest request) {
        List<Version> versionList = new ArrayList<Version>();
        
        switch (changeSelection) {
            case ALL_NOT_IN_SNAPSHOT:
                versionList = getVersionsForAllNotInSnapshot(request);
                break;
            case ALL_SELECTED:
                versionList = getVersionsForAllSelected(request);
                break;
            case ALL_SELECTED_WITH_STATUS:
                versionList = getVersionsForAllSelectedWithStatus(request);
                break;
            case ALL_SELECTED_WITHOUT_STATUS:
                versionList = getVersionsForAllSelectedWithoutStatus(request);
                break;
            case ALL_WITH_STATUS:
                versionList = getVersionsForAllWithStatus(request);
                break;
        }
        
        return versionList;
    }
    
    /**
     * Returns the versions currently desired for this component under this status that the
     * request's snapshot does not contain. For example, with entries for v1, v2 and v3 and a
     * snapshot holding only v1, it returns v2 and v3. A missing snapshot throws a
     * TranslatableException, so this selection cannot be used without one.
     */
    private List<Version> getVersionsForAllNotInSnapshot(ApplicationProcessRequest request) {
        List<Version> versionList = new ArrayList<Version>();
        
        Component component = getComponent();
        String environmentId = request.getEnvironment().getId().toString();
        
        List<DesiredInventoryEntry> currentDesiredEntries = InventoryService.getInstance()
                .getDesiredEntriesForEnvironment(environmentId);
        Snapshot snapshot = request.getSnapshot();
        
        if (snapshot == null) {
            throw new TranslatableException("This process includes rollback steps which " +
            		"require a snapshot, but no snapshot was provided.");
        }
        List<Version> snapshotVersions = snapshot.getVersionsForComponent(component);
        // The version ids are collected into a set so that each desired entry is checked with a
        // single contains call.
        Set<UUID> snapshotVersionIds = new HashSet<UUID>();
        for (Version version : snapshotVersions) {
            snapshotVersionIds.add(version.getId());
        }
        
        for (DesiredInventoryEntry entry : currentDesiredEntries) {
            if (entry.getComponentUuid().equals(componentId) 
                    && entry.getStatus().equals(statusName)
                    && !snapshotVersionIds.contains(entry.getVersionUuid())) {
                Version version = 
                    getDeployConfigFactory().getVersionForId(entry.getVersionUuid());
                versionList.add(version);
            }
        }
        
        return versionList;
    }
    
    private List<Version> getVersionsForAllSelected(ApplicationProcessRequest request) {
        Component component = getComponent();
        return request.getVersionsForComponent(component);
    }
    
    /**
     * Keeps the requested versions, in request order, for which at least one desired entry in the
     * environment has the same version id and this status. The inner loop stops at the first
     * match. For example, if v1 and v2 are requested and only v2 has an entry with the status, the
     * result is [v2].
     */
    private List<Version> getVersionsForAllSelectedWithStatus(ApplicationProcessRequest request) {
        List<Version> versionList = new ArrayList<Version>();
        
        Component component = getComponent();
        List<Version> requestVersions = request.getVersionsForComponent(component);
        String environmentId = request.getEnvironment().getId().toString();
        
        List<DesiredInventoryEntry> currentDesiredEntries = InventoryService.getInstance()
                .getDesiredEntriesForEnvironment(environmentId);
        
        for (Version version : requestVersions) {
            boolean statusFound = false;
            for (DesiredInventoryEntry entry: currentDesiredEntries) {
                if (entry.getVersionUuid().equals(version.getId())
                        && entry.getStatus().equals(statusName)) {
                    statusFound = true;
                    break;
                }
            }
            if (statusFound) {
                versionList.add(version);
            }
        }
        
        return versionList;
    }
    
    /**
     * Returns every requested version for the component, copied into a new list, with no filtering
     * by status.
     */
    private List<Version> getVersionsForAllSelectedWithoutStatus(ApplicationProcessRequest request) {
        List<Version> versionList = new ArrayList<Version>();
        
        Component component = getComponent();
        List<Version> requestVersions = request.getVersionsForComponent(component);
        
        for (Version version : requestVersions) {
            versionList.add(version);
        }
        
        return versionList;
    }
    
    /**
     * Ignores the request's selected versions and takes every desired entry for this component
     * with this status. A version recorded under several entries, such as one per role, appears
     * once per entry.
     */
    private List<Version> getVersionsForAllWithStatus(ApplicationProcessRequest request) {
        
        List<Version> versionList = new ArrayList<Version>();
        
        String environmentId = request.getEnvironment().getId().toString();
        List<DesiredInventoryEntry> currentDesiredEntries = InventoryService.getInstance()
                .getDesiredEntriesForEnvironment(environmentId);
        
        for (DesiredInventoryEntry entry : currentDesiredEntries) {
            if (entry.getComponentUuid().equals(componentId)
                    && entry.getStatus().equals(statusName)) {
                Version version = getDeployConfigFactory().getVersionForId(entry.getVersionUuid());
                versionList.add(version);
            }
        }
        
        return versionList;
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ApplicationProcessInventoryChange) {
            ApplicationProcessInventoryChange other = (ApplicationProcessInventoryChange) obj;
            // The getClass comparison makes a subclass instance unequal to a plain instance, even
            // though the instanceof test above passes.
            result = getClass().equals(other.getClass())
                    && this.componentId.equals(other.componentId)
                    && this.statusName.equals(other.statusName)
                    && this.changeSelection.equals(other.changeSelection)
                    && this.changeType.equals(other.changeType);
        }
        
        return result;
    }
    
    @Override
    public int hashCode() {
        // Combines the class and the same four fields that equals compares, so equal objects
        // always produce equal hashes.
        int hash = 1;
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + this.componentId.hashCode();
        hash = hash * 31 + this.statusName.hashCode();
        hash = hash * 31 + this.changeSelection.hashCode();
        hash = hash * 31 + this.changeType.hashCode();
        
        return hash;
    }
    
    /**
     * Looked up on each call, like the other factories, rather than cached in a field.
     */
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
}
