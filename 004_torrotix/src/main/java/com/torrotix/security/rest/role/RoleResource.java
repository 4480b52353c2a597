package com.torrotix.security.rest.role;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.rest.action.ActionParam;
import com.torrotix.security.rest.action.ActionResource;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.resourcerole.ResourceRoleResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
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

@Path("role")
public class RoleResource
extends AbstractResource<Role> {

    @Context
    UriInfo uriInfo;

    @Override
    protected JSONObject getBasicJSON(Role target)
    throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("isDeletable", SecurityConfiguration.getInstance().isDeletable(target.getId()));
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(Role target)
    throws Exception {
        JSONObject result = new JSONObject();

        if (new SecurityHelper().canUserManageSecurity()) {
            result.put("actionMappings", getRoleActionMappings(new RoleParam(target)));
        }

        return result;
    }

    /** Get all roles as a table, ordered by name unless another order is requested.
     *
     * @return a table of all roles
     * @throws Exception
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRoles(@Context HttpServletRequest request)
    throws Exception {
        WebextTableFilter<Role> filter = new WebextTableFilter<Role>(uriInfo, request, Role.class);
        if (filter.getOrderField() == null) {
            filter.setOrderField("name");
        }
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /** Get one role in JSON form
     *
     * @param roleParam a role id or name
     * @return JSONObject - one role in JSON form
     * @throws Exception
     */
    @GET
    @Path("/{role}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getRole(@PathParam("role") RoleParam roleParam)
    throws Exception {
        return toJSON(roleParam.getValue(), JSONOutputType.ALL);
    }

    /** Delete a role
     *
     * @param roleParam a path param role id or name
     * @return Response - an OK response
     * @throws Exception
     */
    @DELETE
    @Path("/{role}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response deleteRole(@PathParam("role") RoleParam roleParam)
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        final Role role = roleParam.getValue();
        SecurityConfiguration.getRoleFactory().deleteRole(role);
        return Response.ok().build();
    }

    /** Create a role
     *
     * @param input a role in JSON form
     * @return JSONObject - the created role in JSON form
     * @throws Exception
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createRole(String input)
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        JSONObject submittedJson = new JSONObject(input);
        Role role = saveOrCreateFromJson(null, submittedJson);

        return toJSON(role);
    }

    /** Update a role
     *
     * @param input a role in JSON form
     * @return JSONObject - the updated role in JSON form
     * @throws Exception
     */
    @PUT
    @Path("/{role}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateRole(@PathParam("role") RoleParam roleParam, String input)
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        JSONObject submittedJson = new JSONObject(input);
        final Role role = roleParam.getValue();
        saveOrCreateFromJson(role, submittedJson);

        return toJSON(role);
    }

    private Role saveOrCreateFromJson(Role role, JSONObject submittedJson)
    throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");

        // create
        if (role == null) {
            role = SecurityConfiguration.getRoleFactory().createRole(name);
        }
        // update
        else {
            role.setName(name);
        }

        role.setDescription(description);

        return role;
    }

    /** Retrieve all action permissions for a role
     *
     * @param roleParam a path param role id or name
     * @return JSONArray - a list of role action mapping in JSON form
     * @throws Exception
     */
    @GET
    @Path("/{role}/actionMappings")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getRoleActionMappings(@PathParam("role") RoleParam roleParam)
    throws Exception {
        final Role role = roleParam.getValue();
        JSONArray result = new JSONArray();

        for (RoleAction roleAction : role.getActions()) {
            JSONObject actionJson = new JSONObject();
            actionJson.put("action", new ActionResource().toJSON(roleAction.getAction()));
            actionJson.put("resourceRole", new ResourceRoleResource().toJSON(roleAction.getResourceRole()));
            result.put(actionJson);
        }

        return result;
    }

    /** Add action mapping to role
     *
     * @param roleParam a path param role id or name
     * @param input role action mapping JSON (action or actions, resourceRole, resourceType)
     * @return Response - an OK response
     * @throws Exception
     */
    @POST
    @Path("/{role}/actionMappings")
    @Produces(MediaType.TEXT_PLAIN)
    public Response addActionMapping(@PathParam("role") RoleParam roleParam, String input)
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        final Role role = roleParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        String resourceRoleString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRole");
        SecurityResourceRole resourceRole = null;
        if (resourceRoleString != null) {
            resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
        }

        JSONArray actionStrings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "actions");
        String actionString = JSONUtilities.getStringFromJsonObject(submittedJson, "action");
        String resourceTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceType");

        if (actionStrings != null) {
            addManyActions(role, actionStrings, resourceRole, resourceTypeString);
        }
        else {
            Action action = new ActionParam(actionString, resourceTypeString).getValue();
            addAction(role, action, resourceRole);
        }

        return Response.ok().build();
    }

    /**
     * Add action to role unless the role already has it.
     */
    private void addAction(Role role, Action action, SecurityResourceRole resourceRole) {
        if (!role.hasAction(action, resourceRole)) {
            role.addAction(action, resourceRole);
        }
    }

    /**
     * Add multiple actions to a role
     */
    private void addManyActions(Role role, JSONArray actionNames, SecurityResourceRole resourceRole,
            String resourceTypeString)
    throws WebApplicationException, JSONException {
        for (int i = 0; i < actionNames.length(); i++) {
            Action action = new ActionParam((String) actionNames.get(i), resourceTypeString).getValue();
            addAction(role, action, resourceRole);
        }
    }

    /** Remove action mapping from role
     *
     * @param roleParam a path param role id or name
     * @param input role action mapping JSON (action or actions, resourceRole, resourceType)
     * @return Response - an OK response
     * @throws Exception
     */
    @DELETE
    @Path("/{role}/actionMappings")
    @Produces(MediaType.TEXT_PLAIN)
    public Response removeActionMapping(@PathParam("role") RoleParam roleParam, String input)
    throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();

        final Role role = roleParam.getValue();
        JSONObject submittedJson = new JSONObject(input);
        String resourceRoleString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRole");
        SecurityResourceRole resourceRole = null;
        if (resourceRoleString != null) {
            resourceRole = new ResourceRoleParam(resourceRoleString).getValue();
        }
        JSONArray actionStrings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "actions");
        String actionString = JSONUtilities.getStringFromJsonObject(submittedJson, "action");
        String resourceTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceType");

        if (actionStrings != null) {
            removeManyActions(role, actionStrings, resourceRole, resourceTypeString);
        }
        else {
            Action action = new ActionParam(actionString, resourceTypeString).getValue();
            removeAction(role, action, resourceRole);
        }

        return Response.ok().build();
    }

    /**
     * Remove action from role if the role has it.
     */
    private void removeAction(Role role, Action action, SecurityResourceRole resourceRole) {
        if (role.hasAction(action, resourceRole)) {
            role.removeAction(action, resourceRole);
        }
    }

    /**
     * Remove multiple actions of a resource type from role
     */
    private void removeManyActions(Role role, JSONArray actionNames, SecurityResourceRole resourceRole,
            String resourceTypeString)
    throws WebApplicationException, JSONException {
        for (int i = 0; i < actionNames.length(); i++) {
            Action action = new ActionParam(actionNames.getString(i), resourceTypeString).getValue();
            removeAction(role, action, resourceRole);
        }
    }

}
