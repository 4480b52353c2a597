/*
 * Serves REST endpoints under /authTokenRestriction for listing, reading, saving and deleting auth
 * token restrictions, each a named set of verb and url pairs. Saving either creates a restriction
 * or updates its name and description, audits the outcome, and then rebuilds its verb/url list
 * from the request. getBasicJSON gives name, id and description, and getLinkedJSON gives the
 * verb/url list; the single GET asks for both, while the list uses the output types taken from the
 * request. Restrictions are read by id or by name through AuthTokenRestrictionParam, but deleted
 * by id only.
 */
package com.torrotix.security.rest.token;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.persistence.token.AuthTokenRestrictionFactory;
import com.torrotix.security.token.AuthTokenRestriction;
import com.torrotix.security.token.Verb;
import com.torrotix.security.token.VerbToUrl;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/authTokenRestriction")
public class AuthTokenRestrictionResource extends AbstractResource<AuthTokenRestriction> {

    @Override
    protected JSONObject getBasicJSON(AuthTokenRestriction restriction) throws Exception {
        JSONObject json = new JSONObject();
        json.put("name", restriction.getName());
        json.put("id", restriction.getId());
        json.put("description", restriction.getDescription());
        return json;
    }
    
    /**
     * Emits the pairs under the restrictions key with verb and url fields, the same keys that
     * saveRestriction and setRestrictionsFromJson read, so fetched data can be sent back in the
     * same shape.
     */
    @Override
    protected JSONObject getLinkedJSON(AuthTokenRestriction restriction) throws Exception {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (VerbToUrl verbToUrl : restriction.getRestrictionList()) {
            array.put(getVerbToUrlJson(verbToUrl));
        }
        json.put("restrictions", array);
        return json;
    }

    /**
     * The filter built from the URI and the request supplies both the matching restrictions and
     * the output types they are rendered with.
     */
    @GET
    @Produces("application/json")
    public Response getRestrictions(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        DeployTableFilter<AuthTokenRestriction> filter = new DeployTableFilter<AuthTokenRestriction>(uriInfo,
                                                                                                     request,
                                                                                                     AuthTokenRestriction.class);
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }
    
    @GET
    @Path("/{restrictionId}")
    @Produces("application/json")
    public JSONObject getRestriction(@PathParam("restrictionId") AuthTokenRestrictionParam restrictionParam)
            throws Exception {
        // AuthTokenRestrictionParam has already resolved the path value, by UUID or by name,
        // before this body runs.
        AuthTokenRestriction restriction = restrictionParam.getValue();
        return toJSON(restriction, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }
    
    @PUT
    @Produces("application/json")
    public JSONObject saveRestriction(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        // An absent existingId selects creation; a present one must name a stored restriction, or
        // the request ends with 400.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        JSONArray verbToUrls = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "restrictions");
        
        AuthTokenRestriction restriction = null;
        if (existingId != null) {
            try {
                restriction = getAuthTokenRestrictionFactory().getAuthTokenRestrictionForId(existingId);
                if (restriction == null) {
                    // The failure audit uses the submitted name with an empty id, since no stored
                    // restriction matched.
                    SecurityAuditHelper.saveUpdateAuditEntry("Failure", AuthTokenRestriction.class, name, "");
                    throw new WebApplicationException(Response.Status.BAD_REQUEST);
                }
                restriction.setName(name);
                restriction.setDescription(description);
            }
            catch (TranslatableException e) {
                SecurityAuditHelper.saveUpdateAuditEntry("Failure", AuthTokenRestriction.class, name, "");
                throw e;
            }
            // Success is audited once the name and description are set on the entity and before
            // the verb/url list is replaced below, so an error while reading that list comes after
            // a Success entry.
            SecurityAuditHelper.saveUpdateAuditEntry("Success", AuthTokenRestriction.class, name,
                    restriction.getId().toString());
        }
        else {
            try {
                restriction = getAuthTokenRestrictionFactory().createAuthTokenRestriction(name, description);
            }
            catch (TranslatableException e) {
                SecurityAuditHelper.saveCreateAuditEntry("Failure", AuthTokenRestriction.class, name, "");
                throw e;
            }
            SecurityAuditHelper.saveCreateAuditEntry("Success", AuthTokenRestriction.class, name,
                    restriction.getId().toString());
        }
        
        // Runs for both creation and update, so the submitted restrictions array always replaces
        // the whole list, and an empty array leaves the restriction with no pairs.
        setRestrictionsFromJson(restriction, verbToUrls);
        
        // Only BASIC output is returned, so the response omits the verb/url pairs just saved.
        return toJSON(restriction, JSONOutputType.BASIC);
    }
    
    @DELETE
    @Path("/{restrictionId}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response deleteRestriction(@PathParam("restrictionId") UUID id) {
        // Only a UUID is accepted here, not a name; an id with no stored restriction answers 400
        // without any audit entry.
        AuthTokenRestriction restriction = getAuthTokenRestrictionFactory().getAuthTokenRestrictionForId(id);
        
        if (restriction != null) {
            // The name and id are captured before deletion so that both audit entries can still
            // report them after the entity is gone.
            String restrictionName = restriction.getName();
            String restrictionId = restriction.getId().toString();
            
            try {
                getAuthTokenRestrictionFactory().deleteAuthTokenRestriction(id);
            }
            catch (TranslatableException e) {
                SecurityAuditHelper.saveDeleteAuditEntry("Failure", AuthTokenRestriction.class, restrictionName,
                        restrictionId);
                throw e;
            }
            SecurityAuditHelper.saveDeleteAuditEntry("Success", AuthTokenRestriction.class, restrictionName,
                    restrictionId);

            return Response.ok().build();
        }
        else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }
    
    // Replaces all existing verb/url restrictions with the submitted ones
    private void setRestrictionsFromJson(AuthTokenRestriction restriction, JSONArray array)
            throws JSONException {
        restriction.clearRestrictions();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // getString throws JSONException when verb or url is missing, which stops the loop
            // after clearRestrictions has already run and after any earlier pairs were created.
            String verbString = json.getString("verb");
            String url = json.getString("url");
            Verb verb = Verb.valueOf(verbString);
            
            getAuthTokenRestrictionFactory().createVerbToUrl(restriction, verb, url);
        }
    }
    
    private JSONObject getVerbToUrlJson(VerbToUrl verbToUrl) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("verb", verbToUrl.getVerb());
        json.put("url", verbToUrl.getUrl());
        return json;
    }
    
    private AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        return FactoryLookup.getAuthTokenRestrictionFactory();
    }

}
