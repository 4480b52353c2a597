/*
 * Serves authorization realms over REST at the authorizationRealm path: listing, fetching one,
 * creating, updating and deleting. Each endpoint first checks that the current user may manage
 * security. A realm named in the path arrives as an AuthorizationRealmParam, which resolves it by
 * id or by name. Create and update share saveOrCreateFromJson, which copies the name, description,
 * module class name and properties from the submitted JSON. Update and delete resolve the realm
 * while the thread's user is switched to the system user, and switch back before the permission
 * check. This lets a denied request still be audited with the realm's name and id.
 */
package com.torrotix.security.rest.authorizationrealm;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.AuthorizationRealmProperty;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.GroupFactory;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("authorizationRealm")
public class AuthorizationRealmResource extends AbstractResource<AuthorizationRealm> {

    /**
     * This injected request URI is used only by the list endpoint, which builds its table filter
     * from the query parameters.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Only a realm named exactly "Internal Security" gets its display name from the translation
     * utility; other names pass through unchanged. Properties become a nested object keyed by
     * property name, so a later property with a repeated name replaces the earlier value.
     */
    @Override
    protected JSONObject getBasicJSON(AuthorizationRealm realm) throws Exception {
        String name = realm.getName();
        
        if (name.equals("Internal Security")) {
            name = TranslateUtil.getInstance().getValue("Internal Security", new Object[0]);
        }
        
        JSONObject result = new JSONObject();
        result.put("id", realm.getId());
        result.put("name", name);
        result.put("description", realm.getDescription());
        result.put("authorizationModuleClassName", realm.getAuthorizationModuleClassName());
        
        JSONObject jsonProps = new JSONObject();
        
        for (AuthorizationRealmProperty property : realm.getProperties()) {
            jsonProps.put(property.getName(), property.getValue());
        }
        
        result.put("properties", jsonProps);
        
        return result;
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuthorizationRealms(@Context HttpServletRequest request)
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        WebextTableFilter<AuthorizationRealm> filter =
                new WebextTableFilter<AuthorizationRealm>(uriInfo, request, AuthorizationRealm.class);
        
        // Only realms whose ghostedDate equals 0 are listed. A realm with any other ghostedDate is
        // left out of the paged result.
        filter.addFilter("ghostedDate", QueryFilter.FilterType.EQUALS, 0L);
        
        // If the caller gives no order field, the results are sorted by realm name.
        if (filter.getOrderField() == null) {
            filter.setOrderField("name");
        }
        
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }
    
