/*
 * Creates a manual task for an application process request and holds the workflow until the task
 * ends. execute needs the activity.app.request.id runtime property. It builds the task with its
 * property definitions and assignees in one transaction as the system user, opens it in a second
 * transaction through openTask, and stores its ID as taskId for taskFinished and cancel.
 */
package com.torrotix.ds.subsys.task.domain.activity;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityResource;

import java.util.UUID;

public class ApplicationManualTaskActivity
    extends AbstractTaskActivity {
    private static final long serialVersionUID = 0;

    public ApplicationManualTaskActivity(UUID id) {
        super(id);
    }

    public ApplicationManualTaskActivity(String name, String templateName) {
        super(name);
        setProperty("templateName", templateName);
    }

    public String getNotificationTemplateName() {
        return getProperty("templateName");
    }

    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        ApplicationProcessRequest request = null;
        Task task = null;
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // create an application task
            UserLookup.setUser(UserLookup.getSystemUser());
            String name = getName();
            String requestIdString = executionContext.getRuntimeProperty("activity.app.request.id");
            // A missing request ID makes UUID.fromString throw before any task is created.
            UUID requestId = UUID.fromString(requestIdString);
            request = getDeployRuntimeFactory().getApplicationProcessRequest(requestId);
            
            task = getTaskFactory().createApplicationTask(name, getNotificationTemplateName(), request);
            addPropDefsToTask(task, request); 
            
            // The security resource follows the configured context type, the request's application
            // or its environment; for COMPONENT or no context type it stays null.
            SecurityResource resource = null;
            ActivityRoleRestriction.RoleRestrictionContextType contextType = getRoleRestrictionContextType();
            if (contextType == ActivityRoleRestriction.RoleRestrictionContextType.APPLICATION) {
                resource = request.getApplication().getSecurityResource();
            }
            else if (contextType == ActivityRoleRestriction.RoleRestrictionContextType.ENVIRONMENT) {
                resource = request.getEnvironment().getSecurityResource();
            }
            
            // When only the deploying user may act, the task is assigned to the request's user
            // alone and role restrictions are not applied. Otherwise one mapping per restriction
            // is added on the resource chosen above, and with no restrictions none are added.
            if(isOnlyDeployingUserApproval()) {
                getTaskFactory().addTaskMemberMapping(task, request.getUser());
            } 
            else {
                addRoleRestrictionsToTask(task, resource);
            }

            // The continuation to taskFinished is kept on the task's property sheet so the
            // workflow can resume when the task ends.
            Continuation continuation = executionContext.continueAt("taskFinished");
            task.getPropSheet().setPropValue("continuation", continuation.toString());

            txman.commit();
        }
        finally {
            // The current user is reset to null, not to the user active before execute.
            UserLookup.setUser(null);
            txman.forceEnd();

        }
        
        // Opened in a separate transaction after creation commits; the taskId property is set only
        // after opening succeeds.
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
