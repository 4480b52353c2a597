/*
 * Records the snapshot of an application process request as a unique desired inventory entry,
 * keyed by environment and application with the status name "_DEPLOYED_SNAPSHOT". execute opens a
 * transaction, binds the system user to the thread and loads the request named by the
 * "activity.app.request.id" runtime property. It writes and commits only when the request carries
 * a snapshot. In every case the finally block clears the thread's user and ends the transaction,
 * and a normal return is always CLOSED. Exceptions are passed to the shared fault handler through
 * handleFault.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This activity is responsible for adding a unique entry to the desired inventory table for the snapshot of a
 * particular deployment request, keyed by environment and application. If the request has no snapshot, nothing
 * is added.
 * 
 * The activity depends on the following runtime properties:
 * 
 *        activity.app.request.id - Used to get the ApplicationProcessRequest and its deployment request
 */
public class AddDesiredSnapshotInventoryActivity extends Activity {
    private static final Logger log = 
        Logger.getLogger(AddDesiredSnapshotInventoryActivity.class);
    
    private static final long serialVersionUID = 0L;
    
    private final ActivityFaultHandler faultHandler = 
        new ActivityFaultHandler(log);

    /**
     * Rebuilds the activity under an existing id. Unlike the other inventory activities, it needs
     * no stored properties.
     */
    public AddDesiredSnapshotInventoryActivity(UUID activityId) {
        super(activityId);
    }
    
    /**
     * A new activity gets a random id and sets no properties, because its only input is read from
     * the execution context at run time.
     */
    public AddDesiredSnapshotInventoryActivity() {
        super(UUID.randomUUID().toString());
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public ExecutionStatus execute(final ExecutionContext executionContext) 
            throws Exception {
        TxManager txman = UDTxManagerLookup.get();
        // The transaction is begun before the try so that the finally block's forceEnd always has
        // a matching begin, even when a later step throws.
        txman.forceBegin();
        try {
            // bind the system user to the current thread
            UserLookup.setUser(
                    UserLookup.getSystemUser());

            String requestIdString = 
                executionContext.getRuntimeProperty("activity.app.request.id");
            // A missing or malformed request id makes UUID.fromString throw before anything is
            // written. The finally block still clears the user and ends the transaction.
            UUID requestId = UUID.fromString(requestIdString);
            
            ApplicationProcessRequest appRequest = 
                    getDeployRuntimeFactory().getApplicationProcessRequest(requestId);
            DeploymentRequest request = appRequest.getDeploymentRequest();
            UUID deploymentRequestId = request.getId();
            
            Snapshot snapshot = appRequest.getSnapshot();
            
            // Without a snapshot, commit is never reached. The transaction only reaches forceEnd
            // in the finally block, and the method still returns CLOSED.
            if (snapshot != null) {
                UUID snapshotId = snapshot.getId();
                
                Environment environment = appRequest.getEnvironment();
                UUID environmentId = environment.getId();
                
                Application application = appRequest.getApplication();
                UUID applicationId = application.getId();
                
                // The role slot is null, the application id takes the component position and the
                // snapshot id takes the version position. The status name is fixed, so each
                // environment and application pair carries one snapshot entry per call.
                getInventoryService().getDesiredInventoryUpdater().addUniqueEntry(
                                                                        environmentId, 
                                                                        null, 
                                                                        applicationId, 
                                                                        snapshotId, 
                                                                        "_DEPLOYED_SNAPSHOT", 
                                                                        deploymentRequestId);
                
                // Commit sits inside the snapshot branch, so only the path that wrote an entry
                // commits.
                txman.commit();
            }
        }
        finally {
            // ensure the user is not left accessible from the current thread
            UserLookup.setUser(null);
            
            // The user is cleared first, then the transaction is ended. Both steps run after a
            // commit, after an exception, or when nothing was written.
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

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
