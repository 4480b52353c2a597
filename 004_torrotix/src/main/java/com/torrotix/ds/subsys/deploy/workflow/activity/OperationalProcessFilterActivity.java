package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.SequenceActivity;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Runs its single child only when the child's component process has no config or
 * inventory action and does not take a version.
 */
public class OperationalProcessFilterActivity
        extends SequenceActivity {
    
    /**
     * The logger.
     */
    private static final Logger log = Logger.getLogger(OperationalProcessFilterActivity.class);
    
    /**
     * The serial version ID.
     */
    private static final long serialVersionUID = 0L;
    
    /*************************
     * Member variables
     *************************/
    
    /**
     * Fault handler for this activity.
     */
    private final ActivityFaultHandler faultHandler =
        new ActivityFaultHandler(log);

    /*************************
     * Constructors
     *************************/

    /**
     * Constructs the activity with the given ID.
     *
     * @param id This object's UUID.
     */
    public OperationalProcessFilterActivity(UUID id) {
        super(id);
    }

    /**
     * A null component leaves the component id property unset.
     */
    public OperationalProcessFilterActivity(Component component) {
        super(UUID.randomUUID().toString());

        if (component != null) {
            setProperty("activity.component.id", component.getId().toString());
        }
    }
    
    
    /*************************
     * Public methods
     *************************/

    /** 
     * {@inheritDoc}
     */
    @Override
    public ExecutionStatus execute(
                ExecutionContext executionContext)
            throws Exception {

        // Returns EXECUTING when the child was started, and CLOSED when the component process does
        // not qualify or cannot be found.
        ExecutionStatus result = ExecutionStatus.EXECUTING;
        
        Activity childActivity = null; 

        ComponentProcess compProc = null;
        
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        
        // look up the component process of the child activity
        try {
            // run the lookups as the system user
            UserLookup.setUser(UserLookup.getSystemUser());

            try {

                List<Activity> children = getChildren();

                // Exactly one child is required. It must be a RunComponentProcessActivity, or the
                // cast throws ClassCastException.
                if (children.size() != 1) {
                    throw new RuntimeException("Unexpected number of children for " + this + ": "
                            + children.size());
                }
                
                childActivity = children.get(0);
                RunComponentProcessActivity compProcActivity =
                    (RunComponentProcessActivity) childActivity;
                
                // get the component
                String componentIdString =
                    executionContext.getRuntimeProperty("activity.component.id");
                // A missing component id makes UUID.fromString throw NullPointerException. The
                // finally blocks still clear the user and end the transaction.
                UUID componentId = UUID.fromString(componentIdString);
                Component component = getComponentFactory().getComponentForId(componentId);
                
                // get the component process
                compProc = FactoryLookup.getComponentProcessFactory()
                    .getComponentProcessForNameByMetadata(component,
                        compProcActivity.getComponentProcessLatestVersionName());
                
                // The commit happens while the system user is still set. The user is cleared
                // before the transaction ends.
                txman.commit();

            }
            finally {
                UserLookup.setUser(null);
            }

        }
        finally {
            txman.forceEnd();
        }

        // A process that cannot be found also closes the activity. The child is created and
        // started only after the transaction has ended.
        if (compProc != null && compProc.getConfigActionType() == null 
                && compProc.getInventoryActionType() == null && !compProc.isTakesVersion()) {
            ExecutionContext childContext = executionContext.createChild(childActivity);
            childContext.executeActivity();
        }
        else {
            // only processes without config or inventory actions that take no version are executed
            executionContext.setRuntimeProperty("activity.not.needed", "noVersionsSelected");
            // The recorded reason is "noVersionsSelected" even when the process was not found or
            // has a config or inventory action.
            result = ExecutionStatus.CLOSED;
        }
        return result;
    }

    
    /**
     * Handle a fault caused by the execution of this activity.
     * 
     * @param executionContext The execution context for this activity.
     * @param fault The exception which was thrown.
     * @return The execution status.
     */
    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext,
                                       Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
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
