package com.torrotix.ds.web.cli.rest.security;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.authenticationrealm.AuthenticationRealmParam;
import com.torrotix.security.rest.authenticationrealm.AuthenticationRealmResource;
import com.torrotix.security.rest.role.RoleParam;
import com.torrotix.security.rest.team.TeamParam;
import com.torrotix.security.rest.user.UserParam;
import com.torrotix.security.rest.user.UserResource;

import java.net.HttpURLConnection;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Resource to look up, create, import, update and delete users
 */
@Path("/user")
@Summary("Resources for creating, editing, and deleting users.")
public class UserCLIResource {
    public final static JSONObject USER_JSON_TEMPLATE;
    
    public final static JSONObject USER_UPDATE_JSON_TEMPLATE;
    
    static {
        try {
            USER_JSON_TEMPLATE = new JSONObject()
                .put("name", "User name")
                .put("password", "Password")
                .put("email", "Email address")
                .put("authenticationRealm", "Authentication realm ID");
            
            USER_UPDATE_JSON_TEMPLATE = new JSONObject()
            .put("actualName", "User real name (optional)")
            .put("email", "Email address (optional)");
        }
        catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Get a JSON Object with user and associated data.
     * @param userParam The user.
     * @return A JSON Object with information about the user.
     * @throws Exception
     */
    @GET 
    @Path("/info")
    @Produces("application/json")
    @Summary("List information about a user")
    public JSONObject getUser(@Required
        @Description("Name of the user")
        @QueryParam("user")
        UserParam userParam) 
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        SecurityUser user = userParam.getValue();
        return new UserResource().toJSON(user, JSONOutputType.ALL);
    }
    
