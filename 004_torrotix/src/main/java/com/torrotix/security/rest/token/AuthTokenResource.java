/*
 * Serves REST endpoints under authtoken for listing, reading, creating, updating and deleting auth
 * tokens, each calling the token factory from FactoryLookup. Creation and deletion write a Success
 * or Failure audit entry through SecurityAuditHelper and rethrow the failure after auditing it.
 * getCommonJson builds the shared JSON shape used by getBasicJSON and by the save response, and
 * only the save response adds the raw token value. A path value may name a token by its value or
 * by its id; the GET resolves it itself, while DELETE relies on AuthTokenParam.
 */
package com.torrotix.security.rest.token;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.TableFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.List;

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

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("authtoken")
public class AuthTokenResource extends AbstractResource<AuthToken> {
    @Override
    protected JSONObject getBasicJSON(AuthToken token) throws Exception {
        return getCommonJson(token);
    }
    
    /**
     * Returns one filtered result set as an object, with totalRecords from the query and records
     * rendered at JSONOutputType.ALL; unlike the plain list, tokens that have a system user are
     * not filtered out here.
     */
    @GET
    @Path("table")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getTokenListTable(@Context HttpServletRequest request) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        TableFilter filter = new TableFilter(request);
        QueryResult<AuthToken> tokens = FactoryLookup.getAuthTokenFactory().getAuthTokensByFilter(filter);
        
        JSONObject result = new JSONObject();
        result.put("totalRecords", tokens.getTotalRecords());
        result.put("records", toJSON(tokens.getResults(), JSONOutputType.ALL));
        
        return result;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTokenList() throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        List<AuthToken> tokenList = FactoryLookup.getAuthTokenFactory().getAllAuthTokens();
        List<AuthToken> tokensWithoutSystemUser = new ArrayList<AuthToken>();
        
        // Only list tokens that are not tied to a system user
        for (AuthToken token : tokenList) {
            // StringUtils.isEmpty keeps tokens whose system user is null or the empty string, and
            // any other value, even whitespace, drops the token.
            if (StringUtils.isEmpty(token.getSystemUser())) {
                tokensWithoutSystemUser.add(token);
            }
        }
        
        return toJSON(tokensWithoutSystemUser);
    }
    
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveAuthToken(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        String existingId = JSONUtilities.getStringFromJsonObject(submittedJson, "existingId");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        Long expiration = JSONUtilities.getLongFromJsonObject(submittedJson, "expiration");
        String host = JSONUtilities.getStringFromJsonObject(submittedJson, "host");
        String sysName = JSONUtilities.getStringFromJsonObject(submittedJson, "sysUser");
        String userId = JSONUtilities.getStringFromJsonObject(submittedJson, "userId");

        // Rejects a missing expiration or one already past, compared in epoch milliseconds: with
        // the clock at 5000, an expiration of 4999 fails while 5000 passes, because the test is
        // strictly greater than.
        if (expiration == null || System.currentTimeMillis() > expiration) {
            throw new TranslatableException("The expiration date must be after the current date");
        }
        
        AuthToken result;
        
        // Any non-null existingId, even an empty string, selects the update path; there only
        // description and expiration change, and host, sysUser and userId from the request are
        // ignored.
        if (existingId != null) {
            result = FactoryLookup.getAuthTokenFactory().getAuthTokenById(existingId);
            if (result == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            
            result.setDescription(description);
            result.setExpiration(expiration);
        }
        else {
            // A new token is tied to the user found by userId; a creation failure reported as
            // AirSecurityException is audited with no name or id, since no token exists yet, and
            // is then rethrown.
            try {
                SecurityUser user = FactoryLookup.getUserFactory().getUserById(userId);
                result = FactoryLookup.getAuthTokenFactory().createAuthToken(user, expiration, description, sysName, host);
            }
            catch (AirSecurityException e) {
                SecurityAuditHelper.saveCreateAuditEntry("Failure", AuthToken.class, null, null);
                throw e;
            }
            SecurityAuditHelper.saveCreateAuditEntry("Success", AuthToken.class, result.toString(), result.getId());
        }
        
        JSONObject responseJson = getCommonJson(result);
        // getCommonJson leaves out the token value, so it is added only to this save response.
        responseJson.put("token", result.getToken());

        return responseJson;
    }
    
    /**
     * Looks the path value up as a token value and then as an id, and answers 404 when it is empty
     * or matches neither; AuthTokenParam does the same lookup for DELETE but fails with 500.
     */
    @GET
    @Path("{token}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuthToken(@PathParam("token") String token) throws Exception {
        AuthToken authToken = null;
        
        // The path value may be either the token value or the token id
        if (!StringUtils.isEmpty(token)) {
            authToken = FactoryLookup.getAuthTokenFactory().getAuthTokenByToken(token);
            
            if (authToken == null) {
                authToken = FactoryLookup.getAuthTokenFactory().getAuthTokenById(token);
            }
        }
        
        if (authToken == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        
        return Response.ok().entity(toJSON(authToken)).type(MediaType.APPLICATION_JSON).build();
    }
    
    /**
     * AuthTokenParam resolves the path segment to a token before this body runs, so an unknown
     * token never reaches the factory or the audit calls.
     */
    @DELETE
    @Path("{token}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAuthToken(@PathParam("token") AuthTokenParam authTokenParam) throws Exception {
        AuthToken token = authTokenParam.getValue();
        try {
            FactoryLookup.getAuthTokenFactory().deleteAuthToken(token);
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", AuthToken.class, token.toString(), token.getId());
            throw e;
        }
        SecurityAuditHelper.saveDeleteAuditEntry("Success", AuthToken.class, token.toString(), token.getId());

        return Response.ok().build();
    }
    
    /**
     * Builds the fields shared by every token response; it reads token.getUser() without a null
     * check, so every token passed in must have a user.
     */
    private JSONObject getCommonJson(AuthToken token) throws JSONException {
        JSONObject result = new JSONObject();
        
        result.put("id", token.getId());
        result.put("expiration", token.getExpiration());
        result.put("sysUser", token.getSystemUser());
        result.put("host", token.getHost());
        result.put("description", token.getDescription());
        result.put("userId", token.getUser().getId());
        result.put("userName", token.getUser().getName());
        result.put("createdDate", token.getDateCreated());
        
        return result;
    }
}
