/*
 * Exposes user operations under /user for a command-line client: look up a user by name or email,
 * list the users in a role on a team, and create, import, update or delete users. Most endpoints
 * turn their query parameters into security objects and hand the work to UserResource or
 * AuthenticationRealmResource. The email lookup instead calls the configured user factory directly
 * and builds its own small reply. The two static JSON templates are named by @Template to describe
 * the request bodies that create and update accept.
 */
package com.torrotix.ds.web.cli.rest.security;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.rest.authenticationrealm.AuthenticationRealmParam;
import com.torrotix.security.rest.authenticationrealm.AuthenticationRealmResource;
import com.torrotix.security.rest.role.RoleParam;
import com.torrotix.security.rest.team.TeamParam;
import com.torrotix.security.rest.user.UserParam;
import com.torrotix.security.rest.user.UserResource;

import java.util.List;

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

@Path("/user")
@Summary("Resources for creating, editing, and deleting users.")
public class UserCLIResource {

    /**
     *  This json template describes what parameters are
     *  required (and allowed) when creating a new user.
     */
    public static final JSONObject USER_JSON_TEMPLATE = new JSONObject();
    static {
        try {
            // Keys are the fields a create body may carry and values are readable descriptions of
            // them; put returns the same object, so the calls chain onto one template.
            USER_JSON_TEMPLATE.put("name", "User name").put("password", "Password")
                            .put("email", "Email address").put("authenticationRealm", "Authentication realm ID");
        }
        catch (JSONException e) {
            // A static initializer cannot throw a checked exception, so JSONException is wrapped
            // and the class then fails to initialize instead of loading with a partial template.
            throw new RuntimeException(e);
        }
    }

    /**
     *  This json template describes what parameters are
     *  allowed when updating an existing user.
     */
    public static final JSONObject USER_UPDATE_JSON_TEMPLATE = new JSONObject();
    static {
        try {
            // There is no name or realm here because updateUser takes the user from its query
            // parameter and these fields only change an existing account.
            USER_UPDATE_JSON_TEMPLATE.put("password", "Password (optional)")
                            .put("actualName", "User real name (optional)")
                            .put("email", "Email address (optional)");
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @GET
    @Path("/info")
    @Produces("application/json")
    @Summary("List information about a user")
    public JSONObject getUser(
            @Required
            @Description("Name of the user")
            @QueryParam("user") UserParam userParam) throws Exception {

        // The parameter object resolves the query value into a user, and the cast assumes that
        // value is a SecurityUser.
        SecurityUser user = (SecurityUser) userParam.getValue();

        // JSONOutputType.ALL asks for the full JSON form of the user, in contrast to the two
        // fields returned by byEmail.
        return new UserResource().toJSON(user, new JSONOutputType[] {JSONOutputType.ALL});
    }

    @GET
    @Path("/byEmail")
    @Produces("application/json")
    @Summary("Returns the user with the email that is provided")
    public Response getUserByEmail(
            @Required @Description("Email of user") @QueryParam("email") String email) throws Exception {
        // The first argument to the factory lookup is passed as null; the email string is used as
        // given.
        SecurityUser user = SecurityConfiguration.getUserFactory().getUserByEmail(null, email);

        // A missing user is reported as HTTP 404 rather than as an empty or null body.
        if (user == null) {
            throw new WebApplicationException(new RuntimeException("No user was found with this email address"), 404);
        }

        JSONObject result = new JSONObject();

        // Only the id, converted to a string, and the name are returned.
        result.put("id", user.getId().toString());
        result.put("name", user.getName());

        return Response.ok(result).build();

    }

    @GET
    @Path("/inRoleOnTeam")
    @Produces("application/json")
    @Summary("Returns all users in a role for a given team, includes users that are associated via a group membership")
    public JSONArray getAllUsersInRoleForTeam(
            @Required @Description("Name or id of the role") @QueryParam("role") RoleParam roleParam,
            @Required @Description("Name or id of the team") @QueryParam("team") TeamParam teamParam) throws Exception {
        // The factory takes the team first and then the role, the reverse of the query parameter
        // order, and each value is cast from its resolved parameter.
        List<SecurityUser> users = SecurityConfiguration.getUserFactory()
                .getAllUsersInRoleOnTeam((TeamSpace) teamParam.getValue(), (Role) roleParam.getValue());

        UserResource resource = new UserResource();

        return resource.toJSON(users, new JSONOutputType[] { JSONOutputType.ALL });

    }

    @PUT
    @Path("/create")
    @Produces("application/json")
    @Summary("Create a user")
    @Template("USER_JSON_TEMPLATE")
    public JSONObject createUser(String input) throws Exception {
        // The raw body string is passed on unparsed, so UserResource does the parsing and checks
        // the fields.
        return new UserResource().createUser(input);
    }

    @PUT
    @Path("/import")
    @Produces("application/json")
    @Summary("Import a user from LDAP")
    @Description("This command adds one or more users from an LDAP realm to the server.")
    public Response importLdapUser(
            @Required
            @Description("Name or pattern of the users to be imported. Supports wildcard character *.")
            @QueryParam("user") String name,

            @Required
            @Description("Authentication realm name or ID")
                    @QueryParam("authenticationRealm") String authenticationRealm) throws Exception {
        // The realm string is wrapped in the same parameter type a query parameter would use, so
        // updateUsers can resolve it by name or ID, and its Response is returned unchanged.
        AuthenticationRealmParam authenticationRealmParam = new AuthenticationRealmParam(authenticationRealm);
        return new AuthenticationRealmResource().updateUsers(authenticationRealmParam, name);
    }

    @PUT
    @Path("/update")
    @Produces("application/json")
    @Summary("Update a user")
    @Description("Specify the user name in the 'user' parameter and use the JSON string to specify new information about the user.")
    @Template("USER_UPDATE_JSON_TEMPLATE")
    public void updateUser(
            @Required
            @Description("Name of the user")
            @QueryParam("user") UserParam userParam,
            String input) throws Exception {
        // Both the user and the raw JSON body go to UserResource, and nothing is returned to the
        // caller.
        new UserResource().updateUser(userParam, input);
    }

    @PUT
    @Path("/delete")
    @Produces("application/json")
    @Summary("Delete a user")
    public void deleteUser(
            @Required
            @Description("Name of the user")
            @QueryParam("user") UserParam userParam) throws Exception {
        // Deletion is delegated to UserResource by the resolved user parameter.
        new UserResource().deleteUser(userParam);
    }

}
