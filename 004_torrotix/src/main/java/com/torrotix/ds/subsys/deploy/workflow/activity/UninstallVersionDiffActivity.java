/*
 * Works out which versions of one component should be uninstalled, then schedules its single child
 * activity once per version, in order. execute reads the application process request, an optional
 * inventory snapshot JSON, the component and an optional resource from runtime properties, all
 * inside a forced transaction. It then calls the getVersionList overload for either the resource
 * or the environment. The rollback type picks the rule: UNDESIRED takes the current inventory
 * entries with the configured status, reverses them and drops the snapshot's versions, while
 * LAST_DEPLOYED takes the difference between current inventory and the JSON snapshot. Component
 * id, status name and rollback type are kept as activity properties and read back by the getters.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.SequenceActivity;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * @see com.torrotix.air.workflow.Activity
 * Given a component and a snapshot, will spawn an UninstallVersion activity for every
 * version the component in the snapshot has that is not the version in the snapshot.
 */
public class UninstallVersionDiffActivity
    extends SequenceActivity {
    
    /*
     * Class Data
     */
    private static final Logger log = Logger.getLogger(UninstallVersionDiffActivity.class);
    
    private static final long serialVersionUID = 0L;
    
    /**
     * Property key for the inventory status that entries must carry to count as installed; it is
     * compared with DesiredInventoryEntry, ResourceInventoryEntry and snapshot JSON statuses.
     */
    public static final String STATUS_NAME = "statusName";
    /**
     * Property key holding the enum name of the rollback type, written with toString in the
     * constructor and parsed with valueOf in getRollbackType.
     */
    public static final String ROLLBACK_TYPE = "selectionType";
    
    /**
     * Chooses how getVersionList builds its list; when no type is stored, getRollbackType falls
     * back to UNDESIRED.
     */
    public enum RollbackType {
        /** Selected to roll back the specific version - snapshot difference */
        UNDESIRED,
        /** Selected to roll back to the hidden snapshot that created the current selection to remove */
        LAST_DEPLOYED
    }
    
    /**
     * handleFault hands every fault to this handler, which logs through this class's logger.
     */
    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);


    
    /**
     * Constructor
     */
    public UninstallVersionDiffActivity(UUID id) {
        // This constructor sets none of this class's properties itself, so the getters see
        // whatever properties the activity already carries.
        super(id);
    }
    
    /**
     * Constructor.
     */
    public UninstallVersionDiffActivity(Component component, String statusName, RollbackType rollbackType) {
        // Each new activity gets a fresh random id.
        super(UUID.randomUUID().toString());
        // A null component is allowed and leaves the component id property unset, so
        // getComponentId and getComponent then return null.
        if (component != null) {
            setProperty("activity.component.id", component.getId().toString());
        }
        
        setProperty(STATUS_NAME, statusName);
        // rollbackType must be non-null here; the enum's toString gives its name, which valueOf in
        // getRollbackType turns back into the constant.
        setProperty(ROLLBACK_TYPE, rollbackType.toString());
    }
    
    /*
     * Instance Methods
     */
    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }
    
    /**
     * @return component ID
     */
    public UUID getComponentId() {
        String componentIdString = getProperty("activity.component.id");
        UUID componentId = null;
        if (componentIdString != null) {
            // UUID.fromString throws IllegalArgumentException if the stored property is not a
            // well-formed UUID.
            componentId = UUID.fromString(componentIdString);
        }
        
        return componentId;
    }
    
    public Component getComponent() {
        UUID componentId = getComponentId();
        Component result = null;
        if (componentId != null) {
            // The component is looked up again on each call; nothing is cached in the activity.
            result = getComponentFactory().getComponentForId(componentId);
        }
        
        return result;
    }
    
    public String getStatusName() {
        return getProperty(STATUS_NAME);
    }
    
    public RollbackType getRollbackType() {
        String rollbackTypeName = getProperty(ROLLBACK_TYPE);
        RollbackType result;
        if (rollbackTypeName != null) {
            // valueOf throws IllegalArgumentException for a stored name that matches neither
            // constant.
            result = RollbackType.valueOf(rollbackTypeName);
        }
        else {
            result = RollbackType.UNDESIRED;
        }
        
        return result;
    }
    
    /**
     * @see com.torrotix.air.workflow.Activity
     * @throws IllegalArgumentException when the application request can not be uninstalled to
     */
    public synchronized ExecutionStatus execute(ExecutionContext executionContext)
            throws Exception {
        // Stays EXECUTING unless no versions are found, in which case the activity closes itself
        // without running children.
        ExecutionStatus result = ExecutionStatus.EXECUTING;
        
        // get the change between the two versions
        List<Version> versionList = new ArrayList<Version>();
        
        Activity childActivity = null;
        Environment environment;
        String componentIdString;
        Resource resource = null;
        
        TxManager txman = UDTxManagerLookup.get();
        // The transaction is forced open here and always ended in the finally block; commit runs
        // only if every lookup succeeds, so a thrown exception ends it without a commit.
        txman.forceBegin();
        try {
            // The request is loaded while the system user is set; the request's own user replaces
            // it below for the remaining lookups.
            UserLookup.setUser(UserLookup.getSystemUser());
            
            String requestIdString = executionContext.getRuntimeProperty("activity.app.request.id");
            // The request id runtime property must be present, because UUID.fromString fails on
            // null or malformed input.
            UUID requestId = UUID.fromString(requestIdString);
            ApplicationProcessRequest request = getDeployRuntimeFactory().getApplicationProcessRequest(requestId);
            
            String inventorySnapshotString = executionContext.getRuntimeProperty("desired.inventory.snapshot");
            JSONArray inventorySnapshot = null;
            if (inventorySnapshotString != null) {
                // A malformed snapshot string makes the JSONArray constructor throw JSONException,
                // which leaves execute through its throws clause.
                inventorySnapshot = new JSONArray(inventorySnapshotString);
            }
            UserLookup.setUser(request.getUser());
            environment = request.getEnvironment();
            // The component id here comes from the runtime context; the environment branch of
            // getVersionList instead reads the component from this activity's own property.
            componentIdString = executionContext.getRuntimeProperty("activity.component.id");
            UUID componentId = UUID.fromString(componentIdString);
            Component component = getComponentFactory().getComponentForId(componentId);
            
            String resourceIdString = executionContext.getRuntimeProperty("activity.resource.id");
            // With a resource id, versions come from that resource's inventory; without one, from
            // the environment's desired inventory.
            if (resourceIdString != null) {
                UUID resourceId = UUID.fromString(resourceIdString);
                resource = getResourceFactory().getResourceForId(resourceId);
                
                // get specifically for this resource
                versionList = getVersionList(resource, request.getSnapshot(), component, request.isOnlyChanged(), inventorySnapshot);
            }
            else {
                versionList = getVersionList(environment, request.getSnapshot(), request.isOnlyChanged(), inventorySnapshot);
            }
    
            // An empty list marks the runtime property with a reason and closes the activity, so
            // no child contexts are created.
            if (versionList.size() == 0) {
                executionContext.setRuntimeProperty("activity.not.needed", "noVersionsSelected");
                result = ExecutionStatus.CLOSED;
            }
            else {
                List<Activity> children = getChildren();
                // Exactly one child is required because the same child activity is reused as the
                // template for every version.
                if (children.size() != 1) {
                    throw new RuntimeException("Unexpected number of children for " + this + ": " + children.size());
                }
                
                childActivity = children.get(0);
            }
            txman.commit();
        }
        finally {
            // The user is cleared and the transaction ended on every exit, including when an
            // exception is thrown.
            UserLookup.setUser(null);
            txman.forceEnd();
        }
        
        // Child contexts are created after the transaction has ended.
        if ( !result.equals(ExecutionStatus.CLOSED)) {
            // add uninstall version activities in order
            ExecutionContext firstContext = null;
            // One child context per version, in list order; for versions [v3, v1] two contexts are
            // made, and the first is for v3.
            for (Version version : versionList) {
                ExecutionContext childContext = executionContext.createChild(childActivity);
                if (firstContext == null) {
                    firstContext = childContext;
                }
                
                // Each child receives the component id and environment id, plus the resource id
                // only on the resource path.
                childContext.setRuntimeProperty("activity.component.id", componentIdString);
                if (resource != null) {
                    childContext.setRuntimeProperty("activity.resource.id", resource.getId().toString());
                }
                childContext.setRuntimeProperty("activity.application.environment.id", environment.getId().toString());
                childContext.setRuntimeProperty("activity.version.id", version.getId().toString());
            }
            
            // firstContext is non-null here because this branch runs only for a non-empty version
            // list; only this first context is started directly.
            firstContext.executeActivity();
        }

        return result;
    }

    /**
     * Gets the version list of versions to uninstall
     * @param environment
     * @param snapshot
     * @return rollback version list of versions (Never null)
     */
    public List<Version> getVersionList(Environment environment, Snapshot snapshot, Boolean isOnlyChanged) {
        // Passing a null inventory snapshot means the LAST_DEPLOYED rule always yields an empty
        // list through this overload.
        return this.getVersionList(environment, snapshot, isOnlyChanged, null);
    }

    public List<Version> getVersionList(Environment environment, Snapshot snapshot, Boolean isOnlyChanged, JSONArray inventorySnapshot) {
        List<Version> versionList = new ArrayList<>();
        RollbackType rollbackType = getRollbackType();

        // UNDESIRED needs a snapshot to compare against, while LAST_DEPLOYED ignores the snapshot
        // and uses the JSON inventory instead.
        if (RollbackType.UNDESIRED.equals( rollbackType )) {
            if (snapshot == null) {
                throw new IllegalArgumentException("The UninstallVersionDiffActivity only works when given "
                        + "a snapshot to uninstall to.");
            }

            versionList.addAll(getReversedUndesiredVersionList(environment, snapshot));
        } else if (RollbackType.LAST_DEPLOYED.equals( rollbackType )) {
            versionList.addAll(getVersionsSinceLastDeployed(environment, inventorySnapshot));
        }

        return versionList;
    }

    /**
     * @see com.torrotix.air.workflow.Activity
     */
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        // Fault handling is delegated entirely to the shared handler.
        return faultHandler.handleFault(executionContext, fault);
    }
    
    /**
     * Gets the version list of versions to uninstall
     * @param environment the environment to act upon
     * @param snapshot the desired snapshot
     * @return list of versions to uninstall (Never null)
     */
    private List<Version> getReversedUndesiredVersionList(Environment environment, Snapshot snapshot) {
        // The component comes from this activity's property, so a null component id property gives
        // a null component here.
        Component component = getComponent();
        // Example: inventory entries with the status give [v1, v2, v3]; reversed to [v3, v2, v1];
        // if the snapshot holds v2 for this component, the result is [v3, v1].
        List<Version> versionList = getCurrentVersionList(environment, component);
        
        // reverse it so that the most recently installed is uninstalled first
        Collections.reverse(versionList);
        
        // remove the versions that are not of this component or not to be removed
        List<Version> snapshotVersions = snapshot.getVersionsForComponent(component);
        for (Version snapshotVersion : snapshotVersions) {
            // List.remove(Object) drops only the first element equal to the snapshot version, so a
            // version listed twice in inventory keeps one copy.
            versionList.remove(snapshotVersion);
        }
        
        return versionList;
    }
    
    private List<Version> getCurrentVersionList(Environment environment, Component component) {
        List<Version> versionList = new ArrayList<Version>();
        
        // If the status name property is unset, no entry status equals null and the list is empty.
        String statusName = getStatusName();
        
        List<DesiredInventoryEntry> existingInventory = environment.getDesiredInventoryForComponent(component);
        for (DesiredInventoryEntry entry : existingInventory) {
            // Each entry must have a non-null status, since equals is called on it.
            if (entry.getStatus().equals(statusName)) {
                // Versions keep the order the environment returns its desired inventory entries
                // in.
                Version version = getDeployConfigFactory().getVersionForId(entry.getVersionUuid());
                versionList.add(version);
            }
        }
        
        return versionList;
    }
    
    public List<Version> getVersionList(Resource resource, List<Version> versions, Component component,
            boolean isOnlyChanged) {
        return getVersionList(resource, versions, component, isOnlyChanged, null);
    }
    
    public List<Version> getVersionList(Resource resource, List<Version> versions, Component component,
            Boolean isOnlyChanged, JSONArray inventorySnapshot) {
        List<Version> versionList = new ArrayList<Version>();
        
        RollbackType rollbackType = getRollbackType();

        // Enum constants are singletons, so == gives the same result as equals here.
        if (RollbackType.UNDESIRED == rollbackType) {
            // The versions list must be non-null because the undesired rule iterates it.
            versionList.addAll(getReversedUndesiredVersionList(resource, versions, component));
        } else if (RollbackType.LAST_DEPLOYED == rollbackType) {
            versionList.addAll(getVersionsSinceLastDeployed(resource, component, inventorySnapshot));
        }
        
        return versionList;
    }
    
    public List<Version> getVersionList(Resource resource, Snapshot snapshot, Component component,
            Boolean isOnlyChanged) {
        return getVersionList(resource, snapshot, component, isOnlyChanged, null);
    }

    public List<Version> getVersionList(Resource resource, Snapshot snapshot, Component component,
                                        Boolean isOnlyChanged, JSONArray inventorySnapshot) {
        List<Version> versionList = new ArrayList<Version>();
        RollbackType rollbackType = getRollbackType();

        // As in the environment overload, only UNDESIRED needs a snapshot.
        if (RollbackType.UNDESIRED.equals( rollbackType )) {
            if (snapshot == null) {
                throw new IllegalArgumentException("The UninstallVersionDiffActivity only works when given "
                        + "a snapshot to uninstall to.");
            }

            versionList.addAll(getReversedUndesiredVersionList(resource, snapshot, component));
        } else if (RollbackType.LAST_DEPLOYED.equals( rollbackType )) {
            versionList.addAll(getVersionsSinceLastDeployed(resource, component, inventorySnapshot));
        }

        return versionList;
    }

    /**
     * Gets the version list of versions to uninstall
     * @param resource the resource to act upon
     * @param snapshot the desired snapshot
     * @param component the component to act upon
     * @return list of versions to uninstall (Never null)
     */
    private List<Version> getReversedUndesiredVersionList(Resource resource, Snapshot snapshot, Component component) {
        // The snapshot's full version list can span components; the list overload keeps only those
        // belonging to the given component.
        List<Version> snapshotVersions = snapshot.getVersionList();
        return getReversedUndesiredVersionList(resource, snapshotVersions, component);
    }

    private List<Version> getReversedUndesiredVersionList(Resource resource, List<Version> versions, Component component) {
        List<Version> currentVersionList = getCurrentVersionList(resource, component);
        
        // reverse it so that the most recently installed is uninstalled first
        Collections.reverse(currentVersionList);
        
        // remove the versions that are not of this component or not to be removed
        for (Version version : versions) {
            // Versions of other components are skipped, so they can never remove entries from this
            // component's list.
            if (version.getComponent().equals(component)) {
                currentVersionList.remove(version);
            }
        }
        
        return currentVersionList;
    }
    
    private List<Version> getCurrentVersionList(Resource resource, Component component) {
        List<Version> versionList = new ArrayList<Version>();
        
        String statusName = getStatusName();
        
        // The inventory service is queried with the resource and component ids as strings.
        List<ResourceInventoryEntry> resourceEntries =
                InventoryService.getInstance().getResourceEntriesForResourceAndComponent(resource.getId().toString(), component.getId().toString());
        
        for (ResourceInventoryEntry entry : resourceEntries) {
            // The same status filter as the environment path decides which resource entries count
            // as installed.
            if (entry.getStatus().equals(statusName)) {
                Version version = getDeployConfigFactory().getVersionForId(entry.getVersionUuid());
                versionList.add(version);
            }
        }
        
        return versionList;
    }
    
    /**
     * Gets the version list of versions to uninstall
     * @param environment the environment to act upon
     * @param inventorySnapshot is the inventory the old version we want to go back to
     * @return list of versions to uninstall (Never null)
     */
    private List<Version> getVersionsSinceLastDeployed(Environment environment, JSONArray inventorySnapshot) {
        List<Version> versionList = new ArrayList<Version>();
        
        // Without an inventory snapshot there is nothing to compare against, so the result is
        // empty.
        if (inventorySnapshot != null) {
            Component component = getComponent();
            List<Version> currentVersions = getCurrentVersionList(environment, component);
            List<Version> snapshotVersions = getSnapshotVersions(inventorySnapshot, component);
            // The result holds versions present on only one side, in reversed order.
            versionList.addAll(getChangesBetweenLists(currentVersions, snapshotVersions));
        }
        
        return versionList;
    }
    
    /**
     * Gets the version list of versions to uninstall
     * @param resource the resource to act upon
     * @param component the component to act upon
     * @param inventorySnapshot is the inventory the old version we want to go back to
     * @return list of versions to uninstall (Never null)
     */
    private List<Version> getVersionsSinceLastDeployed(Resource resource, Component component, JSONArray inventorySnapshot) {
        List<Version> versionList = new ArrayList<Version>();
        
        if (inventorySnapshot != null) {
            // For a resource no current versions are taken into account
            List<Version> currentVersions = Collections.emptyList();
            List<Version> snapshotVersions = getSnapshotVersions(inventorySnapshot, component);
            versionList.addAll(getChangesBetweenLists(currentVersions, snapshotVersions));
        }
        
        return versionList;
    }
    
    private List<Version> getSnapshotVersions(JSONArray inventorySnapshot, Component component) {
        List<Version> snapshotVersions = new ArrayList<Version>();
        String statusName = getStatusName();
        try {
            // Every entry is examined; only entries whose component id and status name both match
            // are turned into versions.
            for (int i = 0; i < inventorySnapshot.length(); i++) {
                JSONObject entryJson = inventorySnapshot.getJSONObject(i);
                UUID componentId = JSONUtilities.getUUIDFromJsonObject(entryJson, "componentId");
                String entryStatusName = JSONUtilities.getStringFromJsonObject(entryJson, "statusName");
                // A missing componentId yields a false comparison, but a null status name property
                // would throw here once the array has any entry.
                if (component.getId().equals(componentId) && statusName.equals(entryStatusName)) {
                    UUID versionId = JSONUtilities.getUUIDFromJsonObject(entryJson, "versionId");
                    Version version = getDeployConfigFactory().getVersionForId(versionId);
                    snapshotVersions.add(version);
                }
            }
        } catch (JSONException e) {
            // JSONException is rewrapped as an unchecked exception so callers need not declare it.
            throw new RuntimeException(e);
        }
        return snapshotVersions;
    }
    
    /**
     * Example: current [v1, v2, v3] and snapshot [v2, v4] give [v1, v3] from the first loop and
     * add v4 from the second, making [v1, v3, v4], reversed to [v4, v3, v1]; contains relies on
     * Version equals.
     */
    private List<Version> getChangesBetweenLists(List<Version> currentVersions, List<Version> snapshotVersions) {
        List<Version> versionList = new ArrayList<Version>();
        
        for (Version currentVersion : currentVersions) {
            if ( !snapshotVersions.contains(currentVersion)) {
                versionList.add(currentVersion);
            }
        }
        
        for (Version snapshotVersion : snapshotVersions) {
            if ( !currentVersions.contains(snapshotVersion)) {
                versionList.add(snapshotVersion);
            }
        }
        
        // reverse it so that the most recently installed is uninstalled first
        Collections.reverse(versionList);
        
        return versionList;
    }
    
    /**
     * Each factory accessor fetches from FactoryLookup on every call instead of holding a
     * reference in the activity.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
