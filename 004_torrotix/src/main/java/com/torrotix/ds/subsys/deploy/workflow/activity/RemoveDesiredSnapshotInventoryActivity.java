/*
 * Removes the "_DEPLOYED_SNAPSHOT" desired-inventory entry tied to the latest snapshot of an
 * application request's environment. The request id comes from a runtime property. The request
 * leads to its environment, and the environment to its latest snapshot. Entries are fetched by
 * environment id and snapshot id, and those with that exact status are removed one by one through
 * the desired-inventory updater. All of this runs under the system user in a forced transaction,
 * and both the user and the transaction are cleared in finally. The step needs no properties of
 * its own, so both constructors only set the id.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.DesiredInventoryUpdater;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class RemoveDesiredSnapshotInventoryActivity extends Activity {

    private final static Logger log = Logger.getLogger(RemoveDesiredSnapshotInventoryActivity.class);
    private final static long serialVersionUID = 0L;

    private final ActivityFaultHandler faultHandler;

    public RemoveDesiredSnapshotInventoryActivity(UUID rid) {
        super(rid);
        this.faultHandler = new ActivityFaultHandler(log);
    }

    public RemoveDesiredSnapshotInventoryActivity() {
        super(UUID.randomUUID().toString());

        this.faultHandler = new ActivityFaultHandler(log);
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        TxManager txman = UDTxManagerLookup.get();

        txman.forceBegin();
        try {
            // look up the latest snapshot of the environment
            // remove the deployed-snapshot inventory for it
            String requestIdString
                = executionContext.getRuntimeProperty("activity.app.request.id");
            // The application request id is required; a missing or bad value throws before the
            // system user is set, and the finally block still clears the user and ends the
            // transaction.
            UUID requestId = UUID.fromString(requestIdString);

            UserLookup.setUser(UserLookup.getSystemUser());

            ApplicationProcessRequest appRequest
                = getDeployRuntimeFactory().getApplicationProcessRequest(requestId);

            Environment environment
                = appRequest.getEnvironment();

            // An environment may have no snapshot yet; that case makes no changes and skips the
            // commit.
            Snapshot snapshot
                = environment.getLatestSnapshot();

            if (snapshot != null) {
                UUID snapshotId
                    = snapshot.getId();
                UUID environmentId
                    = environment.getId();

                // The snapshot id is passed in the version position of the lookup, so entries are
                // matched as if the snapshot were a version of this environment.
                List<DesiredInventoryEntry> desiredEntries
                    = FactoryLookup.getDeployInventoryFactory().
                        getDesiredEntriesForVersionAndEnvironment(
                            environmentId.toString(), snapshotId.toString());

                DesiredInventoryUpdater updater
                    = getInventoryService().getDesiredInventoryUpdater();

                // The expectation of at most one entry is only checked when JVM assertions are
                // enabled; otherwise every matching entry is still looped over.
                assert (desiredEntries.size() <= 1);
                for (DesiredInventoryEntry desiredEntry : desiredEntries) {
                    // The status match is exact and case sensitive; entries with other statuses
                    // for the same snapshot are left in place.
                    if (desiredEntry.getStatus().equals("_DEPLOYED_SNAPSHOT")) {
                        updater.removeEntry(desiredEntry.getId());
                    }
                }

                // The commit sits inside the snapshot branch, so with no snapshot forceEnd closes
                // the transaction with nothing committed.
                txman.commit();
            }
        } finally {
            UserLookup.setUser(null);
            txman.forceEnd();
        }

        return ExecutionStatus.CLOSED;
    }

    /**
     * Fetches the shared inventory service on each call; it is protected, so a subclass can
     * override it.
     */
    protected InventoryService getInventoryService() {
        return InventoryService.getInstance();
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }
}
