/*
 * For one component, finds the versions whose inventory entry has a required status and runs a
 * copy of this activity's single child once per version. execute loads the application process
 * request and, if the context carries a resource id, reads that resource's inventory; otherwise it
 * reads the environment's desired inventory. It then creates one child context per version,
 * setting component, resource, environment and version ids as runtime properties. With SELECTED
 * only versions named in the request qualify, while ALL_EXISTING takes every entry with the
 * status. With no matching versions it marks the context "activity.not.needed" and returns CLOSED.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.SequenceActivity;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Performs iterative uninstall, based on the inventory entries with a certain status.
 */
public class UninstallAllVersionsIteratorActivity
        extends SequenceActivity {
    private static final Logger log = Logger.getLogger(UninstallAllVersionsIteratorActivity.class);

    private static final long serialVersionUID = 0L;

    /**
     * Property keys under which the constructor stores the status and selection type and from
     * which the getters read them back.
     */
    public static final String STATUS_NAME = "statusName";
    public static final String SELECTION_TYPE = "selectionType";

    public static enum SelectionType {
        SELECTED, ALL_EXISTING
    }

    /**
     * Final, so both constructors must create it; handleFault delegates every fault to it.
     */
    private final ActivityFaultHandler faultHandler;

    public UninstallAllVersionsIteratorActivity(UUID id) {
        super(id);
        this.faultHandler = new ActivityFaultHandler(log);
    }

    /**
     * Component and role are optional, but selectionType must be non-null because its toString is
     * stored. The role id is stored here and read by getRoleId, but execute does not use it.
     */
    public UninstallAllVersionsIteratorActivity(Component component, ResourceRole role,
            String statusName, SelectionType selectionType) {
        // Each activity built this way is given a new random UUID string as its name.
        super(UUID.randomUUID().toString());
        this.faultHandler = new ActivityFaultHandler(log);

        if (component != null) {
            setProperty("activity.component.id", component.getId().toString());
        }

        if (role != null) {
            setProperty("activity.role.id", role.getId().toString());
        }

        this.setProperty(STATUS_NAME, statusName);
        this.setProperty(SELECTION_TYPE, selectionType.toString());
    }

    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }

    /**
     * UUID.fromString throws IllegalArgumentException if the stored text is not a valid UUID.
     */
    public UUID getComponentId() {
        String componentIdString = getProperty("activity.component.id");
        UUID componentId = null;
        if (componentIdString != null) {
            componentId = UUID.fromString(componentIdString);
        }

        return componentId;
    }

    public Component getComponent() {
        UUID componentId = getComponentId();
        Component result = null;
        if (componentId != null) {
            result = getComponentFactory().getComponentForId(componentId);
        }

        return result;
    }

    public UUID getRoleId() {
        UUID result = null;
        String roleIdString = getProperty("activity.role.id");
        if (roleIdString != null) {
            result = UUID.fromString(roleIdString);
        }

        return result;
    }

    /**
     * The status we require to uninstall a version.
     *
     * @return Name of the status in string form.
     */
    public String getStatusName() {
        return this.getProperty(STATUS_NAME);
    }

    /**
     *
     * @return the selection type for the iterative uninstall
     */
    public SelectionType getSelectionType() {
        // An absent property defaults to SELECTED; an unrecognised name makes valueOf throw
        // IllegalArgumentException, and matching is case-sensitive.
        SelectionType result;
        String selectionTypeName = this.getProperty(SELECTION_TYPE);
        if (selectionTypeName != null) {
            result = SelectionType.valueOf(selectionTypeName);
        }
        else {
            result = SelectionType.SELECTED;
        }
        return result;
    }

    /**
     * Execute the child activity for each version found.
     */
    public synchronized ExecutionStatus execute(ExecutionContext executionContext)
            throws Exception {
        ExecutionContext firstContext = null;
        ExecutionStatus result = ExecutionStatus.EXECUTING;

        TxManager txman = UDTxManagerLookup.get();
        // Paired with forceEnd in the finally block, so the transaction ends even when a lookup or
        // the child-count check throws.
        txman.forceBegin();
        try {
            // Need the right user for DB queries to work
            String requestIdString = executionContext.getRuntimeProperty("activity.app.request.id");
            // The request id is required; if it is absent, UUID.fromString throws
            // NullPointerException.
            UUID requestId = UUID.fromString(requestIdString);

            // The request is loaded as the system user, and later queries run as the request's
            // user; the finally block clears the user on every path.
            UserLookup.setUser(UserLookup.getSystemUser());
            ApplicationProcessRequest request =
                    getDeployRuntimeFactory().getApplicationProcessRequest(requestId);
            UserLookup.setUser(request.getUser());
            // A component id in the runtime property overrides the activity property; if both are
            // absent, parsing fails.
            String componentIdString = executionContext.getRuntimeProperty("activity.component.id");
            if (componentIdString == null) {
                componentIdString = getProperty("activity.component.id");
            }
            UUID componentId = UUID.fromString(componentIdString);
            Component component = getComponentFactory().getComponentForId(componentId);
            Environment environment = request.getEnvironment();
            Activity childActivity = null;
            List<Version> versionList;
            Resource resource = null;
            String resourceIdString = executionContext.getRuntimeProperty("activity.resource.id");
            if (resourceIdString != null) {
                UUID resourceId = UUID.fromString(resourceIdString);
                resource = getResourceFactory().getResourceForId(resourceId);
                versionList = this.getVersionList(request, resource, component);
            }
            else {
                versionList = this.getVersionList(request, environment, component);
            }
            if (versionList.size() == 0) {
                // No need to run the child activity, signal to close the iterator activity.
                executionContext.setRuntimeProperty("activity.not.needed", "noVersionsSelected");
                result = ExecutionStatus.CLOSED;
            }
            else {
                List<Activity> children = this.getChildren();
                // Throwing inside the try skips the commit, but the finally block still clears the
                // user and ends the transaction.
                if (children.size() != 1) {
                    throw new RuntimeException("Unexpected number of children for " + this + ": " + children.size());
                }
                childActivity = children.get(0);
            }
            if (!result.equals(ExecutionStatus.CLOSED)) {
                for (Version version : versionList) {
                    // Create a child context for each version.
                    ExecutionContext childContext = executionContext.createChild(childActivity);
                    if (firstContext == null) {
                        firstContext = childContext;
                    }
                    // Set the component, resource, environment and version id properties
                    childContext.setRuntimeProperty("activity.component.id", componentIdString);
                    if (resource != null) {
                        childContext.setRuntimeProperty("activity.resource.id", resource.getId().toString());
                    }
                    childContext.setRuntimeProperty("activity.application.environment.id", environment.getId().toString());
                    childContext.setRuntimeProperty("activity.version.id", version.getId().toString());
                }
            }
            // Committed before any child runs, so child execution happens outside this transaction
            // and without the user set here.
            txman.commit();
        }
        finally {
            // Clear the user from the thread local.
            UserLookup.setUser(null);
            txman.forceEnd();
        }
        // We're ready to go. Execute the child contexts.
        if (firstContext != null) {
            // Only the first created child context is executed here.
            firstContext.executeActivity();
        }

        return result;
    }

    /**
     * Uses the component from the activity property; getComponent returns null when that property
     * is absent.
     */
    public List<Version> getVersionList(ApplicationProcessRequest request, Environment environment) {
        return getVersionList(request, environment, this.getComponent());
    }

    /**
     * Request versions are compared as strings because environment inventory entries expose their
     * version id as a string. Example with status "Active", request [v1, v2] and entries [v1
     * Active, v3 Active, v2 Other]: SELECTED gives [v1]; ALL_EXISTING gives [v1, v3], reversed to
     * [v3, v1].
     */
    private List<Version> getVersionList(ApplicationProcessRequest request, Environment environment,
            Component component) {
        String statusName = this.getStatusName();
        List<Version> versionList = new ArrayList<Version>();
        SelectionType selectionType = this.getSelectionType();

        List<Version> requestVersions;
        // With no request the set of wanted ids is empty, so SELECTED matches nothing and only
        // ALL_EXISTING can return versions.
        if (request != null) {
            requestVersions = request.getVersionsForComponent(component);
        }
        else {
            requestVersions = new ArrayList<Version>();
        }

        // Find the versions which meet our requirements.
        List<DesiredInventoryEntry> existingInventory = environment.getDesiredInventoryForComponent(component);

        List<String> versionIds = new ArrayList<String>();
        for (Version version : requestVersions) {
            versionIds.add(version.getId().toString());
        }

        for (DesiredInventoryEntry entry : existingInventory) {
            if ((selectionType.equals(SelectionType.ALL_EXISTING) ||
                    versionIds.contains(entry.getVersionId())) &&
                    entry.getStatus().equals(statusName)) {
                UUID versionId = UUID.fromString(entry.getVersionId());
                Version version = getDeployConfigFactory().getVersionForId(versionId);
                versionList.add(version);
            }
        }
        // Reversing the inventory order sets the order in which execute creates the child
        // contexts.
        Collections.reverse(versionList);
        return versionList;
    }

    /**
     * Same filter over the resource's inventory entries, whose version ids are UUIDs, so a HashSet
     * of UUIDs gives direct lookup; resource and component must be non-null.
     */
    public List<Version> getVersionList(ApplicationProcessRequest request, Resource resource,
            Component component) {
        String statusName = this.getStatusName();
        List<Version> versionList = new ArrayList<Version>();
        SelectionType selectionType = this.getSelectionType();

        List<Version> requestVersions;
        if (request != null) {
            requestVersions = request.getVersionsForComponent(component);
        }
        else {
            requestVersions = new ArrayList<Version>();
        }

        // Find the versions which meet our requirements.
        List<ResourceInventoryEntry> resourceEntries =
                InventoryService.getInstance().getResourceEntriesForResourceAndComponent(
                        resource.getId().toString(), component.getId().toString());

        Set<UUID> versionIds = new HashSet<UUID>();
        for (Version version : requestVersions) {
            versionIds.add(version.getId());
        }

        for (ResourceInventoryEntry entry : resourceEntries) {
            if ((selectionType.equals(SelectionType.ALL_EXISTING) ||
                    versionIds.contains(entry.getVersionUuid())) &&
                    entry.getStatus().equals(statusName)) {
                Version version =
                        getDeployConfigFactory().getVersionForId(entry.getVersionUuid());
                versionList.add(version);
            }
        }
        Collections.reverse(versionList);
        return versionList;
    }

    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return this.faultHandler.handleFault(executionContext, fault);
    }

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
