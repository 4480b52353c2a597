/*
 * Renders approval records as JSON under /approval/approval, in layers from AbstractResource. The
 * basic layer holds identity, status, dates and the users who started or failed the approval. The
 * linked layer follows request ids stored in the approval's property sheet to the application or
 * component process request. The extended layer adds task counts and all property values.
 * getApprovalWithTrace merges every layer with the workflow trace activity for the same approval.
 */
package com.torrotix.ds.web.rest.approval;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.runtime.ComponentProcessRequestResource;
import com.torrotix.ds.web.rest.workflow.WorkflowTraceResource;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONObject;

@Path("/approval/approval")
public class ApprovalResource extends AbstractResource<Approval> {

    /**
     * Returns a new instance on every call rather than one shared instance.
     */
    public static ApprovalResource getInstance() {
        return new ApprovalResource();
    }

    @Override
    protected JSONObject getBasicJSON(Approval approval)
        throws Exception {
        JSONObject approvalJsonObject = new JSONObject();
        approvalJsonObject.put("id", approval.getId());
        approvalJsonObject.put("name", approval.getName());
        approvalJsonObject.put("startDate", approval.getDateStarted());

        SecurityUser startedUser = approval.getStartedByUser();
        String startedByUsername;
        if (startedUser != null) {
            startedByUsername = startedUser.getActualName();
        }
        else {
            // A missing starter is shown as the translated "deleted" label in parentheses, so
            // startedBy is always present.
            startedByUsername = "(" + TranslateUtil.getInstance().getValue("deleted") + ")";
        }

        approvalJsonObject.put("startedBy", startedByUsername);

        // getUser is read as the user who failed the approval; failedBy and failedDate are written
        // only when that user is present.
        SecurityUser failedUser = approval.getUser();
        if (failedUser != null) {
            approvalJsonObject.put("failedBy", failedUser.getActualName());
            approvalJsonObject.put("failedDate", approval.getDateFailed());
        }

        approvalJsonObject.put("finished", approval.isFinished());
        approvalJsonObject.put("failed", approval.isFailed());
        approvalJsonObject.put("cancelled", approval.isCancelled());

        // Worked out for the user making the current request, so the same approval can give a
        // different value to each caller.
        approvalJsonObject.put("userCanRevoke", approval.userCanRevoke(UserLookup.getUser()));

        return approvalJsonObject;
    }

    @Override
    protected JSONObject getLinkedJSON(Approval approval)
        throws Exception {
        JSONObject approvalJsonObject = new JSONObject();

        PropSheet propSheet = approval.getPropSheet();
        // The property sheet can link an application request, a component request, both or
        // neither; each key adds its own entry. UUID.fromString throws IllegalArgumentException if
        // a stored id is malformed.
        String appRequestIdString = propSheet.getPropValue("activity.app.request.id");
        if (appRequestIdString != null) {
            UUID appRequestId = UUID.fromString(appRequestIdString);
            ApplicationProcessRequest appRequest = getDeployRuntimeFactory().getApplicationProcessRequest(appRequestId);
            approvalJsonObject.put("appRequest", ApplicationProcessRequestResource.getInstance().toJSON(appRequest));
        }

        String compRequestIdString = propSheet.getPropValue("activity.comp.request.id");
        if (compRequestIdString != null) {
            UUID compRequestId = UUID.fromString(compRequestIdString);
            ComponentProcessRequest compRequest = getDeployRuntimeFactory().getComponentProcessRequest(compRequestId);
            approvalJsonObject.put("compRequest", ComponentProcessRequestResource.getInstance().toJSON(compRequest));
        }

        return approvalJsonObject;
    }

    @Override
    protected JSONObject getExtendedJSON(Approval approval)
        throws Exception {
        JSONObject approvalJsonObject = new JSONObject();
        // totalTasks counts every task in the list, and tasksClosed counts only closed ones, so
        // the difference is the number still open.
        approvalJsonObject.put("totalTasks", approval.getTaskList().size());
        approvalJsonObject.put("tasksClosed", approval.getClosedTaskCount());

        approvalJsonObject.put("properties", PropSheetResource.getInstance().getPropValues(approval.getPropSheet()));

        return approvalJsonObject;
    }

    @Override
    public Approval restore(Object id) {
        if (id instanceof UUID) {
            return getTaskFactory().getApprovalForId((UUID) id);
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    @GET
    @Path("{approvalId}/withTrace")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApprovalWithTrace(@PathParam("approvalId") UUID approvalId) throws Exception {
        Approval approval = restore(approvalId);
        // ALL output merges the basic, linked and extended layers before the trace is added under
        // "activity".
        JSONObject result = toJSON(approval, JSONOutputType.ALL);

        // The trace is looked up by the approval id as a string, with a new WorkflowTraceResource
        // made for each call.
        JSONObject approvalActivity = new WorkflowTraceResource().getActivityByApprovalId(approvalId.toString());
        result.put("activity", approvalActivity);
        return result;
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
}
