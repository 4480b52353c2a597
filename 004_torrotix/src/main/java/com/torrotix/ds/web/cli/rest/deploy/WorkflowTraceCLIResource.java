/*
 * Cancels a workflow in progress through a single PUT endpoint. The "workflow" query value arrives
 * as a WorkflowTraceParam, its trace's ID is passed to WorkflowTraceResource.cancelWorkflow, and
 * that call's JSON result is returned unchanged.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.ds.web.param.workflow.WorkflowTraceParam;
import com.torrotix.ds.web.rest.workflow.WorkflowTraceResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

@Path("/workflowTrace")
@Summary("Resources for manipulating workflows.")
public class WorkflowTraceCLIResource {
    @Context UriInfo uriInfo;

    public static WorkflowTraceCLIResource getInstance() {
        return new WorkflowTraceCLIResource();
    }
    
    @PUT
    @Summary("Cancel a workflow in progress")
    @Produces("application/json")
    public JSONObject cancelWorkflow(@QueryParam("workflow") @Required @Description("ID of the workflow to cancel.")WorkflowTraceParam workflowTraceParam)
            throws Exception {
        // getValue supplies the WorkflowTrace held by the parameter object; only its ID is used to
        // cancel.
        WorkflowTrace trace = workflowTraceParam.getValue();
        return WorkflowTraceResource.getInstance().cancelWorkflow(trace.getId());
    }
}
