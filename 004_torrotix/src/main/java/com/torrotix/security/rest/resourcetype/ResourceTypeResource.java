/*
 * Exposes resource types over REST as a filtered list, a single type, and a type's actions and
 * resource roles. A type's basic JSON holds its id and name, and its extended JSON holds its
 * actions as an ActionResource renders them. ResourceTypeParam turns path values into types by id
 * or by name. The actions and resourceRoles endpoints build an ActionResource or a
 * ResourceRoleResource with new and use only its JSON conversion, so those instances get no
 * injected uriInfo.
 */
package com.torrotix.security.rest.resourcetype;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.rest.action.ActionResource;
import com.torrotix.security.rest.resourcerole.ResourceRoleResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("resourceType")
public class ResourceTypeResource
extends AbstractResource<SecurityResourceType> {

    /**
     * Injected by JAX-RS and handed to WebextTableFilter by getAllResourceTypes.
     */
    @Context
    UriInfo uriInfo; // provides dynamic access to URI data / parameters

    @Override
    protected JSONObject getBasicJSON(SecurityResourceType target) throws Exception {
        final JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(SecurityResourceType target) throws Exception {
        JSONObject result = new JSONObject();
        // Actions are written with no output types, the same way getResourceTypeActions writes
        // them.
        result.put("actions",
                new ActionResource().toJSON(target.getActions(), new JSONOutputType[0]));
        return result;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllResourceTypes(@Context HttpServletRequest request) throws Exception {
        final WebextTableFilter<SecurityResourceType> filter =
                new WebextTableFilter<SecurityResourceType>(uriInfo, request, SecurityResourceType.class);

        // set default sort order
        if (filter.getOrderField() == null) {
            // When the request names no order field, the list falls back to sorting by name.
            filter.setOrderField("name");
        }

        return toResponse(filter.getResult(),
                filter.getRequestedOutputTypes());
    }

    /**
     * This method has no HTTP method annotation, so JAX-RS does not route requests to it; it
     * returns all types from the factory as a JSON array.
     */
    @Deprecated
    public JSONArray getAllResourceTypes() throws Exception {
        return toJSON(SecurityConfiguration.getResourceTypeFactory().getAllResourceTypes(),
                new JSONOutputType[0]);
    }

    @GET
    @Path("/{resourceType}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceType(@PathParam("resourceType") ResourceTypeParam resourceTypeParam)
    throws Exception {
        return toJSON(resourceTypeParam.getValue());
    }

    @GET
    @Path("/{resourceType}/actions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceTypeActions(@PathParam("resourceType") ResourceTypeParam resourceTypeParam)
    throws Exception {
        SecurityResourceType resourceType = resourceTypeParam.getValue();
        return new ActionResource().toJSON(resourceType.getActions(), new JSONOutputType[0]);
    }

    @GET
    @Path("/{resourceType}/resourceRoles")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceTypeResourceRoles(@PathParam("resourceType") ResourceTypeParam resourceTypeParam)
    throws Exception {
        SecurityResourceType resourceType = resourceTypeParam.getValue();
        // The roles come from getAllResourceRolesForResourceType with its flag set to true and are
        // written with no output types.
        return new ResourceRoleResource()
                .toJSON(SecurityConfiguration.getResourceRoleFactory()
                        .getAllResourceRolesForResourceType(resourceType, true), new JSONOutputType[0]);
    }
}
