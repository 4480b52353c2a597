/*
 * Fans a workflow out so that its single child activity runs once for each distinct component in a
 * deploy request. A short transaction runs as the system user. In it the code reads the component
 * request id or, failing that, the application request id from the runtime properties, gathers the
 * request's components, and checks that exactly one child activity is configured. After the
 * transaction ends, it creates one child execution context per component, tags it with that
 * component's id and starts it. The status stays EXECUTING unless no component was found; in that
 * case it is CLOSED and the context is marked as not needed.
 */
package com.torrotix.ds.subsys.task.domain.activity;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.ParallelActivity;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ComponentApprovalIteratorActivity extends ParallelActivity {
    private static final long serialVersionUID = 0;

    public ComponentApprovalIteratorActivity(UUID id) {
        super(id);
    }

    public ComponentApprovalIteratorActivity(String name) {
        super(name);
    }

    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        ExecutionStatus result = ExecutionStatus.EXECUTING;

        Set<Component> componentSet = new HashSet<Component>();
        TxManager txman = UDTxManagerLookup.get();

        // The transaction covers only the lookups and the child check. forceEnd in the outer
        // finally closes it even when one of them throws, and commit is reached only if they
        // succeed.
        txman.forceBegin();
        Activity childActivity;
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                String compRequestIdString = executionContext.getRuntimeProperty("activity.comp.request.id");
                String appRequestIdString = executionContext.getRuntimeProperty("activity.app.request.id");
                // A component request takes priority. When both ids are set, the application
                // request is ignored and the set holds just that one component.
                if (compRequestIdString != null) {
                    UUID compRequestId = UUID.fromString(compRequestIdString);
                    ComponentProcessRequest componentProcessRequest =
                            getDeployRuntimeFactory().getComponentProcessRequest(compRequestId);
                    componentSet.add(componentProcessRequest.getComponent());
                }
                else if (appRequestIdString != null) {
                    UUID appRequestId = UUID.fromString(appRequestIdString);
                    ApplicationProcessRequest applicationProcessRequest =
                            getDeployRuntimeFactory().getApplicationProcessRequest(appRequestId);
                    // Components come from both pinned versions and version selectors. The HashSet
                    // drops entries that are equal by equals/hashCode, so components that compare
                    // equal produce a single child run.
                    List<Version> versionList = applicationProcessRequest.getVersionList();
                    for (Version version : versionList) {
                        componentSet.add(version.getComponent());
                    }
                    List<VersionSelector> selectorList = applicationProcessRequest.getVersionSelectorList();
                    for (VersionSelector selector : selectorList) {
                        componentSet.add(selector.getComponent());
                    }
                }
                // With no components the status becomes CLOSED, but the child-count check below
                // still runs and can still throw. The loop that follows then starts nothing.
                if (componentSet.size() == 0) {
                    executionContext.setRuntimeProperty("activity.not.needed", "noComponents");
                    result = ExecutionStatus.CLOSED;
                }
                List<Activity> children = getChildren();
                // The one child is reused as the template for every component's execution, so zero
                // or several children are rejected.
                if (children.size() != 1) {
                    throw new RuntimeException("Unexpected number of children for " + this + ": " + children.size());
                }
                childActivity = children.get(0);
                txman.commit();
            }
            finally {
                // Resets the thread's user to null so the system user is not left set after this
                // block, whether or not the lookups succeeded.
                UserLookup.setUser(null);
            }
        }
        finally {
            txman.forceEnd();
        }
        // Children start only after the transaction has ended. Each child context carries the
        // component id under activity.component.id, which ComponentApprovalTaskActivity reads
        // back.
        for (Component component : componentSet) {
            ExecutionContext childContext = executionContext.createChild(childActivity);
            childContext.setRuntimeProperty("activity.component.id", component.getId().toString());
            childContext.executeActivity();
        }
        return result;
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

}
