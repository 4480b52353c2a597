package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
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
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This activity is responsible for adding an entry to the desired inventory table for a particular deployment request.
 * If the inventory status is unique and the version is a FULL version, a unique entry is added; otherwise a plain
 * entry is added.
 * 
 * When this entry is added a statusname should be specified (PENDING, GOOD, etc). 
 * 
 * The activity creator is responsible for specifying the activity.component.id variable when creating the activity.
 * Additionally the activity depends on the following runtime properties:
 * 
 *        activity.app.request.id - Used to get the ApplicationProcessRequest and its deployment request
 *        activity.version.id - The version for the desired inventory entry
 *        activity.role.id - The role for the desired inventory entry (can be blank if null role is to be used)
 */
public class AddDesiredInventoryActivity extends Activity {
    private static final Logger log = 
        Logger.getLogger(AddDesiredInventoryActivity.class);
    
    private static final long serialVersionUID = 0L;

    /**
     * Key under which the inventory status name is stored on the activity itself, not in the
     * runtime context. execute reads it back through getStatusName.
     */
    public static final String STATUS_NAME = "statusName";

    private final ActivityFaultHandler faultHandler = 
        new ActivityFaultHandler(log);

    /**
     * Sets no properties, so getComponentId and getStatusName rely on values that were set on the
     * activity some other way.
     */
    public AddDesiredInventoryActivity(UUID activityId) {
        super(activityId);
    }
    
    /**
     * Each instance gets a fresh random id. component and its id must be non-null, because
     * getId().toString() is called directly.
     */
    public AddDesiredInventoryActivity(Component component, String statusName) {
        super(UUID.randomUUID().toString());
        
        setProperty("activity.component.id", 
                component.getId().toString());
        setProperty(STATUS_NAME, statusName);
    }
    
    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }

    /**
     * Throws if the property is absent or is not a valid UUID string.
     */
    public UUID getComponentId() {
        return UUID.fromString(getProperty("activity.component.id"));
    }

    public Component getComponent() {
        return getComponentFactory().getComponentForId(getComponentId());
    }

    public String getStatusName() {
        return getProperty(STATUS_NAME);
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public ExecutionStatus execute(final ExecutionContext executionContext) 
            throws Exception {
        // Every lookup and the inventory write run inside one forced transaction. Commit is
        // reached only if every step succeeds, so any exception skips it, and the finally block
        // still clears the bound user and ends the transaction.
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // bind the system user to the current thread
            UserLookup.setUser(
                    UserLookup.getSystemUser());

            String requestIdString = 
                executionContext.getRuntimeProperty("activity.app.request.id");
            // A missing or malformed request id throws here, before anything is written.
            UUID requestId = UUID.fromString(requestIdString);
            
            ApplicationProcessRequest appRequest = 
                    getDeployRuntimeFactory().getApplicationProcessRequest(requestId);
            DeploymentRequest request = appRequest.getDeploymentRequest();
            UUID deploymentRequestId = request.getId();
            
            String versionIdString = 
                executionContext.getRuntimeProperty("activity.version.id");
            UUID versionId = UUID.fromString(versionIdString);
            Version version = 
                getDeployConfigFactory().getVersionForId(versionId);

            // A missing role id leaves roleId null, and that null is passed to the updater as the
            // role.
            String roleIdString = executionContext.getRuntimeProperty("activity.role.id");
            UUID roleId = null;
            if (roleIdString != null && roleIdString.trim().length() > 0) {
                roleId = UUID.fromString(roleIdString);
            }

            Environment environment = appRequest.getEnvironment();
            
            // The component recorded is the version's own component, not the one stored in
            // activity.component.id.
            Component component = version.getComponent();
            
            String statusName = getStatusName();
            Status status = 
                getStatusFactory().getInventoryStatus(statusName);
            
            UUID environmentId = environment.getId();
            UUID componentId = component.getId();
            
            // A unique entry needs both conditions. A unique status with a non-FULL version, or a
            // FULL version with a non-unique status, still goes through addEntry.
            if (status.isUnique() && version.getType().equals(Version.VersionType.FULL)) {
                getInventoryService().getDesiredInventoryUpdater().addUniqueEntry(
                                                                        environmentId, 
                                                                        roleId, 
                                                                        componentId, 
                                                                        versionId, 
                                                                        statusName, 
                                                                        deploymentRequestId);
            }
            else {
                getInventoryService().getDesiredInventoryUpdater().addEntry(
                                                                   environmentId, 
                                                                   roleId, 
                                                                   componentId, 
                                                                   versionId, 
                                                                   statusName, 
                                                                   deploymentRequestId);
            }
            
            // Commit is the last step in the try block, so it runs only after the entry call has
            // returned normally.
            txman.commit();
        }
        finally {
            // ensure the user is not left accessible from the current thread
            UserLookup.setUser(null);
            
            txman.forceEnd();
        }
        
        return ExecutionStatus.CLOSED;
    }
    
    /**
     * @return the inventory service to use
     */
    protected InventoryService getInventoryService() {
        // Subclasses can override this to supply another InventoryService.
        return InventoryService.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionStatus handleFault(final ExecutionContext context,
            final Exception e) {
        // Faults go to a handler built with this class's logger.
        return faultHandler.handleFault(context, e);
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
