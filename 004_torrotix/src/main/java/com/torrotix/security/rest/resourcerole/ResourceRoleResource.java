/*
 * Exposes resource roles over REST as a filtered list, a single role, and create, update and
 * delete operations. Each role is written as its id, name and description plus its resource type,
 * which a ResourceTypeResource renders. ResourceRoleParam turns path values into roles by id or by
 * name. The create, update and delete methods first call assertCurrentUserCanManageSecurity.
 * Create and update share saveOrCreateFromJson, and passing a null role switches it into creation.
 */
package com.torrotix.security.rest.resourcerole;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.rest.resourcetype.ResourceTypeParam;
import com.torrotix.security.rest.resourcetype.ResourceTypeResource;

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

@Path("resourceRole")
public class ResourceRoleResource
extends AbstractResource<SecurityResourceRole> {

    /**
     * Injected by JAX-RS and handed, together with the servlet request, to WebextTableFilter by
     * getResourceRoles.
     */
    @Context
    UriInfo uriInfo; // provides dynamic access to URI data / parameters

    @Override
    protected JSONObject getBasicJSON(SecurityResourceRole target) throws Exception {
        final JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        // A new ResourceTypeResource is built only for its JSON conversion; because it is created
        // with new, it gets no injected uriInfo.
        result.put("resourceType",
                new ResourceTypeResource().toJSON(target.getResourceType()));
        return result;
    }


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getResourceRoles(@Context HttpServletRequest request) throws Exception {
        // The filter is built from the request URI and the servlet request, and its result is
        // written in the output types the filter reports as requested.
        final WebextTableFilter<SecurityResourceRole> filter =
                new WebextTableFilter<SecurityResourceRole>(uriInfo, request,
                        SecurityResourceRole.class);

        // set default sort order
        if (filter.getOrderField() == null) {
            // When the request names no order field, the list is sorted by name.
            filter.setOrderField("name");
        }

        return toResponse(filter.getResult(),
                filter.getRequestedOutputTypes());
    }


    @Deprecated
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceRoles() throws Exception {
        // This method has no HTTP method annotation, so JAX-RS does not route requests to it; it
        // returns every role from the factory with an empty output type array.
        return toJSON(SecurityConfiguration.getResourceRoleFactory()
                .getAllResourceRoles(), new JSONOutputType[0]);
    }


    @GET
    @Path("/{resourceRole}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceRole(
            @PathParam("resourceRole") ResourceRoleParam resourceRoleParam)
    throws Exception {
        return toJSON(resourceRoleParam.getValue());
    }


    @DELETE
    @Path("/{resourceRole}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response deleteRole(@PathParam("resourceRole") ResourceRoleParam resourceRoleParam)
    throws Exception {
        // The permission check runs before deleteResourceRole, so a user without security
        // management rights changes nothing.
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        SecurityResourceRole resourceRole = resourceRoleParam.getValue();
        SecurityConfiguration.getResourceRoleFactory().deleteResourceRole(resourceRole);
        return Response.ok().build();
    }


    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createResourceRole(String input) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        // A body that is not valid JSON makes the JSONObject constructor throw before any role is
        // created.
        JSONObject submittedJson = new JSONObject(input);

        SecurityResourceRole resourceRole = saveOrCreateFromJson(null, submittedJson);

        return toJSON(resourceRole);
    }


    @PUT
    @Path("/{resourceRole}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject updateResourceRole(
            @PathParam("resourceRole") ResourceRoleParam resourceRoleParam,
            String input) throws Exception {
        new SecurityHelper().assertCurrentUserCanManageSecurity();
        JSONObject submittedJson = new JSONObject(input);

        SecurityResourceRole resourceRole = resourceRoleParam.getValue();

        resourceRole = saveOrCreateFromJson(resourceRole, submittedJson);

        return toJSON(resourceRole);
    }


    private SecurityResourceRole saveOrCreateFromJson(SecurityResourceRole resourceRole,
            JSONObject submittedJson) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");

        // Only creation reads resourceType, resolving it by id or name in the same way
        // ResourceTypeParam resolves a path value; an update keeps the role's existing type and
        // only renames it.
        if (resourceRole == null) {
            String resourceTypeString =
                    JSONUtilities.getStringFromJsonObject(submittedJson, "resourceType");
            SecurityResourceType resourceType =
                    (new ResourceTypeParam(resourceTypeString)).getValue();

            resourceRole = SecurityConfiguration.getResourceRoleFactory()
                    .createResourceRole(resourceType, name);
        }
        else {
            resourceRole.setName(name);
        }

        // The description is set on both paths, so an update always overwrites it with what the
        // body supplies.
        resourceRole.setDescription(description);

        return resourceRole;
    }

}
