/*
 * Fans out one child execution per version chosen for a component in an application process
 * request. Inside a transaction, execute loads the request, rebinds the thread to the request's
 * user, and reads the versions selected for the component whose id is stored in this activity's
 * properties. With no versions, it sets "activity.not.needed" in the runtime properties and
 * returns CLOSED. Otherwise it requires exactly one child activity and, after the transaction has
 * ended, creates one child context per version carrying the component, environment and version
 * ids. Only the first child context is started, and the method returns EXECUTING.
 */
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
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class AllVersionsIteratorActivity extends SequenceActivity {
    private static final Logger log = 
        Logger.getLogger(AllVersionsIteratorActivity.class);
    
    private static final long serialVersionUID = 0L;

    private final ActivityFaultHandler faultHandler = 
        new ActivityFaultHandler(log);

    public AllVersionsIteratorActivity(UUID activityId) {
        super(activityId);
    }
    
    /**
     * The component is stored only as its id string. getComponent looks it up again through the
     * component factory each time it is called.
     */
    public AllVersionsIteratorActivity(Component component) {
        super(UUID.randomUUID().toString());
        
        setProperty("activity.component.id", 
                component.getId().toString());
    }

    public UUID getComponentId() {
        return UUID.fromString(getProperty("activity.component.id"));
    }

    public Component getComponent() {
        return getComponentFactory().getComponentForId(getComponentId());
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public synchronized ExecutionStatus execute(
            final ExecutionContext executionContext) 
            throws Exception {
        // Remains null on the no-versions path; it is only read when result is not CLOSED.
        Activity childActivity = null;
        
        // Set to EXECUTING first and switched to CLOSED only when no versions exist. Its value
        // decides whether children are scheduled after the transaction.
        ExecutionStatus result;
        
        Component component;
        Environment environment;
        List<Version> versionList;
        
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            String requestIdString = 
                    executionContext.getRuntimeProperty("activity.app.request.id");
            UUID requestId = UUID.fromString(requestIdString);
            
            // bind the system user to the current thread
            UserLookup.setUser(
                    UserLookup.getSystemUser());
            // The request is loaded while the system user is bound. The next lines rebind to the
            // request's own user, so the component and version lookups run as that user.
            ApplicationProcessRequest request =
                    getDeployRuntimeFactory().getApplicationProcessRequest(requestId);
            
            // bind the correct user to the current thread
            UserLookup.setUser(
                    request.getUser());
            
            result = ExecutionStatus.EXECUTING;
            
            component = getComponent();
            
            environment = request.getEnvironment();
            
            versionList = request.getVersionsForComponent(component);
    
            // An empty list closes the activity without checking the children. For example, zero
            // selected versions yields CLOSED and no child contexts.
            if (versionList.size() == 0) { 
                executionContext.setRuntimeProperty("activity.not.needed", "noVersionsSelected");
                result = ExecutionStatus.CLOSED;
            }
            else {
                // figure out the child activity
                List<Activity> children = getChildren();
                // Exactly one child acts as the template for every version. Zero or two children
                // throw, and the finally block then clears the user and ends the transaction
                // without a commit.
                if (children.size() != 1) {
                    throw new RuntimeException("Unexpected number of children for "
                        + this + ": " + children.size());
                }
                childActivity = children.get(0);
            }
            txman.commit();
        }
        finally {
            // ensure the user is not left accessible from the current thread
            UserLookup.setUser(null);
            
            txman.forceEnd();
        }
        
        // schedule actual work (only if needed)
        if (!result.equals(ExecutionStatus.CLOSED)) {
            // Scheduling runs after forceEnd, so no transaction is open and no user is bound while
            // child contexts are created.
            ExecutionContext firstContext = null;
            // With three selected versions, for example, this creates three child contexts from
            // the same child activity. They share the component and environment ids and differ
            // only in "activity.version.id".
            for (Version version : versionList) {
                ExecutionContext childContext =
                    executionContext.createChild(childActivity);
                // Only the first created context is kept, since it is the one started below.
                if (firstContext == null) {
                    firstContext = childContext;
                }
                childContext.setRuntimeProperty("activity.component.id",
                        component.getId().toString());
                childContext.setRuntimeProperty("activity.application.environment.id",
                        environment.getId().toString());
                childContext.setRuntimeProperty("activity.version.id",
                        version.getId().toString());
            }
            
            // only the first child context is started here
            firstContext.executeActivity();
        }

        // Returns EXECUTING when children were scheduled and CLOSED when none were needed.
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionStatus handleFault(final ExecutionContext context,
            final Exception e) {
        // Any exception thrown by execute is delegated to the shared ActivityFaultHandler, which
        // was built with this class's logger.
        return faultHandler.handleFault(context, e);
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
