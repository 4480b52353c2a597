/*
 * Lists request audit entries as JSON for callers allowed the "Manage Diagnostics" action. The
 * number of rows per request is capped at 500. getRequestAuditEntries checks the permission and
 * the requested page size, then passes the query to a DeployTableFilter. The filter's result is
 * rendered through the inherited toResponse, with getBasicJSON shaping each entry.
 */
package com.torrotix.ds.web.rest.logs;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.audit.RequestAuditEntry;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.user.UserResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * The resource for RequestAuditEntries
 *
 */
@Path("/audit/request")
public class RequestAuditEntryResource extends AbstractResource<RequestAuditEntry> {
    
    private static final Logger log = Logger.getLogger(RequestAuditEntryResource.class);
    
    /**
     * Builds one entry's JSON from its scalar fields. The user is nested using UserResource's JSON
     * form and is left out when the entry has no user.
     */
    @Override
    protected JSONObject getBasicJSON(RequestAuditEntry target) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("id", target.getId());
        result.put("date", target.getDate());
        result.put("duration", target.getDuration());
        result.put("fullUrl", target.getFullUrl());
        result.put("method", target.getMethod());
        result.put("shortUrl", target.getShortUrl());
        
        SecurityUser user = target.getUser();
        if (user != null) {
            result.put("user", new UserResource().toJSON(user));
        }
        
        return result;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRequestAuditEntries(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Manage Diagnostics");
        
        // Without rowsPerPage, the page size is assumed to be 500. A value that is not numeric
        // makes Integer.parseInt throw NumberFormatException.
        Integer pageSizeRequested = 500;
        String pageSizeRequestedString = request.getParameter("rowsPerPage");
        if (pageSizeRequestedString != null) {
        	pageSizeRequested = Integer.parseInt(pageSizeRequestedString);
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("getRequestAuditEntries: requested pageSizeRequested: %d", pageSizeRequested));
        }

        // Requests for more than 500 rows of this table are rejected with an error.
    	if (pageSizeRequested > 500) {
            throw new TranslatableException("This endpoint is limited to 500 rows.  Ensure you are requesting an explicit rowsPerPage of 500 or less.  Please contact the system team if you require better access to audit request entries.");
        }

        // The parsed page size is used only for the check above and the debug log. The filter
        // receives the raw request and uriInfo and reads its own parameters.
        DeployTableFilter<RequestAuditEntry> filter = new DeployTableFilter<RequestAuditEntry>(uriInfo, request, RequestAuditEntry.class);
        
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }
}
