/*
 * Picks the resources on which a parent iterator launches its child activity. It starts from the
 * environment's resources for one component and keeps those touched by inventory changes to
 * monitored components. The constructor stores settings as string properties: component id,
 * selection mode, comma-joined component ids and tag ids. The getters parse these back into UUIDs
 * and load the entities through FactoryLookup factories. execute keeps the execution context in a
 * field only while the superclass runs, and getComponentId and getResourceList read runtime
 * properties from it, so they are meant to run inside execute.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.DeployInventoryFactory;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Iterate over only those resources where a component process would actually run
 */
public class ChangedResourceIteratorActivity extends AbstractResourceIteratorActivity {
    private static final Logger log = Logger.getLogger(ChangedResourceIteratorActivity.class);
    private static final long serialVersionUID = 0L;
    /**
     * Property key holding the name of a ResourceSelectionMode constant; an absent value means
     * ONLY_WHERE_COMPONENTS_CHANGED.
     */
    private static final String RESOURCE_SELECTION_MODE = "resource.selection.mode";
    /**
     * Property key for a comma-separated list of component UUIDs to monitor; when it yields any
     * ids, the monitor tag is ignored.
     */
    public static final String COMPONENT_IDS = "component.ids";
    public static final String COMPONENT_MONITOR_TAG = "monitorTag";
    public static final String RESOURCE_ITERATOR_NAME = "resource.iterator.name";
    
    /**
     * Non-null only during execute; getResourceList dereferences it, so calling that method
     * outside execute fails.
     */
    private ExecutionContext executionContext;
    
    /**
     * ONLY_WHERE_COMPONENTS_CHANGED keeps each candidate resource whose root agent subtree holds a
     * monitored change; ALL_MAPPED_RESOURCES keeps every candidate once any change touches a
     * monitored component.
     */
    public static enum ResourceSelectionMode {
        ONLY_WHERE_COMPONENTS_CHANGED, ALL_MAPPED_RESOURCES
    }
    
    public ChangedResourceIteratorActivity(UUID id) {
        super(id);
        faultHandler = new ActivityFaultHandler(log);
    }
    
    /**
     * components must be non-null because it is iterated; component, mode and both tags may be
     * null and then their properties are simply not set.
     */
    public ChangedResourceIteratorActivity(String activityName, Component component,
            List<Component> components, ResourceSelectionMode resourceSelectionMode,
            Tag tag, Tag monitorTag, String preconditionScript) {
        
        super(activityName, preconditionScript);
        faultHandler = new ActivityFaultHandler(log);
        
        if (component != null) {
            setProperty("activity.component.id", component.getId().toString());
        }
        if (resourceSelectionMode != null) {
            setProperty(RESOURCE_SELECTION_MODE, resourceSelectionMode.toString());
        }
        // Joins ids with commas and no trailing separator, e.g. ids A and B give "A,B"; an empty
        // list stores "", which reads back as no ids to monitor.
        String componentIds = "";
        for (Component checkComponent : components) {
            if (componentIds.length() > 0) {
                componentIds += ",";
            }
            componentIds += checkComponent.getId().toString();
        }
        setProperty(COMPONENT_IDS, componentIds);
        
        if (tag != null) {
            setProperty("activity.tag.id", tag.getId().toString());
        }
        if (monitorTag != null) {
            setProperty(COMPONENT_MONITOR_TAG, monitorTag.getId().toString());
        }
    }
    