    /**
     * This deprecated overload converts every realm the factory returns. It applies neither the
     * ghostedDate filter nor the default name ordering used by the GET endpoint.
     */
    @Deprecated
    public JSONArray getAuthorizationRealms() throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        return toJSON(SecurityConfiguration.getAuthorizationRealmFactory()
                .getAllAuthorizationRealms());
    }
    
    @GET
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getAuthorizationRealm(@PathParam("realm") AuthorizationRealmParam authorizationRealmParam)
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        return toJSON(authorizationRealmParam.getValue());
    }
    
    /**
     * Creates a new Authorization Realm.
     * @param input the JSON object as a string. 
     * @return the JSON representation of the new Authorization Realm
     * @throws Exception
     * @example <code>
     * {
     *     "name" : "authorizationRealmName", 
     *     "description" : "This is the description of the realm",
     *     "authorizationModuleClassName" : "com.someclassoftheauthmodule",
     *     "properties" :
     *         {
     *             "propertyName" : "propertyValue"
     *         }
     * }
     * </code>
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createAuthorizationRealm(String input) throws Exception {
        // The body is parsed before the permission check so that a denied request can record the
        // submitted name in the failure audit. Because of this order, malformed JSON fails before
        // any check or audit happens.
        JSONObject submittedJson = new JSONObject(input);
        
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
            SecurityAuditHelper.saveCreateAuditEntry("Failure", AuthorizationRealm.class, name, null);
            throw e;
        }
        
        // Passing null as the realm selects the create branch of saveOrCreateFromJson.
        AuthorizationRealm realm = saveOrCreateFromJson(null, submittedJson);
        return toJSON(realm);
    }
    
    /**
     * Updates an Authorization Realm
     * @param authorizationRealmParam the Authorization Realm to update
     * @param input the JSON of the updates
     * @return the JSON of the updated Authorization Realm
     * @throws Exception
     * @example <code>
     * {
     *     "name" : "new name", 
     *     "description" : "new description description",
     *     "authorizationModuleClassName" : "new authorization module className",
     *     "properties" :
     *         {
     *             "newPropertyName" : "propertyValue"
     *         }
     * }
     * </code>
     */
    @PUT
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateAuthorizationRealm(@PathParam("realm") AuthorizationRealmParam authorizationRealmParam,
            String input)
    throws Exception {
        // The caller is saved so the finally block can restore it. The restore happens even when
        // resolving the realm throws not-found, so the system user never stays on the thread.
        SecurityUser user = UserLookup.getUser();
        AuthorizationRealm realm = null;
        
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            realm = authorizationRealmParam.getValue();
        }
        finally {
            UserLookup.setUser(user);
        }
        
        // Permission is checked only after the lookup, so the failure audit can carry the realm's
        // name and id. A realm that does not resolve yields not-found before this check runs.
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveUpdateAuditEntry("Failure", AuthorizationRealm.class,
                    realm.getName(), realm.getId());
            throw e;
        }
        
        JSONObject submittedJson = new JSONObject(input);
        
        saveOrCreateFromJson(realm, submittedJson);
        
        // The name is read after saveOrCreateFromJson has run, so a renamed realm is audited under
        // its new name.
        SecurityAuditHelper.saveUpdateAuditEntry("Success", AuthorizationRealm.class,
                realm.getName(), realm.getId());
        
        return toJSON(realm);
    }
    
    /**
     * With a null realm, a new realm is created through the factory from the name and module class
     * name. Otherwise the given realm's module class name and name are overwritten. The
     * description is set in both branches.
     */
    private AuthorizationRealm saveOrCreateFromJson(AuthorizationRealm realm, JSONObject submittedJson)
    throws Exception{
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String moduleClassName =
                JSONUtilities.getStringFromJsonObject(submittedJson, "authorizationModuleClassName");
        JSONObject propertiesJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");
        
        if (realm == null) {
            realm = 
                    SecurityConfiguration.getAuthorizationRealmFactory().createAuthorizationRealm(name, moduleClassName);
        }
        else {
            realm.setAuthorizationModuleClassName(moduleClassName);
            realm.setName(name);
        }
        
        // This is set after creation too, because createAuthorizationRealm takes only a name and a
        // module class name.
        realm.setDescription(description);

        
        // Only the keys present in the properties object are passed to setProperty. For example,
        // {"b":"2"} calls setProperty("b", "2") and nothing else, and this loop removes none of
        // the realm's existing properties.
        if (propertiesJson != null) {
            Iterator<?> propertyNames = propertiesJson.keys();
            while (propertyNames.hasNext()) {
                String propertyName = (String) propertyNames.next();
                String value = JSONUtilities.getStringFromJsonObject(propertiesJson, propertyName);
                realm.setProperty(propertyName, value);
            }
        }
        
        return realm;
    }
    
    @DELETE
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAuthorizationRealm(@PathParam("realm") AuthorizationRealmParam authorizationRealmParam)
    throws Exception {
        // As in the update endpoint, the realm is resolved as the system user, and the caller is
        // restored in finally before the permission check.
        SecurityUser user = UserLookup.getUser();
        AuthorizationRealm realm = null;
        
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            realm = authorizationRealmParam.getValue();
        }
        finally {
            UserLookup.setUser(user);
        }
        
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", AuthorizationRealm.class, realm.getName(),
                    realm.getId());
            throw e;
        }
        
        SecurityConfiguration.getAuthorizationRealmFactory().deleteAuthorizationRealm(realm);
        
        // delete all the groups for this Authorization Realm
        GroupFactory groupFactory = SecurityConfiguration.getGroupFactory();
        
        // The groups are collected by passing the realm that was just handed to
        // deleteAuthorizationRealm. Each group is deleted one at a time.
        for (Group group : groupFactory.getAllGroupsForAuthorizationRealm(realm)) {
            groupFactory.deleteGroup(group);
        }
        
        // The response is an empty 200. Nothing about the deleted realm or its groups is returned.
        return Response.ok().build();
    }
}
