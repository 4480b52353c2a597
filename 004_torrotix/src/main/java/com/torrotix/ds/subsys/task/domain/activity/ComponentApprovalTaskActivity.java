/*
 * Creates a human approval task for one component within a deploy approval and leaves the workflow
 * waiting on it. Inside a system-user transaction it loads three things: the approval, the
 * component named by activity.component.id, and, if an id is present, the application or component
 * process request. That request's environment decides whether the requester may approve their own
 * deployment. The task receives both request ids, role restrictions based on the component's
 * security resource, property definitions from the request, comment settings and the serialized
 * continuation to taskFinished. Only after commit is the task opened and its id published as
 * taskId.
 */
package com.torrotix.ds.subsys.task.domain.activity;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.UUID;

public class ComponentApprovalTaskActivity extends AbstractTaskActivity {
    private static final long serialVersionUID = 0;

    public ComponentApprovalTaskActivity(UUID id) {
        super(id);
    }

    /**
     * Stored as an activity property, which getNotificationTemplateName and the task creation
     * below read back.
     */
    public ComponentApprovalTaskActivity(String name, String templateName) {
        super(name);

        setProperty("templateName", templateName);
    }

    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        Task task = null;
        TxManager txman = UDTxManagerLookup.get();

        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            // approvalId and activity.component.id must both hold valid UUID strings.
            // UUID.fromString throws on null or malformed text, and the transaction then ends
            // without committing.
            String approvalIdString = executionContext.getRuntimeProperty("approvalId");
            UUID approvalId = UUID.fromString(approvalIdString);
            Approval approval = getTaskFactory().getApprovalForId(approvalId);

            String componentIdString = executionContext.getRuntimeProperty("activity.component.id");
            UUID componentId = UUID.fromString(componentIdString);
            Component component = getComponentFactory().getComponentForId(componentId);

            String appRequestIdString = executionContext.getRuntimeProperty("activity.app.request.id");
            String compRequestIdString = executionContext.getRuntimeProperty("activity.comp.request.id");
            ProcessRequestBase request = null;
            boolean noSelfApproval = false;
            // The application request wins when both ids are present. If neither is set, request
            // stays null, noSelfApproval stays false, and addPropDefsToTask receives null.
            if (appRequestIdString != null) {
                UUID appRequestId = UUID.fromString(appRequestIdString);
                request = getDeployRuntimeFactory().getApplicationProcessRequest(appRequestId);
                Environment environment = request.getEnvironment();
                noSelfApproval = environment.isNoSelfApprovals();
            }
            else if (compRequestIdString != null) {
                UUID compRequestId = UUID.fromString(compRequestIdString);
                request = getDeployRuntimeFactory().getComponentProcessRequest(compRequestId);
                Environment environment = request.getEnvironment();
                noSelfApproval = environment.isNoSelfApprovals();
            }

            List<ActivityRoleRestriction> roleRestrictions = getRoleRestrictions();
            // Only the first role restriction's role id is copied into the context as roleId.
            if (!roleRestrictions.isEmpty()) {
                executionContext.setRuntimeProperty("roleId", roleRestrictions.get(0).getRoleId());
            }

            String taskName = "Component Approval: " + component.getName();

            task = getTaskFactory().createApprovalTask(approval, taskName,
                    ActivityRoleRestriction.RoleRestrictionContextType.COMPONENT, component.getId().toString(),
                    getProperty("templateName"), noSelfApproval);

            // Either id may be null here; both are stored unchanged, so the task records whichever
            // request started it.
            task.getPropSheet().setPropValue("appRequestId", appRequestIdString);
            task.getPropSheet().setPropValue("compRequestId", compRequestIdString);

            addRoleRestrictionsToTaskForApproval(task, component.getSecurityResource());
            addPropDefsToTask(task, request);

            // The continuation's string form is saved on the task's property sheet. That is how
            // the task keeps the point where this execution resumes, at taskFinished.
            Continuation continuation = executionContext.continueAt("taskFinished");

            task.setCommentRequired(isCommentRequired());
            task.setCommentPrompt(getCommentPrompt());

            task.getPropSheet().setPropValue("continuation", continuation.toString());
            
            txman.commit();
        }
        finally {
            // The user is cleared before the transaction ends, on both the success and the failure
            // path.
            UserLookup.setUser(null);
            txman.forceEnd();
        }

        // The task is opened only after its transaction has committed; if anything above threw,
        // this line is never reached.
        openTask(task);
        executionContext.setRuntimeProperty("taskId", task.getId().toString());
        // EXECUTING leaves this activity waiting; it does not close here.
        return ExecutionStatus.EXECUTING;
    }
    
    public String getNotificationTemplateName() {
        return getProperty("templateName");
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
}
