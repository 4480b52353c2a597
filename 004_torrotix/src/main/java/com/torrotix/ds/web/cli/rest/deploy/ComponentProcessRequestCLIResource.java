/*
 * Read-only JAX-RS endpoints under /componentProcessRequest for looking up component process
 * requests. One endpoint lists a component's requests submitted after a given time, one fetches a
 * single request by ID, and one counts a component's requests after a given time. The list and
 * single-request endpoints both render with ALL output through ComponentProcessRequestResource,
 * then strip the same four keys, so they return the same set of fields. Data access goes through a
 * factory fetched from FactoryLookup on each call.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.process.request.ComponentProcessRequestFactory;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.ComponentProcessRequestParam;
import com.torrotix.ds.web.rest.runtime.ComponentProcessRequestResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * ComponentProcessRequest's REST resource
 */
@Path("/componentProcessRequest")
@Summary("Resources for working with component processes.")
public class ComponentProcessRequestCLIResource {

    public ComponentProcessRequestCLIResource() {
    }

    /**
     * An omitted submittedAfter defaults to 0, and that value is passed straight to the factory
     * together with the resolved component.
     */
    @GET
    @Path("/info")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Get information about all component process requests")
    @Description("This command returns a JSON representation of a list of up to 100 component process requests at a time.")
    public JSONArray getComponentProcessRequests(
            @Required @Description("Name or ID of the component") @QueryParam("component") ComponentParam componentParam,
            @DefaultValue("0") @Description("Time value that marks the oldest CPR we want to retrieve.")
            @QueryParam("submittedAfter") long submittedAfter)
            throws Exception {
        Component component = componentParam.getValue();
        // The factory takes the timestamp first and the component second, the reverse of the
        // argument order in the count call below.
        List<ComponentProcessRequest> allCPR = getComponentProcessRequestFactory().getComponentProcessRequests(submittedAfter, component);
        JSONArray jsonArray = ComponentProcessRequestResource.getInstance().toJSON(allCPR, JSONOutputType.ALL);

        // Remove unnecessary/extraneous JSON fields from output
        for (int i=0; i<jsonArray.length(); ++i){
            jsonArray.getJSONObject(i).remove("entry");
            jsonArray.getJSONObject(i).remove("agent");
            jsonArray.getJSONObject(i).remove("resource");
            jsonArray.getJSONObject(i).remove("contextProperties");
        }

        return jsonArray;
    }

    @GET
    @Path("/info/{requestID}")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Get information about a specific component process request")
    @Description("Generally used as an endpoint to retrieve APRs that were scheduled in advance.")
    public JSONObject getComponentProcessRequest(
            @Required @Description("The ID of the component process request.")
            @PathParam("requestID") ComponentProcessRequestParam componentProcessRequestParam)
            throws Exception {
        // The path segment is resolved to a request by ComponentProcessRequestParam before this
        // method body runs its own code.
        ComponentProcessRequest request = componentProcessRequestParam.getValue();
        JSONObject jsonObject = ComponentProcessRequestResource.getInstance().toJSON(request, JSONOutputType.ALL);

        // Remove unnecessary/extraneous JSON fields from output
        jsonObject.remove("entry");
        // These removals match the per-element removals in getComponentProcessRequests.
        jsonObject.remove("agent");
        jsonObject.remove("resource");
        jsonObject.remove("contextProperties");

        return jsonObject;
    }

    @GET
    @Path("/count")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Get the number of component process requests submitted after a certain time")
    @Description("This command returns a count of all the component process requests submitted after a certain time.")
    public JSONObject getComponentProcessRequestCount(
            @Required @Description("Name or ID of the component") @QueryParam("component") ComponentParam componentParam,
            @DefaultValue("0") @Description("A timestamp, in milliseconds from the UNIX epoch. If you specify this " +
                    "parameter, the server counts all CPRs that were created after the specified timestamp.") @QueryParam("submittedAfter") long submittedAfter)
            throws Exception {
        Component component = componentParam.getValue();
        JSONObject obj = new JSONObject();

        // The component comes first here, while the listing call takes submittedAfter first.
        long resultCount = getComponentProcessRequestFactory().getComponentProcessRequestCount(component, submittedAfter);
        // The response is a single-key object, for example {"compProcReqCount": 5} when five
        // requests match.
        obj.put("compProcReqCount", resultCount);

        return obj;
    }

    /**
     * Looks the factory up on each call instead of holding it in a field.
     */
    private ComponentProcessRequestFactory getComponentProcessRequestFactory(){
        return FactoryLookup.getComponentProcessRequestFactory();
    }
    
}
