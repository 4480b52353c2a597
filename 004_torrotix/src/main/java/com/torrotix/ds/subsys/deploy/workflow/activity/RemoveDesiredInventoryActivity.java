/*
 * Removes one desired-inventory entry, identified by environment, optional role, version and a
 * status name, as a workflow step. The status name and a component id are set as activity
 * properties when the step is built. The environment, version and role ids are read from runtime
 * properties when execute runs. The removal goes through the shared InventoryService's
 * desired-inventory updater inside a forced transaction, and the change is committed only if the
 * removal returns normally. getComponent resolves the stored id through the component factory, but
 * execute does not use it.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;

public class RemoveDesiredInventoryActivity extends Activity {

    private final static Logger log = Logger.getLogger(RemoveDesiredInventoryActivity.class);
    private final static long serialVersionUID = 0L;

    public static final String STATUS_NAME = "statusName";

    private final ActivityFaultHandler faultHandler;

    public RemoveDesiredInventoryActivity(UUID rid) {
        super(rid);
        faultHandler = new ActivityFaultHandler(log);
    }

    /**
     * The component must already have an id; it is stored as UUID text under
     * "activity.component.id".
     */
    public RemoveDesiredInventoryActivity(Component component, String statusName) {
        super(UUID.randomUUID().toString());

        faultHandler = new ActivityFaultHandler(log);

        setProperty("activity.component.id", component.getId().toString());

        setProperty(STATUS_NAME, statusName);
    }

    /**
     * Throws when the property is absent or not UUID text, for example on an activity built with
     * the id-only constructor.
     */
    public UUID getComponentId() {
        return UUID.fromString(
            getProperty("activity.component.id"));
    }

    public Component getComponent() {
        UUID componentId = getComponentId();
        return getComponentFactory().getComponentForId(componentId);
    }

    public String getStatusName() {
        return getProperty(STATUS_NAME);
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        TxManager txman = UDTxManagerLookup.get();

        txman.forceBegin();
        try {
            // Environment and version ids are required: UUID.fromString throws on null or bad
            // text, which skips the commit.
            String environmentIdString
                = executionContext.getRuntimeProperty("activity.application.environment.id");
            UUID environmentId = UUID.fromString(environmentIdString);

            String versionIdString
                = executionContext.getRuntimeProperty("activity.version.id");
            UUID versionId = UUID.fromString(versionIdString);

            String roleIdString
                = executionContext.getRuntimeProperty("activity.role.id");

            // The role is optional; when the property is absent, null is passed through to
            // removeEntry.
            UUID roleId = null;
            if (roleIdString != null) {
                roleId = UUID.fromString(roleIdString);
            }

            String statusName = getStatusName();

            getInventoryService().getDesiredInventoryUpdater()
                .removeEntry(environmentId, roleId, versionId, statusName);

            // Reached only if removeEntry returns normally; forceEnd in finally closes the
            // transaction on every path.
            txman.commit();
        } finally {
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

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
