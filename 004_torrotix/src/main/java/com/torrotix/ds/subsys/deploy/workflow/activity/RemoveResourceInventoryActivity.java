/*
 * Removes a resource-inventory entry for the resource and version named in runtime properties,
 * matched by a status name set when the step is built. The removal goes through the shared
 * InventoryService's resource-inventory updater in a forced transaction. The change is committed
 * only when the updater returns normally, and faults go to an ActivityFaultHandler.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.ResourceInventoryUpdater;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;

public class RemoveResourceInventoryActivity extends Activity {

    private final static Logger log = Logger.getLogger(RemoveResourceInventoryActivity.class);
    private final static long serialVersionUID = 0L;

    public static final String STATUS_NAME = "statusName";

    private final ActivityFaultHandler faultHandler;

    public RemoveResourceInventoryActivity(UUID rid) {
        super(rid);
        faultHandler = new ActivityFaultHandler(log);
    }

    /**
     * Gets a fresh random id as a string; the status name is the only property this step stores.
     */
    public RemoveResourceInventoryActivity(String statusName) {
        super(UUID.randomUUID().toString());

        faultHandler = new ActivityFaultHandler(log);

        setProperty(STATUS_NAME, statusName);
    }

    public String getStatusName() {
        return getProperty(STATUS_NAME);
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        TxManager txman = UDTxManagerLookup.get();

        txman.forceBegin();
        try {
            // Both the resource id and the version id must be present as UUID text; otherwise
            // UUID.fromString throws before anything is removed.
            String resourceIdString
            = executionContext.getRuntimeProperty("activity.resource.id");
            UUID resourceId
                = UUID.fromString(resourceIdString);

            String versionIdString
                = executionContext.getRuntimeProperty("activity.version.id");
            UUID versionId = UUID.fromString(versionIdString);

            String statusName = getStatusName();

            ResourceInventoryUpdater updater
                = InventoryService.getInstance().getResourceInventoryUpdater();

            updater.removeEntry(resourceId, versionId, statusName);

            // Reached only after a normal removal; forceEnd in finally ends the transaction either
            // way, without a commit when an exception escaped.
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }

        return ExecutionStatus.CLOSED;
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }
}
