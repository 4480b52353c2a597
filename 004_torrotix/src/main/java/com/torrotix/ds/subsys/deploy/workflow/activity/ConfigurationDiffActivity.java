/*
 * Decides whether a component's configuration step must run again on one resource, and runs the
 * single child activity only when it must. execute opens a forced transaction and loads the
 * request, resource, component, optional snapshot and environment from runtime properties. When
 * the request asks only for changed items, getAllLockablePersistents builds a map from each
 * configuration path to the version the resource should have. Every path whose version already
 * matches the resource's inventory entry is removed from that map, and the child runs only if a
 * path is left. The user set on UserLookup is cleared and the transaction ended before the child
 * is started, and the activity closes with an "activity.not.needed" reason when nothing differs.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.SequenceActivity;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplate;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ConfigurationDiffActivity extends SequenceActivity {
    private static final Logger log =
            Logger.getLogger(ConfigurationDiffActivity.class);
    private static final long serialVersionUID = 0L;

    /**
     * Shared handler that handleFault delegates to, built with this class's logger.
     */
    private final ActivityFaultHandler faultHandler =
            new ActivityFaultHandler(log);

    // ----------------------------------------------------------------- //

    public ConfigurationDiffActivity(UUID id) {
        super(id);
    }
    
    /**
     * Stores the component id as a string property under "activity.component.id", which
     * getComponentId parses back; the activity id is a fresh random UUID string.
     */
    public ConfigurationDiffActivity(Component component) {
        super(UUID.randomUUID().toString());
        setProperty("activity.component.id", 
                component.getId().toString());
    }

    /**
     * Returns null when the property was never set; a set but malformed value makes
     * UUID.fromString throw IllegalArgumentException.
     */
    public UUID getComponentId() {
        String componentIdString =
                getProperty("activity.component.id");

        UUID componentId = null;
        if (componentIdString != null) {
            componentId =  UUID.fromString(componentIdString);
        }

        return componentId;
    }

    /**
     * Looks the component up through the factory on every call instead of holding it; returns null
     * when no component id is stored.
     */
    public Component getComponent() {
        UUID componentId = getComponentId();
        Component result = null;
        if (componentId != null) {
            result = getComponentFactory().getComponentForId(componentId);
        }
        return result;
    }

    // ----------------------------------------------------------------- //

    @Override
    public synchronized ExecutionStatus execute(
            ExecutionContext executionContext) throws Exception {
        // These three are assigned inside the transaction and read after it has ended, so they are
        // declared outside the try.
        boolean shouldExecuteChild = false;
        Activity childActivity = null;
        Snapshot snapshot = null;

        TxManager txman = UDTxManagerLookup.get();
        // forceBegin here is paired with forceEnd in the finally block; commit is reached only
        // when no step in between throws.
        txman.forceBegin();
        try {
            String requestIdString = executionContext
                    .getRuntimeProperty("activity.app.request.id");
            // The request, resource, component and environment ids are required runtime
            // properties; a missing or malformed one makes UUID.fromString throw and aborts before
            // commit.
            UUID requestId = UUID.fromString(requestIdString);
            // The request is loaded as the system user, then the request's own user is installed
            // for the rest of the lookups.
            UserLookup.setUser(UserLookup.getSystemUser());
            ApplicationProcessRequest request = 
                    getDeployRuntimeFactory().getApplicationProcessRequest(requestId);
            UserLookup.setUser(request.getUser());

            InventoryService inventoryService = getInventoryService();

            String resourceIdString = executionContext
                    .getRuntimeProperty("activity.resource.id");
            UUID resourceId = UUID.fromString(resourceIdString);
            Resource resource = getResourceFactory().getResourceForId(resourceId);

            String componentIdString = executionContext
                    .getRuntimeProperty("activity.component.id");
            UUID componentId = UUID.fromString(componentIdString);
            Component component = getComponentFactory().getComponentForId(componentId);

            String snapshotIdString = executionContext
                    .getRuntimeProperty("activity.snapshot.id");
            // The snapshot is optional; without it every target version is the latest relative
            // version of the persistent.
            if (snapshotIdString != null) {
                UUID snapshotId = UUID.fromString(snapshotIdString);
                snapshot = getSnapshotFactory().getSnapshotForId(snapshotId);
            }

            String environmentIdString = executionContext
                    .getRuntimeProperty("activity.application.environment.id");
            UUID environmentId = UUID.fromString(environmentIdString);
            Environment environment =
                    getEnvironmentFactory().getEnvironmentForId(environmentId);
            
            // Example: the target map is {a:3, b:5} and the inventory holds a at 3 and b at 4, so
            // a is removed, b stays, and the child runs; if b were also at 5 the map would be
            // empty and the activity would close.
            if (request.isOnlyChanged()) {
                // get the resource's currently used set of config persistents
                Map<String, Integer> targetMap =
                        getAllLockablePersistents(environment, resource, component, snapshot);
    
                // get the current inventory of what the resource has locked
                List<ResourceConfigInventoryEntry> resourceConfigEntries =
                        inventoryService.getResourceConfigEntries(resourceIdString);
    
                // filter out the ones that are handled by the inventory locking
                for (ResourceConfigInventoryEntry entry : resourceConfigEntries) {
                    String path = entry.getPropSheetPath();
                    Integer currentVersion = entry.getPropSheetVersion();
                    Integer targetVersion = targetMap.get(path);
    
                    // Paths that are in the inventory but not in the target map give a null target
                    // and are removed only when the inventory version is also null; removing an
                    // absent key has no effect.
                    if (integerEquals(currentVersion, targetVersion)) {
                        targetMap.remove(path);
                    }
                }
                if (log.isDebugEnabled()) {
                    log.debug("Resource was missing configuration:");
                    log.debug(targetMap);
                }
    
                // if there's anything left, the resource doesnt have it all
                if (!targetMap.isEmpty()) {
                    shouldExecuteChild = true;
                }
            }
            else {
                shouldExecuteChild = true;
            }

            // Reached with shouldExecuteChild true either because something differs or because the
            // request is not restricted to changed items.
            if (shouldExecuteChild) {
                // find the only child
                List<Activity> children = getChildren();
                // The activity must have exactly one child; any other count throws, so the
                // transaction is ended without commit.
                if (children.size() != 1) {
                    throw new RuntimeException("Unexpected number of children for "
                            + this + ": " + children.size());
                }
                childActivity = children.get(0);
            }

            txman.commit();
        }
        finally {
            // Runs on success and failure alike, so the request's user never stays installed after
            // this method.
            UserLookup.setUser(null);
            txman.forceEnd();
        }

        ExecutionStatus result;
        // The child is started only after the transaction has ended, in its own child context;
        // this activity reports EXECUTING.
        if (shouldExecuteChild) {
            // execute only that child with a new context
            result = ExecutionStatus.EXECUTING;
            
            ExecutionContext childContext =
                    executionContext.createChild(childActivity);
            childContext.executeActivity();
        }
        else {
            // CLOSED together with the "noConfigurationChanged" reason tells the workflow the step
            // was skipped on purpose.
            result = ExecutionStatus.CLOSED;
            executionContext.setRuntimeProperty(
                    "activity.not.needed",
                    "noConfigurationChanged");
        }
        return result;
    }

    // ----------------------------------------------------------------- //
    
    protected InventoryService getInventoryService() {
        // Protected so a subclass can supply a different inventory service.
        return InventoryService.getInstance();
    }

    // ----------------------------------------------------------------- //
    
    public Map<String, Integer> getAllLockablePersistents(
            Environment environment, Resource resource, Component component, Snapshot snapshot) {
        // Collects every persistent that feeds the resource's configuration, keyed by its
        // persistence path. The sources are the system sheet, the application sheet, the
        // application template sheet, the component's sheets and config templates, the environment
        // sheet, the environment template sheet, the environment's per-component sheet and the
        // resource's sheets. A later put with the same path replaces an earlier one, so each path
        // appears once. Each path is then mapped to a version.
        Application application = environment.getApplication();
        
        Map<String, Persistent> result = new HashMap<String, Persistent>();

        // sysPropSheet
        PropSheet sysPropSheet = getSystemPropertyFactory().getSystemPropSheet();
        result.put(sysPropSheet.getPersistenceData().getPath(), sysPropSheet);

        // appPropSheet
        PropSheet appPropSheet = application.getPropSheet();
        result.put(appPropSheet.getPersistenceData().getPath(), appPropSheet);

        // appTemplatePropSheet
        PropSheet appTempPropSheet = application.getTemplatePropSheet();
        result.put(appTempPropSheet.getPersistenceData().getPath(), appTempPropSheet);
        
        // componentPropSheetSet
        for (PropSheet compPropSheet : component.getPropSheetGroup().getPropSheetSet()) {
            result.put(compPropSheet.getPersistenceData().getPath(), compPropSheet);
        }
        
        // componentConfigTemplate
        List<ConfigTemplate> configTemplates =
            getConfigTemplateFactory().getConfigTemplatesForComponent(component);
        for (ConfigTemplate template : configTemplates) {
            result.put(template.getPersistenceData().getPath(), template);
        }
        
        // envPropSheet
        PropSheet envPropSheet = environment.getPropSheet();
        result.put(envPropSheet.getPersistenceData().getPath(), envPropSheet);
        
        // envTemplatePropSheet
        PropSheet envTemplatePropSheet = environment.getTemplatePropSheet();
        result.put(
                envTemplatePropSheet.getPersistenceData().getPath(),
                envTemplatePropSheet);
        
        // envCompSpecific
        PropSheet compEnvProperties = environment.getPropertiesForComponent(component);
        result.put(compEnvProperties.getPersistenceData().getPath(), compEnvProperties);
        
        // resourceGroups
        for (PropSheet resPropSheet : resource.getPropSheetGroup().getPropSheetSet()) {
            result.put(resPropSheet.getPersistenceData().getPath(), resPropSheet);
        }
        
        // Example: for path p with a snapshot that reports 2, p maps to 2; if the snapshot reports
        // -1 or there is no snapshot, p maps to the persistent's latest relative version, say 7.
        Map<String, Integer> finalResult = new HashMap<String, Integer>();
        
        for (String path : result.keySet()) {
            int latestRelativeVersion = result.get(path).getPersistenceData().getRelativeVersion();
            if (snapshot != null) {
                Integer snapshotVersion = snapshot.getConfigurationVersionForPath(path);
                if (snapshotVersion > -1) {
                    finalResult.put(path,  snapshotVersion);
                } else {
                    finalResult.put(path, latestRelativeVersion);
                }
            } else {
                finalResult.put(path, latestRelativeVersion);
            }
        }
        

        return finalResult;
    }
    

    
    private ConfigTemplateFactory getConfigTemplateFactory() {
        return FactoryLookup.getConfigTemplateFactory();
    }

    protected SystemPropertyFactory getSystemPropertyFactory() {
        return FactoryLookup.getSystemPropertyFactory();
    }

    // ----------------------------------------------------------------- //

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext,
            Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }

    // ----------------------------------------------------------------- //


    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }

    
    /**
     * Null-tolerant comparison: both null gives true, null against a value gives false, otherwise
     * Integer.equals decides.
     */
    private boolean integerEquals(Integer a, Integer b) {
        boolean result = false;
        if (a == null && b == null) {
            result = true;
        }

        if (a != null) {
            result = a.equals(b);
        }
        return result;
    }

}
