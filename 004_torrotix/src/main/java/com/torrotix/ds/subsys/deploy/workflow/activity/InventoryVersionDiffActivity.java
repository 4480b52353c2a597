package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.InventoryService;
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
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequestCache;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ReadableApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.RuntimeCacheLookup;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;

/**
 * This sequence activity compares the list of available versions to the list of versions that
 * have already been installed on a given agent, and constructs a list of versions that must
 * be installed on the agent.
 *
 */
public class InventoryVersionDiffActivity
    extends SequenceActivity {

    /*************************
     * Constants
     *************************/
    /**
     * The logger.
     */
    private static final Logger log = Logger.getLogger(InventoryVersionDiffActivity.class);

    /**
     * The serial version ID.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Status name property
     */
    public static final String STATUS_NAME = "statusName";

    /*************************
     * Member variables
     *************************/
    /**
     * Fault handler for this activity.
     */
    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);

    /*************************
     * Constructors
     *************************/
    /**
     * Constructs the activity with the given ID.
     *
     * @param id This object's UUID.
     */
    public InventoryVersionDiffActivity(UUID id) {
        super(id);
    }

    /**
     * A null component leaves the component id property unset, so getComponentId and getComponent
     * return null. The status name decides which inventory entries count as installed when only
     * changed versions are requested.
     */
    public InventoryVersionDiffActivity(Component component, String statusName) {
        super(UUID.randomUUID().toString());

        if (component != null) {
            setProperty("activity.component.id", component.getId().toString());
        }

        setProperty(STATUS_NAME, statusName);
    }

    public String getStatusName() {
        return getProperty(STATUS_NAME);
    }

    /**
     * Gets the component ID.
     *
     * @return The UUID corresponding to the component ID
     */
    public UUID getComponentId() {
        // Returns null when the property is unset. A value that is not a UUID string makes
        // UUID.fromString throw IllegalArgumentException.
        String componentIdString = getProperty("activity.component.id");
        UUID componentId = null;

        if (componentIdString != null) {
            componentId = UUID.fromString(componentIdString);
        }

        return componentId;
    }

    /**
     * Gets the component associated with this activity.
     *
     * @return The Component.
     */
    public Component getComponent() {
        UUID componentId = getComponentId();
        Component result = null;

        if (componentId != null) {
            result = getComponentFactory().getComponentForId(componentId);
        }

        return result;
    }

    /*************************
     * Public methods
     *************************/
    @Override
    public ExecutionStatus execute(ExecutionContext executionContext)
            throws Exception {
        // Returns EXECUTING when child contexts were created and the first one started. Returns
        // CLOSED when nothing needs installing, and the reason is left in the
        // "activity.not.needed" runtime property.
        ExecutionStatus result = ExecutionStatus.EXECUTING;

        List<UUID> versionIdsToInstall = null;
        Activity childActivity = null;

        Environment environment;
        Resource resource;
        UUID componentId;

        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // The session flushes only at commit, so the lookups below do not trigger automatic
            // flushes.
            txman.getSession().setFlushMode(FlushMode.COMMIT);

            // get the application process request
            String requestIdString = executionContext.getRuntimeProperty("activity.app.request.id");
            // A missing request id makes UUID.fromString throw NullPointerException. The finally
            // block still clears the user and ends the transaction.
            UUID requestId = UUID.fromString(requestIdString);
            // load the request as the system user, then act as the request's user
            UserLookup.setUser(UserLookup.getSystemUser());
            ApplicationProcessRequest request =
                getDeployRuntimeFactory().getApplicationProcessRequest(requestId);
            UserLookup.setUser(request.getUser());

            environment = request.getEnvironment();

            // get the resource
            String resourceIdString = executionContext.getRuntimeProperty("activity.resource.id");
            UUID resourceId = UUID.fromString(resourceIdString);
            resource = getResourceFactory().getResourceForId(resourceId);

            // get the component
            String componentIdString = executionContext.getRuntimeProperty("activity.component.id");
            componentId = UUID.fromString(componentIdString);

            // get the versions selected for this component in the application request
            ApplicationProcessRequestCache requestCache =
                RuntimeCacheLookup.getApplicationProcessRequestCache();
            ReadableApplicationProcessRequest readRequest = requestCache.getCached(request);
            List<UUID> versionIdList = readRequest.getVersionIdsForComponentId(componentId);

            // An empty selection closes the activity without consulting the inventory or the
            // children.
            if (versionIdList.size() == 0) {
                // if no versions for this component are selected for this application request,
                // do not execute this activity
                executionContext.setRuntimeProperty("activity.not.needed", "noVersionsSelected");
                result = ExecutionStatus.CLOSED;
            }
            else {
                // Example: selected [A, B, C] with B in inventory under this status gives [A, C]
                // when only changed is set, and [A, B, C] otherwise.
                versionIdsToInstall =
                    getVersionIdList(resource, componentId, versionIdList, request.isOnlyChanged());
                if (versionIdsToInstall.size() == 0) {
                    // If no versions for this component are needed, do not execute this activity.
                    executionContext.setRuntimeProperty("activity.not.needed", "noVersionsNeeded");
                    result = ExecutionStatus.CLOSED;
                }
                else {
                    List<Activity> children = getChildren();
                    // The single child is the template run once per version. Any other count stops
                    // execution with an exception.
                    if (children.size() != 1) {
                        throw new RuntimeException(
                            "Unexpected number of children for " + this + ": " + children.size());
                    }
                    childActivity = children.get(0);
                }
            }

            // Commit is reached only when no exception was thrown. The finally block clears the
            // thread's user and ends the transaction either way.
            txman.commit();
        }
        finally {
            UserLookup.setUser(null);
            txman.forceEnd();
        }

        // Child contexts are created after the transaction has ended. Reaching this point means
        // childActivity is set and versionIdsToInstall is non-empty, so firstContext is never null
        // at the call below.
        if (!result.equals(ExecutionStatus.CLOSED)) {
            ExecutionContext firstContext = null;

            // There is one child context per version, in the order of the request's version list,
            // and each carries the ids the child needs.
            for (UUID versionId : versionIdsToInstall) {
                ExecutionContext childContext = executionContext.createChild(childActivity);
                if (firstContext == null) {
                    firstContext = childContext;
                }

                childContext.setRuntimeProperty(
                    "activity.component.id", componentId.toString());
                childContext.setRuntimeProperty(
                    "activity.resource.id", resource.getId().toString());
                childContext.setRuntimeProperty(
                    "activity.application.environment.id", environment.getId().toString());
                childContext.setRuntimeProperty("activity.version.id", versionId.toString());
            }

            // Only the first child context is started here. The others are created but not started
            // by this method.
            firstContext.executeActivity();
        }

        return result;
    }

    /**
     * Get a list of Versions based on Versions that are not installed on the Resource
     *
     * @param resource The Resource
     * @param component The Component
     * @param versionList The list of available versions for this component on this resource
     * @param onlyChanged If only changed is passed in. Then only version which are
     *                    not tied to the resource-component-version combination are
     *                    returned. Otherwise, all versions are returned.
     * @return A list of Versions which are not installed on the Resource
     */
    public List<Version> getVersionList(Resource resource, Component component,
                                        List<Version> versionList, Boolean onlyChanged) {
        // onlyChanged must not be null, because unboxing a null Boolean throws
        // NullPointerException. Without only changed, the installed set stays empty and every
        // version is returned. Order and duplicates in versionList are kept.
        Set<UUID> installedVersionsIds = Collections.emptySet();
        if (onlyChanged) {
            installedVersionsIds = getInstalledVersionIds(resource, component.getId());
        }

        List<Version> versionsToInstall = new ArrayList<Version>();
        for (Version version : versionList) {
            if (!installedVersionsIds.contains(version.getId())) {
                versionsToInstall.add(version);
            }
        }

        return versionsToInstall;
    }

    /**
     * Gets a list of version ids for versions that need to be installed.
     *
     * @param resource The resource for the version files to be installed.
     * @param componentId The version's component ID.
     * @param versionIdList The list of all versions.
     * @param onlyChanged If the "only changed" option was chosen for this application request.
     * @return The list of version IDs for versions that must be installed.
     */
    private List<UUID> getVersionIdList(Resource resource, UUID componentId,
                                        List<UUID> versionIdList, Boolean onlyChanged) {
        // This filters the same way as getVersionList, but on version ids, and the same null rule
        // applies to onlyChanged.
        Set<UUID> installedVersions = Collections.emptySet();
        if (onlyChanged) {
            installedVersions = getInstalledVersionIds(resource, componentId);
        }

        List<UUID> versionsToInstall = new ArrayList<UUID>();
        for (UUID versionId : versionIdList) {
            if (!installedVersions.contains(versionId)) {
                versionsToInstall.add(versionId);
            }
        }

        return versionsToInstall;
    }

    /**
     * Gets all the installed versions for the given component for the given resource
     *
     * @param resource The Resource.
     * @param componentId The UUID of the component.
     * @return The set of version UUIDs which are installed on the given Resource for the
     *         given component.
     */
    private Set<UUID> getInstalledVersionIds(Resource resource, UUID componentId) {

        // Only entries whose status equals this activity's status name count, so a null status
        // name matches none. Duplicate entries collapse in the set.
        Set<UUID> installedVersions = new HashSet<UUID>();

        String statusName = getStatusName();
        InventoryService inventoryService = InventoryService.getInstance();

        List<ResourceInventoryEntry> resourceInventory =
            inventoryService.getResourceEntriesForResourceAndComponent(
                resource.getId().toString(), componentId.toString());

        for (ResourceInventoryEntry entry : resourceInventory) {
            if (entry.getStatus().equals(statusName)) {
                installedVersions.add(entry.getVersionUuid());
            }
        }

        return installedVersions;
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext exeCon,
                                       Exception fault) {
        return faultHandler.handleFault(exeCon, fault);
    }

    /**
     * Get the DeployRuntimeFactory.
     *
     * @return The DeployRuntimeFactory.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    /**
     * Get the ResourceFactory.
     *
     * @return The ResourceFactory.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    /**
     * Get the ComponentFactory.
     *
     * @return The ComponentFactory.
     */
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
