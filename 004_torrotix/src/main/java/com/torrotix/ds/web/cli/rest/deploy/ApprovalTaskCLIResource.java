/*
 * Lets a command-line client list approval tasks and close one as passed or failed. closeTask
 * reads a comment, a pass/fail flag and the task's output properties, given as "p:" plus each
 * property name, from the JSON body. It checks every property against its definition before
 * deciding on the outcome, then closes or fails the task. Failing also cancels the approval
 * workflow and marks the approval failed.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ApprovalTaskFactory;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.security.SecurityUser;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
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

    /**
     * Lists the approval tasks modified after the given time
     */
    @GET
    @Summary("List recent approval tasks")
    @Description("This command returns the approval tasks that have been modified since the given time.")
    @Produces("application/json")
    public JSONArray getApprovalTasks(
            @Description("Include approval tasks that have been created or edited since this provided time. (Optional)")
            @QueryParam("modifiedAfter")
            long modifiedAfter)
            throws Exception {

        // Requires permission for the Settings Tab action; when the query parameter is absent,
        // JAX-RS passes 0 for the primitive modifiedAfter.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        return new ApprovalTaskFactory().getDetailedApprovalTasks(modifiedAfter);
    }

    @PUT
    @Path("{taskId}/close")
    @Summary("Approve or reject an approval task")
    @Produces("application/json")
    public JSONObject closeTask(@PathParam("taskId") UUID taskId, String input) throws Exception {
        Task task = getTaskFactory().getTaskForId(taskId);
        SecurityUser user = UserLookup.getUser();
        JSONObject submittedJson = new JSONObject(input);
        String comment = JSONUtilities.getStringFromJsonObject(submittedJson, "comment");
        String passFail = JSONUtilities.getStringFromJsonObject(submittedJson, "passFail");

        // The comment rule is checked before any property is read, so a missing required comment
        // is reported first.
        if(StringUtils.isEmpty(comment) && task.isCommentRequired()) {
            throw new TranslatableException("This task requires a comment.");
        }

        Map<String,String> invalidValues = new HashMap<>();

        // Each defined property is read from the key "p:" plus its name, for example "p:ticket"
        // for a property named ticket.
        for(PropDef propDef : task.getPropSheetDef().getPropDefList()) {
            String propValue = JSONUtilities.getStringFromJsonObject(
                    submittedJson,"p:" + propDef.getName());

            if (!propDef.isValidValue(propValue)) {
                // Errors are keyed by label when one is set and by name otherwise, so two invalid
                // properties with the same label end up as one entry.
                if (StringUtil.isEmpty(propDef.getLabel())) {
                    invalidValues.put(propDef.getName(), propValue);
                }
                else {
                    invalidValues.put(propDef.getLabel(), propValue);
                }
            }
            // The value is stored on the task even when it is invalid, before the error below is
            // thrown.
            task.setOutputProperty(propDef.getName(),propValue);
        }

        if(!invalidValues.isEmpty()) {
            StringJoiner stringJoiner = new StringJoiner(", ");

            for(String name : invalidValues.keySet()) {
                stringJoiner.add(name + ":" + invalidValues.get(name));
            }

            // Reports all invalid properties at once as label:value pairs joined by commas, in
            // HashMap iteration order.
            throw new TranslatableException(
                    "The following properties did not match their required patterns: %s",stringJoiner.toString());
        }

        // A missing passFail closes the task as passed; any other value, not only a word like
        // failed, fails it.
        if(passFail == null || passFail.equals("passed")) {
            task.close(user,comment);
        }
        else {
            task.fail(user,comment);
            Approval approval = getTaskFactory().getApprovalForTask(task);

            if (approval != null) {
                // The approval workflow is cancelled first, and then the approval is marked failed
                // with the same user and comment.
                getWorkflowFactory().cancelApprovalWorkflow(approval);
                approval.failApproval(user,comment);
            }

        }

        // On success an empty JSON object is returned.
        return new JSONObject();
    }

    private WorkflowFactory getWorkflowFactory() {

        return FactoryLookup.getWorkflowFactory();
    }

    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }

}
