/*
 * Exposes authentication realms as a JSON REST resource under "authenticationRealm" for listing,
 * reading, creating, updating, ghosting, reordering and LDAP user syncing. Every endpoint asserts
 * that the current user may manage security, and create, update and delete write a failure audit
 * entry when that check throws. Create and update both go through saveOrCreateFromJson, which
 * reads the submitted fields and either asks the factory for a new realm or changes the given one
 * in place. Output is built by the inherited toJSON, which calls getBasicJSON and getLinkedJSON.
 * Reordering rewrites sortOrder so the sorted realms are numbered 0, 1, 2 and so on.
 */
package com.torrotix.security.rest.authenticationrealm;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthenticationRealmOrderComparator;
import com.torrotix.security.AuthenticationRealmProperty;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.ldap.LdapLoginModule;
import com.torrotix.security.authentication.ldap.LdapUserCreator;
import com.torrotix.security.persistence.AuthenticationRealmFactory;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;
import com.torrotix.security.rest.authorizationrealm.AuthorizationRealmParam;
import com.torrotix.security.rest.authorizationrealm.AuthorizationRealmResource;
import com.torrotix.security.rest.user.UserResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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

@Path("authenticationRealm")
public class AuthenticationRealmResource extends AbstractResource<AuthenticationRealm> {
    /**
     * Injected by JAX-RS for each request; the list endpoint hands it to WebextTableFilter so that
     * query parameters can drive filtering and ordering.
     */
    @Context
    UriInfo uriInfo;
    
    @Override
    protected JSONObject getBasicJSON(AuthenticationRealm realm) throws Exception {
        // The stored name is returned as is, except for the built-in "Internal Security" realm,
        // whose name is replaced by its translation for the current locale.
        String name = realm.getName();
        
        // Translate 'Internal Security' AuthenticationRealm name
        if (name.equals("Internal Security")) {
            name = TranslateUtil.getInstance().getValue("Internal Security");
        }
        
        JSONObject result = new JSONObject();
        result.put("id", realm.getId());
        result.put("name", name);
        result.put("description", realm.getDescription());
        result.put("enabled", realm.isEnabled());
        result.put("readOnly", realm.isReadOnly());
        result.put("ghosted", realm.isGhosted());
        result.put("allowedAttempts", realm.getAllowedAttempts());
        result.put("sortOrder", realm.getSortOrder());
        result.put("loginModuleClassName", realm.getLoginModuleClassName());
        
        // Only the ids of the linked authorization realms go into the basic form; getLinkedJSON
        // supplies their full BASIC JSON.
        JSONArray authorizationRealmJson = new JSONArray();
        for (AuthorizationRealm authorizationRealm : realm.getAuthorizationRealms()) {
            authorizationRealmJson.put(authorizationRealm.getId());
        }
        result.put("authorizationRealmIds", authorizationRealmJson);
        
        JSONObject jsonProps = new JSONObject();
        // Property values are written with getDisplayValue rather than the raw value, so the
        // output carries whatever display form the property gives.
        for (AuthenticationRealmProperty property : realm.getProperties()) {
            jsonProps.put(property.getName(), property.getDisplayValue());
        }
        result.put("properties", jsonProps);
        
        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(AuthenticationRealm realm) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray authorizationRealmJson = new JSONArray(); 
        for (AuthorizationRealm authorizationRealm : realm.getAuthorizationRealms()) {
            // A new AuthorizationRealmResource is created for each linked realm only to reuse its
            // JSON conversion in BASIC form.
            JSONObject entryJson = new AuthorizationRealmResource().toJSON(authorizationRealm, JSONOutputType.BASIC);
            authorizationRealmJson.put(entryJson);
        }
        result.put("authorizationRealms", authorizationRealmJson);
        return result;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuthenticationRealms(@Context HttpServletRequest request) 
            throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        WebextTableFilter<AuthenticationRealm> filter = 
                new WebextTableFilter<AuthenticationRealm>(uriInfo, request, AuthenticationRealm.class);
        
        // Limits the list to realms whose ghostedDate equals 0; the delete endpoint ghosts a realm
        // through the factory instead of removing it.
        filter.addFilter("ghostedDate", QueryFilter.FilterType.EQUALS, 0L);
        
        //If there is no order field, use the default sort order
        if (filter.getOrderField() == null) {
            filter.setOrderField("sortOrder");
        }
        
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }
    
