/*
 * Creates an approval task for the target environment of a deploy request and leaves the workflow
 * waiting on it. A system-user transaction loads the approval named by approvalId and resolves the
 * application or component process request. It then takes the environment from that request. The
 * environment supplies the task name, the context id, the self-approval rule and the security
 * resource used for role restrictions. The task also keeps both request ids, property definitions
 * from the request, comment settings and the serialized continuation to taskFinished. After
 * commit, the task is opened, taskId is set and EXECUTING is returned.
 */
package com.torrotix.ds.subsys.task.domain.activity;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.UUID;

public class EnvironmentApprovalTaskActivity extends AbstractTaskActivity {
    private static final long serialVersionUID = 0;

    public EnvironmentApprovalTaskActivity(UUID id) {
        super(id);
    }

    public EnvironmentApprovalTaskActivity(String name, String templateName) {
        super(name);

        setProperty("templateName", templateName);
    }

    @Override
    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        Task task = null;
        TxManager txman = UDTxManagerLookup.get();

        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            // approvalId must hold a valid UUID string; a null or malformed value makes
            // UUID.fromString throw before any task exists.
            String approvalIdString = executionContext.getRuntimeProperty("approvalId");
            UUID approvalId = UUID.fromString(approvalIdString);
            Approval approval = getTaskFactory().getApprovalForId(approvalId);

            String appRequestIdString = executionContext.getRuntimeProperty("activity.app.request.id");
            String compRequestIdString = executionContext.getRuntimeProperty("activity.comp.request.id");

            // Only the first role restriction's role id is copied to the context as roleId. This
            // happens before the request check below, so it is written even when that check
            // throws.
            List<ActivityRoleRestriction> roleRestrictions = getRoleRestrictions();
            if (!roleRestrictions.isEmpty()) {
                executionContext.setRuntimeProperty("roleId", roleRestrictions.get(0).getRoleId());
            }

            ProcessRequestBase request;
            Environment environment;
            // The application request takes precedence when both ids are present. Having neither
            // is an error here, not a null request.
            if (appRequestIdString != null) {
                UUID appRequestId = UUID.fromString(appRequestIdString);
                request = getDeployRuntimeFactory().getApplicationProcessRequest(appRequestId);
                environment = request.getEnvironment();
            }
            else if (compRequestIdString != null) {
                UUID compRequestId = UUID.fromString(compRequestIdString);
                request = getDeployRuntimeFactory().getComponentProcessRequest(compRequestId);
                environment = request.getEnvironment();
            }
            else {
                throw new RuntimeException(
                        "Neither an application process request nor a component process request were given for an approval activity.");
            }

            // For example, an environment named QA gives the task name "Environment Approval for
            // QA".
            String taskName = "Environment Approval for " + environment.getName();

            task = getTaskFactory().createApprovalTask(
                    approval,
                    taskName,
                    ActivityRoleRestriction.RoleRestrictionContextType.ENVIRONMENT,
                    environment.getId().toString(),
                    getProperty("templateName"),
                    environment.isNoSelfApprovals());

            // One of these values may be null; both are stored unchanged.
            task.getPropSheet().setPropValue("appRequestId", appRequestIdString);
            task.getPropSheet().setPropValue("compRequestId", compRequestIdString);

            addRoleRestrictionsToTaskForApproval(task, environment.getSecurityResource());
            addPropDefsToTask(task, request);

            // The continuation's string form goes onto the task so the task holds the resume point
            // at taskFinished.
            Continuation continuation = executionContext.continueAt("taskFinished");

            task.setCommentRequired(isCommentRequired());
            task.setCommentPrompt(getCommentPrompt());

            task.getPropSheet().setPropValue("continuation", continuation.toString());
            
            txman.commit();
        }
        finally {
            // Resetting the user and ending the transaction happen on every path, including the
            // exception thrown when no request id is given.
            UserLookup.setUser(null);
            txman.forceEnd();
        }

        // The task is opened only after commit; an exception above skips this and the taskId
        // assignment.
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
