package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.ResourceInventoryUpdater;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This activity is responsible for adding a single row to the resource/component inventory table signifying
 * what version of a component was installed on a resource. If the inventory status is unique and the version
 * is a FULL version, a unique entry is added; otherwise a plain entry is added.
 *  
 *  The activity depends on the following runtime properties:
 *  
 *  activity.comp.request.id - the current component process request
 *  activity.component.id - the component of the inventory entry
 *  activity.resource.id - the current resource that is being deployed to
 *  activity.version.id - the version of the inventory entry
 *
 */
public class AddResourceInventoryActivity extends Activity {
    private static final Logger log = 
        Logger.getLogger(AddResourceInventoryActivity.class);
    
    private static final long serialVersionUID = 0L;
        
    /**
     * Same key string as in AddDesiredInventoryActivity. It is stored on the activity, not in the
     * runtime context.
     */
    public static final String STATUS_NAME = "statusName";
        
    private final ActivityFaultHandler faultHandler = 
        new ActivityFaultHandler(log);
    
    public AddResourceInventoryActivity(UUID activityId) {
        super(activityId);
    }
    
    /**
     * Only the status name is fixed at creation. Every id is read from runtime properties in
     * execute.
     */
    public AddResourceInventoryActivity(String statusName) {
        super(UUID.randomUUID().toString());
        
        setProperty(STATUS_NAME, statusName);
    }
    
    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }
    
    public String getStatusName() {
        return getProperty(STATUS_NAME);
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        // Lookups and the inventory write share one forced transaction. Any exception skips the
        // commit, and the finally block still clears the user and ends the transaction.
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // bind the system user to the current thread
            UserLookup.setUser(
                    UserLookup.getSystemUser());
            
            // All four ids are required. A missing or malformed one throws before any lookup or
            // write, and none is treated as optional.
            String componentRequestIdString = executionContext.getRuntimeProperty("activity.comp.request.id");
            UUID componentRequestId = UUID.fromString(componentRequestIdString);
            
            String componentIdString = executionContext.getRuntimeProperty("activity.component.id");
            UUID componentId = UUID.fromString(componentIdString);
                        
            String resourceIdString = executionContext.getRuntimeProperty("activity.resource.id");
            UUID resourceId = UUID.fromString(resourceIdString);
            
            String versionIdString = executionContext.getRuntimeProperty("activity.version.id");
            UUID versionId = UUID.fromString(versionIdString);
            
            String statusName = getStatusName();
            Status status = 
                getStatusFactory().getInventoryStatus(statusName);
            
            Version version = getDeployConfigFactory().getVersionForId(versionId);
            
            // Both branches below write through this same updater.
            ResourceInventoryUpdater updater = getInventoryService().getResourceInventoryUpdater();
             
            // A unique entry needs a unique status and a FULL version. Any other combination goes
            // through addEntry.
            if (status.isUnique() && version.getType().equals(Version.VersionType.FULL)) {
                // Argument order is resource, component, version, status name, then the component
                // request id.
                updater.addUniqueEntry(resourceId, componentId, versionId, statusName, componentRequestId);
            }
            else {
                updater.addEntry(resourceId, componentId, versionId, statusName, componentRequestId);
            }
            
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
        return InventoryService.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionStatus handleFault(final ExecutionContext context,
            final Exception e) {
        return faultHandler.handleFault(context, e);
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
}
