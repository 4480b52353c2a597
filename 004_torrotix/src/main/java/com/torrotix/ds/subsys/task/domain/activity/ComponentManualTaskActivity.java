/*
 * Creates a manual task tied to a component process request and suspends the workflow until the
 * task is finished. The request comes from activity.comp.request.id, which must hold a valid UUID.
 * The task is created while acting as the request's own user. It is then assigned either to that
 * user alone or through role restrictions on the application, environment or component security
 * resource, chosen by the configured context type. Property definitions and the continuation to
 * taskFinished are stored before commit. Opening the task and publishing taskId follow afterwards.
 */
package com.torrotix.ds.subsys.task.domain.activity;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityResource;

import java.util.UUID;

public class ComponentManualTaskActivity extends AbstractTaskActivity {
    private static final long serialVersionUID = 0;

    public ComponentManualTaskActivity(UUID id) {
        super(id);
    }

    public ComponentManualTaskActivity(String name, String templateName) {
        super(name);

        setProperty("templateName", templateName);
    }

    public String getNotificationTemplateName() {
        return getProperty("templateName");
    }

    /**
     * These role ids are read from activity properties; execute below does not use them.
     */
    public String getComponentRoleId() {
        return getProperty("componentRoleId");
    }

    public String getEnvironmentRoleId() {
        return getProperty("environmentRoleId");
    }

    public String getResourceRoleId() {
        return getProperty("resourceRoleId");
    }

    @Override
    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        Task task = null;
        TxManager txman = UDTxManagerLookup.get();
        
        txman.forceBegin();
        try {
            try {
                // The system user is set first so the request can be loaded. It is replaced by the
                // request's own user before the task is created.
                UserLookup.setUser(UserLookup.getSystemUser());
                
                String name = getName();
                
                ComponentProcessRequest request;
                
                UUID requestId;

                String compRequestIdString = executionContext.getRuntimeProperty("activity.comp.request.id");
                // No application-request path exists here. A missing id makes UUID.fromString
                // throw, and nothing is committed.
                requestId = UUID.fromString(compRequestIdString);
                request = getDeployRuntimeFactory().getComponentProcessRequest(requestId);

                // From here on the thread acts as the user who made the request, so
                // createComponentTask runs under that identity.
                UserLookup.setUser(request.getUser());

                task = getTaskFactory().createComponentTask(name, getNotificationTemplateName(), request);

                SecurityResource resource = null;
                // If the context type matches none of the three cases, resource stays null and is
                // passed on as null.
                ActivityRoleRestriction.RoleRestrictionContextType contextType = getRoleRestrictionContextType();
                if (contextType == ActivityRoleRestriction.RoleRestrictionContextType.APPLICATION) {
                    resource = request.getApplication().getSecurityResource();
                }
                else if (contextType == ActivityRoleRestriction.RoleRestrictionContextType.ENVIRONMENT) {
                    resource = request.getEnvironment().getSecurityResource();
                }
                else if (contextType == ActivityRoleRestriction.RoleRestrictionContextType.COMPONENT) {
                    resource = request.getComponent().getSecurityResource();
                }
                // With deploying-user-only approval the chosen resource is ignored, and the
                // request's user becomes the only member mapped here.
                if (isOnlyDeployingUserApproval()) {
                    getTaskFactory().addTaskMemberMapping(task, request.getUser());
                }
                else {
                    addRoleRestrictionsToTask(task, resource);
                }
                
                addPropDefsToTask(task, request);

                Continuation continuation = executionContext.continueAt("taskFinished");

                task.getPropSheet().setPropValue("continuation", continuation.toString());
            }
            finally {
                // The user is cleared in this inner finally, before commit, so commit and forceEnd
                // run with no user set.
                UserLookup.setUser(null);
            }

            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
        
        // The task is opened only after commit and forceEnd, so it is opened once its data has
        // been committed.
        openTask(task);
        executionContext.setRuntimeProperty("taskId", task.getId().toString());
        return ExecutionStatus.EXECUTING;
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
}
