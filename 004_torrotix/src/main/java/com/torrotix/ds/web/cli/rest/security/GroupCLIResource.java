package com.torrotix.ds.web.cli.rest.security;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.internal.InternalAuthorizationModule;
import com.torrotix.security.rest.group.GroupParam;
import com.torrotix.security.rest.group.GroupResource;
import com.torrotix.security.rest.user.UserParam;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Resource to import, export, create and delete groups and to manage their members
 */
@Path("/group")
@Summary("Resources for creating groups and adding and removing users from groups.")
public class GroupCLIResource {
    public final static JSONObject GROUP_IMPORT_JSON_TEMPLATE; 
    
    static {
        try {
            JSONArray array = new JSONArray();
            array.put("User names");
            GROUP_IMPORT_JSON_TEMPLATE = new JSONObject()
                .put("name", "Group name")
                .put("authorizationRealm", "Authorization realm name")
                .put("users", array);
        }
        catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    
    /**
     * Export existing group to JSON format.
     * @param groupParam Name of the Group to export
     * @return A JSON Object containing the group name and its user names
     * @throws Exception
     */
    @GET 
    @Path("/export")
    @Produces("application/json")
    @Summary("List the members of a group")
    public JSONObject exportGroup(@Required
        @Description("Name of the group")
        @QueryParam("group")
        GroupParam groupParam) 
    throws Exception {
        SecuritySchemaHelper.getInstance()
            .assertAction("Manage Security");

        Group group = groupParam.getValue();

        JSONObject result = new JSONObject();
        result.put("name", group.getName());
        JSONArray userArray = new JSONArray();
        result.put("users", userArray);

        for (SecurityUser user : group.getUsers()) {
            userArray.put(user.getName());
        }
        
        return result;
    }
    
    /**
     * Export existing group to JSON format. This differs from the export function in that it includes the IDs and
     * emails of the users in the group
     * @param groupParam Name of the Group to export
     * @return A JSON Array containing the users of the group
     * @throws Exception
     */
    @GET 
    @Path("/exportDetailed")
    @Produces("application/json")
    @Summary("List the members of a group (detailed)")
    @Description("This command lists the members of a group, including IDs and e-mail addresses.")
    public JSONArray exportDetailedGroup(@Required
        @Description("Name of the group")
        @QueryParam("group")
        GroupParam groupParam) 
    throws Exception {
        SecuritySchemaHelper.getInstance()
            .assertAction("Manage Security");

        Group group = groupParam.getValue();

        JSONArray userArray = new JSONArray();

        for (SecurityUser user : group.getUsers()) {
            JSONObject userObj = new JSONObject();
            userObj.put("userName", user.getName());
            userObj.put("userId", user.getId());
            userObj.put("userEmail", user.getEmail());
            userArray.put(userObj);
        }
        
        return userArray;
    }
    
    /**
     * Import a group. The request body needs to specify the group name, the
     * authorization realm and any users of the group. The authorization realm
     * must be an Internal Storage realm. If a group by the specified name
     * already exists it is reused, otherwise it is created. The listed users
     * are added to the group; the "users" array may be empty.
     * @param input JSON String with user and group data
     * @return A JSON Object describing the group
     * @throws Exception
     */
    @PUT
    @Path("/import")
    @Produces("application/json")
    @Summary("Import a group")
    @Description("Specify the details about the group in the JSON file. You can list one or more members of the new group in the 'users' array, or you can leave the array blank to create an empty group. Groups can be created only in Internal Storage authorization realms.")
    @Template("GROUP_IMPORT_JSON_TEMPLATE")
    public JSONObject importGroup(String input) throws Exception {
        String text = IO.readText(IO.reader(input));
        JSONObject json = new JSONObject(text);
        
        // group parameters
        String name = JSONUtilities.getStringFromJsonObject(json, "name");
        String authorizationRealmName = 
            JSONUtilities.getStringFromJsonObject(json, "authorizationRealm");
        
        AuthorizationRealm authorizationRealm = 
            SecurityConfiguration 
                .getAuthorizationRealmFactory()
                .getAuthorizationRealmByName(authorizationRealmName);
        if (authorizationRealm == null) {
            throw new IllegalArgumentException(
                "Missing or Invalid Authorization Realm");
        }
        
        // if this is not an internal storage authorization realm
        if (!authorizationRealm
                .getAuthorizationModuleClassName()
                .equals(InternalAuthorizationModule.class.getName())) {
            throw new IllegalArgumentException(
                "You can only create groups in Internal Storage Authorization "
                + "Realms.");
        } 
        
        Group group = SecurityConfiguration
            .getGroupFactory()
            .getGroupByName(authorizationRealm, name);
        if (group == null) {
            group = SecurityConfiguration
                .getGroupFactory()
                .createGroup(authorizationRealm, name);
        }
        
        // group members
        JSONArray userArray = 
            JSONUtilities.getJsonArrayFromJsonObject(json, "users");
        for (int i = 0; i < userArray.length(); i++) {
            String userName = userArray.getString(i);
            SecurityUser user = new UserParam(userName).getValue();
            group.addUser(user);
        }

        return new GroupResource().toJSON(group);
    }
    
    /**
     * Create an empty group with this given name in the given authorization
     * realm.
     * @param groupName The name of the group to create
     * @param authorizationRealmName The authorization realm of the group 
     * @return A JSON Object describing the group
     * @throws Exception
     */
    @PUT 
    @Path("/create")
    @Produces("application/json")
    @Summary("Create an empty group")
    @Description("Groups can only be created in Internal Storage authorization realms.")
    public JSONObject createGroup(
        @Required
        @Description("Name of the group")
        @QueryParam("group")
        String groupName,
        @Required
        @Description("Name of the Internal Storage authorization realm")
        @QueryParam("authorizationRealm")
        String authorizationRealmName) 
    throws Exception {

        AuthorizationRealm authorizationRealm = SecurityConfiguration
            .getAuthorizationRealmFactory()
            .getAuthorizationRealmByName(authorizationRealmName);

        // if this is not an internal storage authorization realm
        if (authorizationRealm != null && !authorizationRealm
                .getAuthorizationModuleClassName()
                .equals(InternalAuthorizationModule.class.getName())) {
            throw new IllegalArgumentException(
                "You can only create groups in Internal Storage Authorization "
                + "Realms.");
        }
    
        if (authorizationRealm == null) {
            throw new IllegalArgumentException(
                "Missing or Invalid Authorization Realm");
        }
    
        Group group = SecurityConfiguration 
            .getGroupFactory() 
            .createGroup(authorizationRealm, groupName);
    
        return new GroupResource().toJSON(group);
    }

    /**
     * Delete a group.  This method takes a group name and 
     * calls the Group Resource deleteGroup function.
     * @param groupParam Name of the Group to delete
     * @throws Exception
     */
    @PUT
    @Path("/delete")
    @Produces("application/json")
    @Summary("Delete a group")
    public void deleteGroup(
        @Required
        @Description("Name of the group")
        @QueryParam("group")
        GroupParam groupParam)  
    throws Exception {
        new GroupResource().deleteGroup(groupParam);
    }

    /**
     * Add a user to a group. 
     * @param userParam User to add to a group
     * @param groupParam Group to add a user to
     * @throws Exception
     */
    @PUT
    @Path("/addUser")
    @Produces("application/json")
    @Summary("Add a user to a group")
    public void addUserToGroup(
        @Required
        @Description("Name of the user")
        @QueryParam("user")
        UserParam userParam,
        @Required
        @Description("Name of the group")
        @QueryParam("group")
        GroupParam groupParam) 
    throws Exception {
        new GroupResource().addGroupMember(groupParam, userParam);
    }

    /**
     * Removes a user from a group. 
     * @param userParam User to remove from a group
     * @param groupParam Group to remove a user from
     * @throws Exception
     */
    @PUT
    @Path("/removeUser")
    @Produces("application/json")
    @Summary("Remove a user from a group")
    public void removeUserFromGroup(
        @Required
        @Description("Name of the user")
        @QueryParam("user")
        UserParam userParam,
        @Required
        @Description("Name of the group")
        @QueryParam("group")
        GroupParam groupParam) 
    throws Exception {
        new GroupResource().removeGroupMember(groupParam, userParam);
    }
}
