/*
 * Serves groups over REST at the group path: listing, fetching, creating, updating and deleting
 * groups, plus listing, adding and removing members. Read endpoints require permission to view
 * users or groups, and changing endpoints require permission to manage security. Create, delete
 * and the member changes write a failure audit entry when that check fails. Groups and users in
 * the path arrive as GroupParam and UserParam. Create and update share saveOrCreateFromJson. Group
 * JSON embeds realm JSON built by AuthorizationRealmResource, and member lists are built by
 * UserResource.
 */
package com.torrotix.security.rest.group;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.internal.InternalAuthorizationModule;
import com.torrotix.security.rest.authorizationrealm.AuthorizationRealmParam;
import com.torrotix.security.rest.authorizationrealm.AuthorizationRealmResource;
import com.torrotix.security.rest.user.UserParam;
import com.torrotix.security.rest.user.UserResource;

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
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("group")
public class GroupResource extends AbstractResource<Group> {

    /**
     * Basic output carries only the id, name and enabled flag. The group's realm is added
     * separately by getLinkedJSON.
     */
    @Override
    protected JSONObject getBasicJSON(Group group) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", group.getId());
        result.put("name", group.getName());
        result.put("enabled", group.isEnabled());
        
        return result;
    }
    
    @Override
    protected JSONObject getLinkedJSON(Group group) throws Exception {
        // The realm is rendered by a new AuthorizationRealmResource, so the nested object has that
        // resource's fields, including the realm's properties.
        JSONObject result = new JSONObject();
        result.put("authorizationRealm",
                new AuthorizationRealmResource().toJSON(group.getAuthorizationRealm()));
        return result;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGroups(@Context HttpServletRequest request, @Context UriInfo uriInfo)
    throws Exception {
        new SecurityHelper().assertCurrentUserCanViewUsersOrGroups();
        
        WebextTableFilter<Group> filter =
                new WebextTableFilter<Group>(uriInfo, request, Group.class);
        
        if (filter.getOrderField() == null) {
            filter.setOrderField("name");
        }
        
        JSONOutputType[] outputTypes;
        
        // Basic and linked output unless output types are requested explicitly.
        if (uriInfo.getQueryParameters().get("outputType") == null
                || uriInfo.getQueryParameters().get("outputType").isEmpty()) {
            outputTypes = new JSONOutputType[] {JSONOutputType.BASIC, JSONOutputType.LINKED};
        }
        else {
            outputTypes = filter.getRequestedOutputTypes();
        }
        
        return toResponse(filter.getResult(), outputTypes);
    }
    
    /**
     * This deprecated overload returns every group from the factory in basic and linked form. It
     * applies neither the table filter nor the default name ordering used by the GET endpoint.
     */
    @Deprecated
    public JSONArray getGroups() throws Exception {
        return toJSON(SecurityConfiguration.getGroupFactory().getAllGroups(),
                JSONOutputType.BASIC, JSONOutputType.LINKED);
    }
    
    @GET
    @Path("/{group}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getGroup(@PathParam("group") GroupParam groupParam) throws Exception {
        new SecurityHelper().assertCurrentUserCanViewUsersOrGroups();
        return toJSON(groupParam.getValue());
    }
    
    /**
     * Creates a new, internal group.
     * @param input the JSON object as a string.  This can have the following fields:
     * <code>
     * {
     *     "name" : "The Group Name",
     *     "users" : ["the-user-id-1", "the-user-id-2"],
     *     "authorizationRealm" : "the-authorization-realm-id"
     * }
     * </code>
     * @return the JSON representation of the new Group
     * @throws Exception
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createGroup(String input) throws Exception {
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            // The body has not been parsed yet, so the failure audit records neither a name nor an
            // id.
            SecurityAuditHelper.saveCreateAuditEntry("Failure", Group.class, null, null);
            throw e;
        }
        
        JSONObject submittedJson = new JSONObject(input);
        
        Group group = saveOrCreateFromJson(null, submittedJson);
        
        return toJSON(group);
    }
    
    /**
     * Updates a Group
     * @param groupParam the Group to update
     * @param input the JSON of the updates
     * @return the JSON of the updated Group
     * @throws Exception
     * @example <code>
     * {
     *      "name" : "new group name",
     *      "users" : ["array-of-user-ids", "to-assign-to-this-group"]
     * }
     * </code>
     */
    @PUT
    @Path("/{group}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateGroup(@PathParam("group") GroupParam groupParam, String input) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        
        JSONObject submittedJson = new JSONObject(input);
        Group group = groupParam.getValue();
        
        // An existing group comes back as the same object after it is renamed and the listed users
        // are added.
        Group updatedGroup = saveOrCreateFromJson(group, submittedJson);
        
        return toJSON(updatedGroup);
    }
    
    /**
     * For an existing group, only the name is replaced and its realm stays as it is. The listed
     * users are then added one by one, and none of the current members are removed.
     */
    private Group saveOrCreateFromJson(Group group, JSONObject submittedJson)
    throws Exception{
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        JSONArray userIds = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "users");
        
        if (group == null) {
            String authorizationRealmString = JSONUtilities.getStringFromJsonObject(submittedJson, "authorizationRealm");
            // For an empty or unknown string, parse in AuthorizationRealmParam produces its
            // not-found response rather than a null realm.
            AuthorizationRealmParam authorizationRealmParam = new AuthorizationRealmParam(authorizationRealmString);
            AuthorizationRealm realm = authorizationRealmParam.getValue();
            
            // Only realms whose module class name equals InternalAuthorizationModule's class name
            // are accepted. Any other realm throws a RuntimeException before a group is created.
            if (!realm.getAuthorizationModuleClassName().equals(InternalAuthorizationModule.class.getName())) {
                throw new RuntimeException("You can only add Internal Security Authorization Realms to groups");
            }
            
            group = SecurityConfiguration.getGroupFactory().createGroup(realm, name);
        }
        else {
            group.setName(name);
        }
        
        if (userIds != null) {
            for (int i = 0; i < userIds.length(); i++) {
                // Each id is resolved by UserParam just before it is added. For example, with
                // ["a", "missing", "b"], user a is added and "missing" then fails, so b is never
                // added and a newly created group already exists.
                group.addUser(new UserParam(userIds.getString(i)).getValue());
            }
        }
        
        return group;
    }
    
    @DELETE
    @Path("/{group}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteGroup(@PathParam("group") GroupParam groupParam)
    throws Exception {
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            // The failure audit is given the unresolved GroupParam itself, not a name and id.
            SecurityAuditHelper.saveDeleteAuditEntry("Failure", Group.class, groupParam);
            throw e;
        }
        
        // The group is read from the param only after the permission check has passed.
        Group group = groupParam.getValue();

        SecurityConfiguration.getGroupFactory().deleteGroup(group);
        
        return Response.ok().build();
    }
    
    @GET
    @Path("/{group}/members")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getGroupMembers(@PathParam("group") GroupParam groupParam) throws Exception {
        new SecurityHelper().assertCurrentUserCanViewUsersOrGroups();
        Group group = groupParam.getValue();
        
        // Members are rendered by a new UserResource, in that resource's JSON format.
        return new UserResource().toJSON(group.getUsers());
    }
    
    @PUT
    @Path("/{group}/members/{user}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response addGroupMember(@PathParam("group") GroupParam groupParam,
            @PathParam("user") UserParam userParam) {
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            // The audit records the user and group as the unresolved params, with SecurityUser as
            // the audited type.
            SecurityAuditHelper.saveAddUserToGroupAuditEntry("Failure", SecurityUser.class, userParam,
                    groupParam);
            throw e;
        }
        
        Group group = groupParam.getValue();
        SecurityUser user = userParam.getValue();
        
        group.addUser(user);
        
        // The response is an empty 200; the updated group is not returned.
        return Response.ok().build();
    }
    
    @DELETE
    @Path("/{group}/members/{user}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeGroupMember(@PathParam("group") GroupParam groupParam,
            @PathParam("user") UserParam userParam) throws JSONException {
        try {
            new SecurityHelper().assertCurrentUserCanManageSecurity();
        }
        catch (AirSecurityException e) {
            SecurityAuditHelper.saveRemoveUserFromGroupAuditEntry("Failure", SecurityUser.class,
                    userParam, groupParam);
            throw e;
        }
        
        Group group = groupParam.getValue();
        SecurityUser user = userParam.getValue();
        
        // The response is again an empty 200. Nothing about the group or its remaining members is
        // returned.
        group.removeUser(user);
        
        return Response.ok().build();
    }
}
