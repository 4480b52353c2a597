/*
 * Starts an approval step for an application or component process request by creating an approval
 * task and holding the workflow until that task ends. execute builds the task in one transaction
 * as the system user and opens it in a second one through openTask. It then records the task ID as
 * the taskId runtime property, which taskFinished and cancel read later. The task is always scoped
 * to the request's application, whichever request type started it.
 */
package com.torrotix.ds.subsys.task.domain.activity;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.UUID;

public class ApplicationApprovalTaskActivity
    extends AbstractTaskActivity {
    private static final long serialVersionUID = 0;

    public ApplicationApprovalTaskActivity(UUID id) {
        super(id);
    }

    /**
     * The template name is kept as an activity property and used both for creating the approval
     * task and by getNotificationTemplateName.
     */
    public ApplicationApprovalTaskActivity(String name, String templateName) {
        super(name);
        setProperty("templateName", templateName);
    }

    /**
     * Returns EXECUTING so the workflow waits; it resumes at taskFinished through the continuation
     * stored on the task. The finally block resets the current user to null, not to the user
     * active before the call.
     */
    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        Task task = null;
        TxManager txman = UDTxManagerLookup.get();
        
        txman.forceBegin();
        try {
            // create a task
            UserLookup.setUser(UserLookup.getSystemUser());
            String approvalIdString = executionContext.getRuntimeProperty("approvalId");
            UUID approvalId = UUID.fromString(approvalIdString);
            Approval approval = getTaskFactory().getApprovalForIdWithLock(approvalId);
            
            String appRequestIdString = executionContext.getRuntimeProperty("activity.app.request.id");
            String compRequestIdString = executionContext.getRuntimeProperty("activity.comp.request.id");
            
            // record the first restricted role on the execution context
            List<ActivityRoleRestriction> roleRestrictions = getRoleRestrictions();
            // Only the first restriction's role is recorded, and it is set before the request
            // check below, so it stays on the context even if that check throws.
            if (!roleRestrictions.isEmpty()) {
                executionContext.setRuntimeProperty("roleId", roleRestrictions.get(0).getRoleId());
            }
            
            ProcessRequestBase request = null;
            // An application request ID wins when both are present; the component request is used
            // only when no application request ID is set.
            if (appRequestIdString != null) {
                UUID appRequestId = UUID.fromString(appRequestIdString);
                request = getDeployRuntimeFactory().getApplicationProcessRequest(appRequestId);
            }
            else if (compRequestIdString != null) {
                UUID compRequestId = UUID.fromString(compRequestIdString);
                request = getDeployRuntimeFactory().getComponentProcessRequest(compRequestId);
            }
            else {
                throw new RuntimeException("Neither an application process request nor a component process " +
                        "request were given for an approval activity.");
            }
            Application application = request.getApplication();
            Environment environment = request.getEnvironment();
            
            // The environment's no-self-approval setting is handed to the task factory when the
            // task is created.
            boolean noSelfApproval = environment.isNoSelfApprovals();

            String taskName = "Application Approval for " + application.getName();
            task = getTaskFactory().createApprovalTask(approval, taskName, 
                    ActivityRoleRestriction.RoleRestrictionContextType.APPLICATION, application.getId().toString(),
                    getProperty("templateName"), noSelfApproval);
            
            // Both request IDs are copied onto the task's property sheet, the unused one as null.
            task.getPropSheet().setPropValue("appRequestId", appRequestIdString);
            task.getPropSheet().setPropValue("compRequestId", compRequestIdString);

            // Throws if this activity has no role restrictions; commit is then not reached, so the
            // task creation is not committed.
            addRoleRestrictionsToTaskForApproval(task, application
                    .getSecurityResource());
            addPropDefsToTask(task, request);
            
            // The continuation to taskFinished is stored as text on the task so the workflow can
            // resume there when the task ends.
            Continuation continuation = executionContext.continueAt("taskFinished");
            task.setCommentRequired(isCommentRequired());
            task.setCommentPrompt(getCommentPrompt());
            
            task.getPropSheet().setPropValue("continuation", continuation.toString());

            txman.commit();
        }
        finally {
            UserLookup.setUser(null);
            txman.forceEnd();
        }

        
        // Opening happens only after the creation has committed; if creation threw above, the
        // exception propagates and this line is not reached.
        openTask(task);

        executionContext.setRuntimeProperty("taskId", task.getId().toString());
         
        return ExecutionStatus.EXECUTING;
    }

    public String getNotificationTemplateName() {
        return getProperty("templateName");
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
}