    /**
     * Get a JSON Object with the user(s) with the given email.
     * @param email The user's email.
     * @return A JSON Object with information about the user with the given
     * email. Or a JSON Array of all users with the email.
     * @throws Exception
     */
    @GET 
    @Path("/byEmail")
    @Produces("application/json")
    @Summary("Get the user or users with a given e-mail address")
    public Response getUserByEmail(@Required
        @Description("E-mail address of the user")
        @QueryParam("email")
        String email,
        @Description("Specify true to retrieve all users with the e-mail address or false to "
        + "return only the first user that matches the address")
        @QueryParam("allUsers")
        @DefaultValue("false")
        boolean allUsers) 
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        if (allUsers) {
            return Response.ok(getAllUsersWithEmail(email)).build();
        }
        return Response.ok(getFirstUserWithEmail(email)).build();
    }
    
    /**
     * Get the first user with the given email.
     * @param email the user's email.
     * @return a JSON Object with information about the first user with the given
     * email
     * @throws Exception
     */
    @GET 
    @Path("/firstUserWithEmail")
    @Produces("application/json")
    @Summary("Get the first user with a given e-mail address")
    public JSONObject getFirstUserWithEmail(@Required
        @Description("E-mail address of the user")
        @QueryParam("email")
        String email) 
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        SecurityUser user = SecurityConfiguration
            .getUserFactory()
            .getUserByEmail(null, email);

        if (user == null) {
            throw new WebApplicationException(new RuntimeException(
                    "No user was found with this email address"), 
                    HttpURLConnection.HTTP_NOT_FOUND);
        }

        JSONObject result = new JSONObject();
        result.put("id", user.getId());
        result.put("name", user.getName());

        return result;
    }
    
    /**
     * Get all users with the given email.
     * @param email The user's email.
     * @return A JSON Array of all users with the given email.
     * @throws Exception
     */
    @GET 
    @Path("/allUsersWithEmail")
    @Produces("application/json")
    @Summary("Get all users with a given e-mail address")
    public JSONArray getAllUsersWithEmail(@Required
        @Description("E-mail address of the user")
        @QueryParam("email")
        String email) 
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        List<SecurityUser> users = SecurityConfiguration.getUserFactory()
            .getAllUsersWithEmail(null, email);

        if (users.size() == 0) {
            throw new WebApplicationException(new RuntimeException(
                    "No user was found with this email address"), 
                    HttpURLConnection.HTTP_NOT_FOUND);
        }
       
        JSONArray result = new JSONArray();
        
        for (SecurityUser user : users) {
            JSONObject userObject = new JSONObject();
            userObject.put("id", user.getId());
            userObject.put("name", user.getName());
            result.put(userObject);
        }
        
        return result;
    }

    /**
     * Get all users with a given role on a team
     * @param roleParam The role.
     * @param teamParam The team.
     * @return An array of users
     * @throws Exception
     */
    @GET
    @Path("/inRoleOnTeam")
    @Produces("application/json")
    @Summary("List all users with a given role on a team")
    @Description("This command returns all users in a role for a given team, including users that are associated via a group membership")
    public JSONArray getAllUsersInRoleForTeam(
        @Required
        @Description("Name or id of the role")
        @QueryParam("role")
        RoleParam roleParam,
        @Required 
        @Description("Name or id of the team")
        @QueryParam("team")
        TeamParam teamParam) 
    throws Exception {
        List<SecurityUser> users = SecurityConfiguration.getUserFactory().getAllUsersInRoleOnTeam(
            teamParam.getValue(), 
            roleParam.getValue());

        UserResource resource = new UserResource();
        return resource.toJSON(users, 
                JSONOutputType.ALL);
    }

    /**
     * Create a new user.
     * @param input A JSON Object containing information about the new user.
     * @return A JSON Object containing information about the new user.
     * @throws Exception
     */
    @PUT
    @Produces("application/json")
    @Summary("Create a user")
    @Path("/create")
    @Template("USER_JSON_TEMPLATE")
    public JSONObject createUser(String input) throws Exception {
        return new UserResource().createUser(input);
    }
    
    /**
     * Import one or more existing users from an LDAP realm.
     * @param name The name of the LDAP user or users. The LDAP user(s) may contain wildcard (*).
     * @param authenticationRealm The name or ID of the authentication realm.
     * @return The response of the authentication realm resource's user update.
     * @throws Exception
     */
    @PUT
    @Produces("application/json")
    @Summary("Import a user from LDAP")
    @Description("This command adds one or more users from an LDAP realm to the server.")
    @Path("/import")
    public Response importLdapUser(
        @Required
        @Description("Name or pattern of the users to be imported. Supports wildcard character *.")
        @QueryParam("user")
        String name,
        @Required
        @Description("Authentication realm name or ID")
        @QueryParam("authenticationRealm")
        String authenticationRealm) 
    throws Exception  {
        return new AuthenticationRealmResource().updateUsers(
            new AuthenticationRealmParam(authenticationRealm), 
            name);
    }

    /**
     * Update an existing user. 
     * @param userParam Descriptor of user to update
     * @param input JSON containing new values for user
     * @throws Exception
     */
    @PUT
    @Produces("application/json")
    @Summary("Update a user")
    @Description("Specify the user name in the 'user' parameter and use the JSON string to specify new information about the user. This command can update the name and email address of the user, but not the password.")
    @Template("USER_UPDATE_JSON_TEMPLATE")
    @Path("/update")
    public void updateUser(
        @Required
        @Description("Name of the user")
        @QueryParam("user")
        UserParam userParam, 
        String input) 
    throws Exception {
        new UserResource().updateUser(userParam, input);
    }

    /**
     * Delete a user.  This method takes a user name and 
     * calls the User Resource deleteUser function.
     * @param userParam User related information
     * @throws Exception
     */
    @PUT
    @Produces("application/json")
    @Summary("Delete a user")
    @Path("/delete")
    public void deleteUser(
        @Required
        @Description("Name of the user")
        @QueryParam("user")
        UserParam userParam) 
    throws Exception {
        new UserResource().deleteUser(userParam);
    }
}
