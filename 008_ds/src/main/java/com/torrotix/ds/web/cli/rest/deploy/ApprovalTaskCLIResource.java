/*
 * REST endpoints under /approval/task/ for listing and closing approval tasks. The GET endpoint
 * returns the JSON built by ApprovalTaskFactory. The PUT endpoint checks the comment rule, writes
 * the task's output properties from the request body, and then either closes the task or, when
 * passFail is anything other than "passed", fails it. Failing also cancels the approval's
 * workflow, when one is found, and fails the approval.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ApprovalTaskFactory;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/approval/task/")
@Summary("Resources for creating, editing, and deleting agents.")
public class ApprovalTaskCLIResource {

    @GET
    @Summary("Get a set of approval tasks that have been modified since the given time")
    public JSONArray getApprovalTasks(
        @Description("Include approval tasks that have been created or edited since this provided time. (Optional)")
        @QueryParam("modifiedAfter") long modifiedAfter)
        throws Exception {

        // modifiedAfter is a primitive long, so under JAX-RS a missing query parameter arrives as
        // 0 and is never null. The result is that the factory always filters, returning tasks with
        // dateStarted or dateEnded greater than 0 when no value is given.
        return new ApprovalTaskFactory().getDetailedApprovalTasks(modifiedAfter);
    }

    @PUT
    @Path("{taskId}/close")
    @Produces("application/json")
    public JSONObject closeTask(@PathParam("taskId") UUID taskId, String input) throws Exception {
        Task task = TaskFactory.getInstance().getTaskForId(taskId);
        SecurityUser user = UserLookup.getUser();
        JSONObject submittedJson = new JSONObject(input);
        String comment = JSONUtilities.getStringFromJsonObject(submittedJson, "comment");
        String passFail = JSONUtilities.getStringFromJsonObject(submittedJson, "passFail");

        // The comment check runs before any property is written, so a rejected request leaves the
        // task untouched. StringUtils.isEmpty treats null and "" the same way.
        if (StringUtils.isEmpty(comment) && task.isCommentRequired()) {
            throw new TranslatableException("This task requires a comment.");
        }

        // Every property definition on the task's sheet is written, each read from the key "p:"
        // plus its name. For example, a property named "ticket" is read from "p:ticket".
        for (PropDef propDef : task.getPropSheetDef().getPropDefList()) {
            String propValue = JSONUtilities.getStringFromJsonObject(submittedJson, "p:" + propDef.getName());
            task.setOutputProperty(propDef.getName(), propValue);
        }

        // Only a non-null value other than "passed" fails the task, and the comparison is
        // case-sensitive. For example, "failed" or "Passed" fails the task, while a missing
        // passFail or "passed" closes it.
        if (passFail != null && !passFail.equals("passed")) {
            task.fail(user, comment);
            Approval approval = TaskFactory.getInstance().getApprovalForTask(task);
            if (approval != null) {
                // The workflow is cancelled before failApproval is called. If there is no
                // approval, the whole failure branch is skipped; if there is no activity trace,
                // only the cancellation is skipped.
                ActivityTrace approvalTrace = getWorkflowFactory().getActivityTraceForApproval(approval);
                if (approvalTrace != null) {
                    WorkflowRuntime runtime = (WorkflowRuntime) ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
                    runtime.cancelWorkflow(approvalTrace.getWorkflowTrace().getId());
                }
                approval.failApproval(user, comment);
            }
        }
        else {
            task.close(user, comment);
        }

        // Returns an empty JSON object on success; all the effects are on the task and approval.
        return new JSONObject();
    }

    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }

}
