/*
 * Serves CLI REST endpoints for statuses of three types (inventory, version and snapshot): listing
 * by type, fetching one, deleting one and creating one. Fetch and delete share resolveStatus. It
 * treats the status argument as an ID when it parses as a UUID, and otherwise as a name looked up
 * within the given type. Listing, JSON rendering and saving are delegated to StatusResource.
 * Creation assembles a JSON payload from the query parameters and passes it on as a string.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;

import java.util.Date;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/status")
@Summary("Resources for creating and retrieving statuses.")
public class StatusCLIResource {
    @Context UriInfo uriInfo;
    
    public static StatusCLIResource getInstance() {
        return new StatusCLIResource();
    }
    
    @GET @Path("/getStatuses") @Produces("application/json")
    @Summary("List statuses")
    @Description("This command lists all the statuses that are associated with a specified status type.")
    public JSONArray getStatuses(
            @QueryParam("type") @Required
            @Description("Status type (inventory, version, or snapshot)")
            String type) 
            throws Exception {
        // Type matching ignores case, so "Inventory" and "INVENTORY" both pick the inventory list;
        // any other value is rejected with an IllegalArgumentException.
        if(type.equalsIgnoreCase("inventory")) {
            return StatusResource.getInstance().getInventoryStatuses();
        } else if(type.equalsIgnoreCase("version")) {
            return StatusResource.getInstance().getVersionStatuses();
        } else if(type.equalsIgnoreCase("snapshot")) {
            return StatusResource.getInstance().getSnapshotStatuses();
        } else {
            throw new IllegalArgumentException("Unexpected status type: " + type); 
        }
    }
    
    @GET @Path("/getStatus") @Produces("application/json")
    @Summary("Get information about a status")
    public JSONObject getStatus(
            @QueryParam("type")
            @Description("Type of status (inventory, version, or snapshot); this parameter is " 
                + " required you specify the name of the status instead of the ID")
            String typeString, 
            @QueryParam("status") @Required
            @Description("Name or ID of the status")
            String statusString) 
            throws Exception {
        // The type is only consulted when the status argument is not a UUID that matches a status,
        // so a bare ID works without a type.
        Status status = resolveStatus(typeString, statusString);
        // Rendered with JSONOutputType.ALL.
        return StatusResource.getInstance().toJSON(status, JSONOutputType.ALL);
    }
    
    
    @DELETE @Produces("application/json")
    @Summary("Delete a status")
    public void deleteStatus(
            @QueryParam("type")
            @Description("Type of status (inventory, version, or snapshot); this parameter is " 
                + " required you specify the name of the status instead of the ID")
            String typeString, 
            @QueryParam("status") @Required
            @Description("Name or ID of the status")
            String statusString) 
            throws Exception {
        Status status = resolveStatus(typeString, statusString);
        // Deletion stamps the ghosted date with the current time in epoch milliseconds; no record
        // is removed here.
        status.setGhostedDate(new Date().getTime());
    }
    
    
    @POST @Path("/createStatus") @Produces("application/json")
    @Summary("Create a status")
    public JSONObject createStatus(
            @QueryParam("type") @Required 
            @Description("Type of status (inventory, version, or snapshot)")
            String typeString, 
            @QueryParam("status") @Required
            @Description("Name of the new status")
            String statusString,
            @QueryParam("color")
            @Description("Color of the new status (HTML color strings or valid color names) "
                + "(Optional)")
            String color,
            @QueryParam("description")
            @Description("Description of the new status (Optional)")
            String description,
            @QueryParam("unique")
            @Description("Specify true to make this status unique (Optional)")
            String unique) 
            throws Exception {
        
        // The query parameters are repackaged as JSON because saveStatus accepts a JSON string,
        // the same form it would receive as a request body.
        JSONObject statusJson = new JSONObject();
        statusJson.put("name", statusString);
        statusJson.put("type", typeString);
        statusJson.put("color", color);
        statusJson.put("description", description);
        // Boolean.valueOf is true only for "true" in any case, so "TRUE" gives true, while "yes",
        // an empty string or an absent parameter gives false.
        statusJson.put("unique", Boolean.valueOf(unique).booleanValue());
        
        return StatusResource.getInstance().saveStatus(statusJson.toString());
    }


    protected Status resolveStatus(String typeString, String statusString) {
        
        // A non-UUID string such as "Passed" yields a null ID and skips the ID lookup entirely.
        UUID id = JSONUtilities.attemptUUIDConversion(statusString);
        Status status = null;
        if (id != null) {
            status = getStatusFactory().getStatus(id);
        }
        
        // Name lookup also runs when the string was a UUID but no status has that ID, provided a
        // type was given. An unrecognised type leaves the status null.
        if (status == null && typeString != null) { 
            if (typeString.equalsIgnoreCase("inventory")) {
                status = getStatusFactory().getInventoryStatus(statusString);
            } 
            else if (typeString.equalsIgnoreCase("version")) {
                status = getStatusFactory().getVersionStatus(statusString);
            } 
            else if (typeString.equalsIgnoreCase("snapshot")) {
                status = getStatusFactory().getSnapshotStatus(statusString);
            }
        }
        
        // Reached for an unknown ID with no type, an unknown type or no match by name. With no
        // type the message reads, for example, "No status found for null / Passed".
        if (status == null) {
            throw new IllegalArgumentException("No status found for " + typeString +
                    " / " + statusString);
        }
        
        return status;
    }
    
    
    
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
}