    /**
     * synchronized so the shared executionContext field belongs to one run at a time; the finally
     * block clears it even when the superclass throws.
     */
    @Override
    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        setExecutionContext(executionContext);
        try {
            return super.execute(executionContext);
        }
        finally {
            setExecutionContext(null);
        }
    }
    
    /**
     * A runtime property on the current context wins over the stored one and is copied into the
     * stored property, so later calls made with no context still see it; a non-UUID value makes
     * UUID.fromString throw.
     */
    public UUID getComponentId() {
        UUID result = null;
        String compId = null; 
        if (executionContext != null) {
            compId = executionContext.getRuntimeProperty("activity.component.id");
            if (compId != null) {
                setProperty("activity.component.id", compId);
            }
        }
        if (compId == null) {
            compId = getProperty("activity.component.id");
        }
        if (compId != null) {
            result = UUID.fromString(compId);
        }
        return result;
    }
    
    /**
     * The lookup runs between txman.begin and txman.end, and end runs even if the lookup throws;
     * with no resolvable id the result is null.
     */
    public Component getComponent() {
        Component result = null;

        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UUID id = getComponentId();
            if (id != null) {
                result = getComponentFactory().getComponentForId(id);
            }
        }
        finally {
            txman.end();
        }
        
        return result;
    }
    
    /**
     * Explicit component ids take precedence over the monitor tag; with neither, the list is
     * empty, and getResourceList then monitors the whole application's component list.
     */
    public List<Component> getComponentsToMonitor() {
        List<Component> result = new ArrayList<Component>();
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            List<UUID> componentIds = getComponentIdsToMonitor(); 
            Tag tag = getComponentTagToMonitor();
            
            if (!componentIds.isEmpty()) {
                for (UUID componentId : componentIds) {
                    result.add(getComponentFactory().getComponentForId(componentId));
                }
            }
            else if (tag != null) {
                result.addAll(getComponentFactory().getComponentsForTag(tag, false));
            }
        }
        finally {
            txman.end();
        }

        return result;
    }
    
    /**
     * Blank segments are skipped, so "A,,B" yields two UUIDs; any other segment that is not a UUID
     * throws.
     */
    public List<UUID> getComponentIdsToMonitor() {
        List<UUID> result = new ArrayList<UUID>();
        String componentIds = getProperty(COMPONENT_IDS);
        
        if (!StringUtils.isEmpty(componentIds)) {
            for (String componentIdString : componentIds.split(",")) {
                if (!StringUtils.isEmpty(componentIdString)) {
                    result.add(UUID.fromString(componentIdString));
                }
            }
        }
        
        return result;
    }
    
    public Tag getComponentTagToMonitor() {
        Tag result = null;
        String tagProperty = getProperty(COMPONENT_MONITOR_TAG);
        if (tagProperty != null) {
            result = getTagFactory().getTagForId(UUID.fromString(tagProperty));
        }
        return result;
    }
    
    /**
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    public ResourceSelectionMode getResourceSelectionMode() {
        String modeStringValue = getProperty(RESOURCE_SELECTION_MODE);
        ResourceSelectionMode result = ResourceSelectionMode.ONLY_WHERE_COMPONENTS_CHANGED;
        if (modeStringValue != null) {
            result = ResourceSelectionMode.valueOf(modeStringValue);
        }
        return result;
    }
    
    /**
     * "activity.tag.id" is preferred and "activity.role.id" is the fallback key.
     */
    public UUID getTagId() {
        UUID result = null;
        String tagIdString = getProperty("activity.tag.id");
        if (tagIdString == null) {
            tagIdString = getProperty("activity.role.id");
        }
        if (tagIdString != null) {
            result = UUID.fromString(tagIdString);
        }
        return result;
    }
    
    public Tag getTag() {
        Tag result = null;
        UUID tagId = getTagId();
        if (tagId != null) {
            result = getTagFactory().getTagForId(tagId);
        }
        return result;
    }

    /**
     * Expects getComponent to resolve a component, since its id is read without a null check; the
     * tag id is passed only when one is configured.
     */
    @Override
    public void setChildContextRuntimeProperties(ExecutionContext childContext, Resource resource) {
        Component component = getComponent();
        
        childContext.setRuntimeProperty("activity.component.id", component.getId().toString());
        UUID tagId = getTagId();
        if (tagId != null) {
            childContext.setRuntimeProperty("activity.tag.id", tagId.toString());
        }
    }
    
    /**
     * called by AbstractResourceIteratorActivity to determine which resources should be looped
     * over to launch a child activity
     */
    @Override
    public List<Resource> getResourceList(ApplicationProcessRequest request) {
        Environment environment = request.getEnvironment();
        Tag tag = getTag();
        
        // set up a quick list of resources that might need a process executed by the child activity
        List<Resource> resourceList = new ArrayList<Resource>();
        List<Component> componentsToGetResources = new ArrayList<Component>();
        componentsToGetResources.add(getComponent());
        // Candidates are the environment's resources mapped to the single configured component,
        // not to the monitored components.
        List<Resource> resources = environment.getResourcesForComponents(componentsToGetResources);
        for (Resource resource : resources) {
            Agent agent = resource.resolveAgent();
            
            // An empty or absent "agent.id" lets every resource pass the agent check.
            String agentIdString = executionContext.getRuntimeProperty("agent.id");
            
            if (isAgentValid(agent, agentIdString) && isResourceActiveWithTag(tag, resource)) {
                resourceList.add(resource);
            }
        }
        
        // create a set of components that we would want to monitor for possible inventory changes
        List<Component> componentList = getComponentsToMonitor();
        // An empty monitor list falls back to every component of the environment's application.
        if (componentList.isEmpty()) {
            componentList = environment.getApplication().getComponentList();
        }
        // A set so the contains checks below are lookups rather than list scans.
        Set<Component> components = new HashSet<Component>(componentList);
        
        // collect inventory changes from the process and from the request itself
        ApplicationProcess process = request.getApplicationProcess();
        // without a snapshot, build a transient one from the request's version list
        Snapshot snapshot = request.getSnapshot(); 
        if (snapshot == null) {
            // The transient snapshot gets a random name and holds every version listed on the
            // request.
            snapshot = getSnapshotFactory().createTransientSnapshot(request.getApplication(), "snapshot-" + UUID.randomUUID().toString());
            for (Version version : request.getVersionList()) {
                snapshot.addVersion(version);
            }
        }
        List<ResourceInventoryChange> changes = process.getResourceInventoryChanges(environment, snapshot, request.isOnlyChanged());
        // Inventory entries recorded for the request are loaded by id and appended to the process
        // changes as ADD changes, so they count like any other change below.
        List<ResourceInventoryEntry> requestChanges = getDeployInventoryFactory().getResourceEntriesForApplicationRequest(request);
        for (ResourceInventoryEntry entry : requestChanges) {
            UUID resourceId = entry.getResourceUuid();
            UUID versionId = entry.getVersionUuid();
            UUID componentId = entry.getComponentUuid();
            Resource resource = getResourceFactory().getResourceForId(resourceId);
            Version version = getDeployConfigFactory().getVersionForId(versionId);
            Component changeComponent = getComponentFactory().getComponentForId(componentId);
            changes.add(new ResourceInventoryChange(resource, null, changeComponent, null, version, InventoryChange.ChangeType.ADD));
        }
        
        // allocate the result list
        List<Resource> finalResourceList = new ArrayList<Resource>();
        
        ResourceSelectionMode resourceSelectionMode = getResourceSelectionMode();
        // One matching change is enough to add all candidates; the break keeps them from being
        // added again for later matches.
        if (resourceSelectionMode == ResourceSelectionMode.ALL_MAPPED_RESOURCES) {
            for (ResourceInventoryChange change : changes) {
                if (components.contains(change.getComponent())) {
                    finalResourceList.addAll(resourceList);
                    break;
                }
            }
        }
        else {
            // grab only those resources that will actually get impacted by the change
            for (Resource resource : resourceList) {
                // A resource qualifies when a monitored-component change targets any resource in
                // its root agent resource's recursive child list.
                Resource rootAgentResource = resource.getRootAgentResource();
                List<Resource> rootAgentResourceChildren = null;
                // The child list is fetched only when a root agent resource exists and there are
                // changes; otherwise it stays null and the resource is never selected.
                if (rootAgentResource != null && changes.size() != 0) {
                    rootAgentResourceChildren = rootAgentResource.getRecursiveChildList();
                }
                for (ResourceInventoryChange change : changes) {
                    if (rootAgentResourceChildren != null && rootAgentResourceChildren.contains(change.getResource())) {
                        // only changes to monitored components count
                        Component component = change.getComponent();
                        if (components.contains(component)) {
                            finalResourceList.add(resource);
                            // break ensures each resource is added at most once.
                            break;
                        }
                    }
                }
            }
        }
        
        return finalResourceList;
    }
    
    /**
     * used by getResourceList() to determine if a resource is active and has the correct tag
     */
    protected boolean isResourceActiveWithTag(Tag tag, Resource resource) {
        // A null tag disables tag filtering, leaving only the active check.
        return (resource.isActive())
                && ((tag == null) || (resource.hasTag(tag)));
    }
    
    /**
     * used by getResourceList() to determine if a resources agent is valid for the current request 
     */
    protected boolean isAgentValid(Agent agent, String agentIdString) {
        // && binds tighter than ||: an empty id accepts any resource, even one with no agent, and
        // otherwise the agent must exist and its id string must equal the requested id.
        return StringUtils.isEmpty(agentIdString)
                || (agent != null) && agent.getId().toString().equals(agentIdString);
    }
    
    void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }
    
    /**
     * Each factory is fetched from FactoryLookup on every call rather than held in a field.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private DeployInventoryFactory getDeployInventoryFactory() {
        return FactoryLookup.getDeployInventoryFactory();
    }
    
    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }
}