    /**
     * Unlike the filtered GET, this returns every realm the factory holds, with no ghost filter or
     * ordering applied.
     */
    @Deprecated
    public Response getAuthenticationRealms() throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        JSONArray array = new JSONArray();
        
        List<AuthenticationRealm> realms = 
                SecurityConfiguration.getAuthenticationRealmFactory().getAllAuthenticationRealms();
        
        array = toJSON(realms);
        return Response.ok().entity(array).build();
    }
    
    @GET
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuthenticationRealm(@PathParam("realm") 
    AuthenticationRealmParam authenticationRealmParam) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        AuthenticationRealm realm = authenticationRealmParam.getValue();
        
        JSONObject json = toJSON(realm);
        return Response.ok().entity(json).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createAuthenticationRealm(String input) throws Exception {
        // The body is parsed before the permission check so that the submitted name can be written
        // to the failure audit entry when the check fails; the exception is then rethrown.
        JSONObject submittedJson = new JSONObject(input);
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
            SecurityAuditHelper.saveCreateAuditEntry("Failure", 
                    AuthenticationRealm.class, name, null);
            throw e;
        }
        
        AuthenticationRealm realm = saveOrCreateFromJson(null, submittedJson);
        return toJSON(realm);
    }

    @PUT
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateAuthenticationRealm(@PathParam("realm") 
    AuthenticationRealmParam authenticationRealmParam, String input) 
            throws Exception {
        // The realm is resolved while the system user is set, and the caller is put back in the
        // finally block even if the lookup throws. The resolved realm then supplies the name and
        // id for the audit entry whether the permission check fails or succeeds.
        SecurityUser user = UserLookup.getUser();
        AuthenticationRealm realm;
        try {
            UserLookup.setUser( UserLookup.getSystemUser() );
            realm = authenticationRealmParam.getValue();
        }
        finally {
            UserLookup.setUser( user );
        }
        
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveUpdateAuditEntry("Failure", 
                    AuthenticationRealm.class, realm.getName(), realm.getId());
            throw e;
        }
        
        JSONObject submittedJson = new JSONObject(input);
        // The realm is changed in place, so the name written to the success audit and the JSON
        // returned below reflect the submitted values.
        saveOrCreateFromJson(realm, submittedJson);
        
        SecurityAuditHelper.saveUpdateAuditEntry("Success", 
                AuthenticationRealm.class, realm.getName(), realm.getId());
        return toJSON(realm);
    }
    
    /**
     * A null realm means create: the factory builds a new realm and gives it the next sort order.
     * A non-null realm has its name, login class and authorization realms overwritten. In both
     * cases description, readOnly, allowedAttempts and the submitted properties are then applied.
     * Fields missing from the JSON are handled as described in the steps below.
     */
    private AuthenticationRealm saveOrCreateFromJson(AuthenticationRealm realm, 
            JSONObject submittedJson) throws Exception {
        
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String loginClassName = JSONUtilities.getStringFromJsonObject(submittedJson, "loginClassName");
        
        // readOnly is derived from the login class alone. It is true only when loginClassName
        // equals LdapLoginModule's class name, so any value sent by the client for readOnly is not
        // read.
        final boolean readOnly;
        if (LdapLoginModule.class.getName().equals(loginClassName)) {
            readOnly = true;
        }
        else {
            readOnly = false;
        }
        
        Integer allowedAttempts = JSONUtilities.getIntegerFromJsonObject(submittedJson, "allowedAttempts");
        // A missing allowedAttempts is stored as 0 rather than null.
        if (allowedAttempts == null) {
            allowedAttempts = 0;
        }
        
        JSONArray authorizationRealmJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "authorizationRealms");
        // Each array entry is resolved through AuthorizationRealmParam, the same conversion used
        // for path parameters. Using a set means an id listed twice yields the realm only once.
        // When the array is absent the set stays empty, and on update that clears the realm's
        // existing authorization realms.
        Set<AuthorizationRealm> authorizationRealms = new HashSet<AuthorizationRealm>();
        if (authorizationRealmJson != null) {
            for (int i = 0; i < authorizationRealmJson.length(); i++) {
                String authorizationRealmString = authorizationRealmJson.getString(i);
                AuthorizationRealm authorizationRealm = new AuthorizationRealmParam(authorizationRealmString).getValue();
                authorizationRealms.add(authorizationRealm);
            }
        }
        
        JSONObject propertiesJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");
        
        if (realm == null) {
            AuthenticationRealmFactory factory = 
                    SecurityConfiguration.getAuthenticationRealmFactory();
            int sortOrder = 0;
            List<AuthenticationRealm> allRealms = factory.getAllAuthenticationRealms();
            // The new realm goes one past the sort order of the last realm the factory returns.
            // For example, if that realm has sortOrder 4, the new one gets 5. With no realms at
            // all it gets 0.
            if (allRealms.size() > 0) {
                sortOrder = allRealms.get(allRealms.size() - 1).getSortOrder() + 1;
            }
            
            realm = factory.createAuthenticationRealm(name, loginClassName, authorizationRealms);
            realm.setSortOrder(sortOrder);
        }
        else {
            realm.setName(name);
            realm.setLoginModuleClassName(loginClassName);
            realm.setAuthorizationRealms(authorizationRealms);
        }

        realm.setDescription(description);
        realm.setReadOnly(readOnly);
        realm.setAllowedAttempts(allowedAttempts);
        
        // properties
        if (propertiesJson != null) {
            @SuppressWarnings("unchecked")
            Iterator<String> propertyNames = propertiesJson.keys();
            while (propertyNames.hasNext()) {
                String propertyName = propertyNames.next();
                String value = JSONUtilities.getStringFromJsonObject(propertiesJson, propertyName);
                realm.setProperty(propertyName, value);
            }
        }
        
        return realm;
    }
    
    @DELETE
    @Path("/{realm}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAuthenticationRealm(@PathParam("realm") 
    AuthenticationRealmParam authenticationRealmParam) throws Exception {
        SecurityUser user = UserLookup.getUser();
        AuthenticationRealm realm;
        try {
            UserLookup.setUser( UserLookup.getSystemUser() );
            realm = authenticationRealmParam.getValue();
        }
        finally {
            UserLookup.setUser( user );
        }
        
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", 
                    AuthenticationRealm.class, realm.getName(), realm.getId());
            throw e;
        }
        
        // Ghosting goes through the factory, and the realm then no longer passes the ghostedDate
        // filter of the list endpoint.
        SecurityConfiguration.getAuthenticationRealmFactory().ghostAuthenticationRealm(realm);
        
        return Response.ok().build();
    }
    
    @GET
    @Path("/{realm}/users")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUsers(@PathParam("realm") 
    AuthenticationRealmParam authenticationRealmParam) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        AuthenticationRealm realm = authenticationRealmParam.getValue();
        
        List<SecurityUser> users = 
                SecurityConfiguration.getUserFactory().getAllUsersInRealm(realm);
        
        // The realm's users are returned as a plain JSON array using UserResource's default
        // conversion.
        return new UserResource().toJSON(users);
    }
    
    @PUT
    @Path("/{realm}/moveUp")
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveAuthenticationRealmUp(@PathParam("realm") 
                                              AuthenticationRealmParam authenticationRealmParam) 
            throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        List<AuthenticationRealm> realmList = 
                SecurityConfiguration.getAuthenticationRealmFactory().getAllAuthenticationRealms();
        
        // Sorting first makes list positions match the display order, so a swap of neighbours is a
        // move by exactly one place.
        Collections.sort(realmList, new AuthenticationRealmOrderComparator());
        AuthenticationRealm realm = authenticationRealmParam.getValue();
        int index = realmList.indexOf(realm);
        
        // Index 0 (already first) or -1 (not found in the list) leaves everything unchanged.
        if (index > 0) {
            AuthenticationRealm otherRealm = realmList.get(index - 1);
            realmList.set(index - 1, realm);
            realmList.set(index, otherRealm);
            
            // After the swap every realm is renumbered to its list position. For example, orders
            // [0,1,2] with the realm at index 2 become [A,C,B]: C gets 1 and B gets 2. Gaps or
            // duplicates in the old values are also normalised, and only values that differ are
            // written.
            for (int i = 0; i < realmList.size(); i++) {
                AuthenticationRealm r = realmList.get(i);
                if (r.getSortOrder() != i) {
                    r.setSortOrder(i);
                }
            }
        }
        
        return Response.ok().build();
    }
    
    @PUT
    @Path("/{realm}/moveDown")
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveAuthenticationRealmDown(@PathParam("realm") 
                                                AuthenticationRealmParam authenticationRealmParam) 
            throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        List<AuthenticationRealm> realmList = 
                SecurityConfiguration.getAuthenticationRealmFactory().getAllAuthenticationRealms();
        
        Collections.sort(realmList, new AuthenticationRealmOrderComparator());
        AuthenticationRealm realm = authenticationRealmParam.getValue();
        int index = realmList.indexOf(realm);
        
        // The last realm and a realm not found (index -1) are left as they are; otherwise the
        // realm swaps with its successor and all realms are renumbered as in moveUp.
        if (index >= 0 && index < realmList.size() - 1) {
            AuthenticationRealm otherRealm = realmList.get(index + 1);
            realmList.set(index + 1, realm);
            realmList.set(index, otherRealm);
            
            for (int i = 0; i < realmList.size(); i++) {
                AuthenticationRealm r = realmList.get(i);
                if (r.getSortOrder() != i) {
                    r.setSortOrder(i);
                }
            }
        }
        
        return Response.ok().build();
    }
    
    @PUT
    @Path("/{realm}/updateUsers")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateUsers(@PathParam("realm") 
                                AuthenticationRealmParam authenticationRealmParam)
            throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        AuthenticationRealm realm = authenticationRealmParam.getValue();
        
        TxManager txMan = HibernateSecurityConfig.getInstance().getTxManager();
        
        // Only realms backed by the LDAP login module are refreshed. For any other realm this
        // returns 200 without doing anything.
        if (realm.getLoginModuleClassName().equals(LdapLoginModule.class.getName())) {
            List<SecurityUser> users = 
                    SecurityConfiguration.getUserFactory().getAllUsersInRealm(realm);
            
            LdapUserCreator creator = new LdapUserCreator(realm);
 
            // Committing before the loop and after each user puts every user's LDAP refresh in its
            // own transaction. An exception partway through therefore leaves the users already
            // processed committed.
            txMan.commitAndBegin();
            for (SecurityUser user : users) {

                creator.updateUser(user.getName(), realm);
                txMan.commitAndBegin();
            }
        }
        
        return Response.ok().build();
    }
    
    /**
     * Shares the Java name updateUsers with the method above but is a separate endpoint. The
     * {name} segment is handed to LdapUserCreator.createUsers, and the users it returns are
     * reported.
     */
    @PUT
    @Path("/{realm}/importUsers/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateUsers(@PathParam("realm") 
                                AuthenticationRealmParam authenticationRealmParam,
                                @PathParam("name")
                                String name)
            throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        AuthenticationRealm realm = authenticationRealmParam.getValue();
               
        JSONObject returnJSON = new JSONObject();
        List<SecurityUser> usersAdded = new ArrayList<SecurityUser>();
        
        // For a non-LDAP realm, usersAdded stays the empty list, so the response still carries an
        // empty importedUsers array.
        if (realm.getLoginModuleClassName().equals(LdapLoginModule.class.getName())) {
            LdapUserCreator creator = new LdapUserCreator(realm);
            usersAdded = creator.createUsers(name);
        }
        JSONArray userJSONArray = 
                new UserResource().toJSON(usersAdded, JSONOutputType.BASIC);
        returnJSON.put("importedUsers", userJSONArray);
        // The pattern is echoed back beside the imported users so the caller can see which request
        // produced them.
        returnJSON.put("namePattern", name);
             
        return Response.ok().entity(returnJSON).build();
    }
}
