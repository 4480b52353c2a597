/*
 * Exposes resource roles as JSON under /resource/resourceRole. It lists and looks up roles,
 * returns the roles of components (all of them, or those of one application), and lists a role's
 * resources and property definitions. It also creates or renames roles. Endpoints resolve entities
 * through the resource or component factories or a table filter. They serialize roles with the
 * inherited toJSON, whose role-specific fields come from the basic, linked and extended overrides
 * here. A role whose special type is null counts as user-defined: only such roles are returned by
 * userDefinedRoles, and only they may be changed through the PUT endpoint.
 */
package com.torrotix.ds.web.rest.resource;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.resource.domain.AllowedParentRoleMapping;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.resource.ResourceRoleParam;
import com.torrotix.ds.web.util.DeployTableFilter;

import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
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
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

/**
 * Resource for ResourceRole entity
 */
@Path("/resource/resourceRole")
public class ResourceRoleResource 
        extends AbstractResource<ResourceRole> {
    
    @Context
    UriInfo uriInfo;
    
    
    public static ResourceRoleResource getInstance() {
        return new ResourceRoleResource();
    }
    
    
    @Override
    protected JSONObject getBasicJSON(ResourceRole role) 
                throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", role.getId());
        result.put("name", role.getName());
        result.put("specialType", role.getSpecialType());
        result.put("description", role.getDescription());
        result.put("defaultNameProperty", role.getDefaultNameProperty());
        return result;
    }
    
    
    @Override
    protected JSONObject getLinkedJSON(ResourceRole role) 
                throws Exception {
        JSONObject result = new JSONObject();
        // The property sheet is nested at BASIC output only, which keeps the linked view shallow;
        // the property definitions themselves appear in the extended view.
        PropSheetDef propSheetDef = role.getPropSheetDef();
                
        result.put("propSheetDef", 
                PropSheetDefResource.getInstance().toJSON(propSheetDef, JSONOutputType.BASIC));
        return result;
    }
    
    
    @Override
    protected JSONObject getExtendedJSON(ResourceRole role)
                throws Exception {
        JSONObject result = new JSONObject();
        
        // The role must have a property sheet definition here, since its definition list is read
        // directly.
        result.put("propDefs", 
                PropDefResource.getInstance().toJSON(role.getPropSheetDef().getPropDefList(), 
                                                     JSONOutputType.BASIC));

        JSONArray allowedParentResourceRoles = new JSONArray();
        List<AllowedParentRoleMapping> mappings = role.getAllowedParentResourceRoles();
        // Each mapping adds one entry made of the parent role's JSON plus that mapping's folder
        // and allowed name. A parent mapped twice therefore appears twice, with different folder
        // or name values.
        for (AllowedParentRoleMapping mapping : mappings) {
            // The parent role goes through the one-argument toJSON overload, not the
            // JSONOutputType.ALL form used by the endpoints in this class.
            JSONObject obj = new ResourceRoleResource().toJSON(mapping.getAllowedParent());
            obj.put("folder", mapping.getFoldername());
            obj.put("allowedName", mapping.getAllowedName());
            allowedParentResourceRoles.put(obj);
        }
        result.put("allowedParentResourceRoles", allowedParentResourceRoles);
        
        return result;
    }
    
    
    @Override
    public ResourceRole restore(Object id) {
        // Only UUID ids are accepted. Any other type raises IllegalArgumentException naming its
        // class, and a null id fails at id.getClass() with a NullPointerException.
        if (id instanceof UUID) {
            return getResourceFactory().getResourceRoleForId((UUID) id);
        }
        throw new IllegalArgumentException(
            "Invalid ID type: " + id.getClass());
    }
    
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllResourceRoles(@Context HttpServletRequest request, @Context UriInfo uriInfo)
            throws Exception {
        DeployTableFilter<ResourceRole> filter = 
                new DeployTableFilter<ResourceRole>(uriInfo, request, ResourceRole.class);
        
        // Every row the filter returns is serialized with all output types, so each role carries
        // its linked and extended data.
        return toResponse(filter.getResult(), JSONOutputType.ALL);
    }
    
    
    @GET
    @Path("componentRoles")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getComponentResourceRoles(@Context HttpServletRequest request, @Context UriInfo uriInfo)
            throws Exception {
        // The filter, and so its paging, sorting and Content-Range counts, applies to components
        // rather than roles. One role entry is emitted per component in the page, so a role used
        // by several components repeats.
        DeployTableFilter<Component> filter = 
                new DeployTableFilter<Component>(uriInfo, request, Component.class);
        
        QueryResult<Component> result = filter.getResult();
        JSONArray jsonResult = new JSONArray();
        
        for (Component component : result.getResults()) {
            jsonResult.put(toJSON(component.getResourceRole(), JSONOutputType.ALL));
        }
        
        // The Content-Range header is set by hand because this response wraps a plain JSONArray
        // instead of going through toResponse.
        return Response.status(200)
                       .entity(jsonResult)
                       .header("Content-Range", result.getContentRangeString())
                       .build();
    }
    
    
    @GET
    @Path("componentRoles/{roleId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getComponentResourceRole(@PathParam("roleId") ResourceRoleParam resourceRoleParam)
            throws Exception {
        ResourceRole resourceRole = resourceRoleParam.getValue();
        return toJSON(resourceRole, JSONOutputType.ALL);
    }
    
    
    @GET
    @Path("component/{roleId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getComponent(@PathParam("roleId") ResourceRoleParam resourceRoleParam)
            throws Exception {
        ResourceRole resourceRole = resourceRoleParam.getValue();
        // Only the id of the component that uses the role is returned; the component itself is not
        // serialized.
        Component component = FactoryLookup.getComponentFactory().getComponentUsingResourceRole(resourceRole);
        
        JSONObject result = new JSONObject();
        result.put("componentId", component.getId());
        return result;
    }
    
    
    @GET
    @Path("componentRolesForApplication/{application}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getComponentResourceRolesForApplication(@Context HttpServletRequest request, 
            @Context UriInfo uriInfo, @PathParam("application") ApplicationParam applicationParam) throws Exception {
        DeployTableFilter<Component> filter = new DeployTableFilter<Component>(uriInfo, request, Component.class);
        // createCriteria is called before the subquery restriction is added, so the filter's
        // paging and sorting apply to the restricted component set passed to getResult.
        Criteria criteria = filter.createCriteria();
        Application application = applicationParam.getValue();
        
        DetachedCriteria subquery = DetachedCriteria.forClass(Component.class);
        // The subquery collects ids of components whose applications association contains the
        // given application's id. An application with no components gives an empty array.
        subquery.createCriteria("applications").add(Restrictions.idEq(application.getId()));
        subquery.setProjection(Projections.property("id"));
        
        criteria.add(Subqueries.propertyIn("id", subquery));
        QueryResult<Component> result = filter.getResult(criteria);
        JSONArray jsonResult = new JSONArray();
        
        for (Component component : result.getResults()) {
            jsonResult.put(toJSON(component.getResourceRole(), JSONOutputType.ALL));
        }
        
        return Response.status(200)
                       .entity(jsonResult)
                       .header("Content-Range", result.getContentRangeString())
                       .build();
    }
    
    
    @GET
    @Path("userDefinedRoles")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUserDefinedResourceRoles()
            throws Exception {
        JSONArray result = new JSONArray();
        
        for (ResourceRole role : getResourceFactory().getAllResourceRoles()) {
            // A null special type marks a user-defined role. This endpoint does no filtering or
            // paging and returns every matching role at once.
            if (role.getSpecialType() == null) {
                result.put(toJSON(role, JSONOutputType.ALL));
            }
        }
        
        return result;
    }
    
    
    @GET
    @Path("/{roleId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getResourceRole(@PathParam("roleId") ResourceRoleParam resourceRoleParam)
            throws Exception {
        ResourceRole resourceRole = resourceRoleParam.getValue();
        return toJSON(resourceRole, JSONOutputType.ALL);
    }
    
    
    @GET
    @Path("/{roleId}/resources")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceRoleResources(@PathParam("roleId") ResourceRoleParam resourceRoleParam)
        throws Exception {
        ResourceRole resourceRole = resourceRoleParam.getValue();
        List<Resource> resources = getResourceFactory().getResourcesWithRole(resourceRole);
        
        // Resources come back with BASIC and SECURITY output, without linked or extended data.
        return ResourceResource.getInstance().toJSON(resources, JSONOutputType.BASIC, JSONOutputType.SECURITY);
    }
    
    
    @GET
    @Path("/{roleId}/propertiesForTableEditor")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getPropertiesForTableEditor(@PathParam("roleId") ResourceRoleParam resourceRoleParam)
            throws Exception {
        ResourceRole role = resourceRoleParam.getValue();
        List<PropDef> propDefList = role.getPropSheetDef().getPropDefList();
        JSONArray result = new JSONArray();
        
        for (PropDef propDef : propDefList) {
            JSONObject entry= new JSONObject();
            // An empty output-type array requests no extra output types for each property
            // definition.
            entry.put("propDef", PropDefResource.getInstance().toJSON(propDef, new JSONOutputType[0]));
            result.put(entry);
        }
        
        return result;
    }
    
    
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveResourceRole(String input) 
                throws Exception {
        // The permission check runs before the input is parsed, so a caller without the action
        // fails before any role is created or changed.
        SecuritySchemaHelper.getInstance().assertAction("Manage Resource Roles");
        
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        // A missing existingId selects creation; a present one selects renaming an existing role.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        ResourceRole resourceRole = null;
        
        if (existingId == null) {
            resourceRole = getResourceFactory().createResourceRole(name);
        }
        else {
            // Special-type roles are rejected before setName runs, so they keep their name.
            resourceRole = getResourceFactory().getResourceRoleForId(existingId);
            if (resourceRole.getSpecialType() != null) {
                throw new TranslatableException("Only user-defined resource roles can be modified.");
            }
            resourceRole.setName(name);
        }
        // The description is applied on both paths. For example, input
        // {"name":"Web","description":"front end"} with no existingId creates role Web and then
        // sets its description to "front end".
        resourceRole.setDescription(description);
        return toJSON(resourceRole, JSONOutputType.BASIC);
    }

    
    /**
     * Looked up on every call rather than stored in a field, so each use goes to the current
     * factory from FactoryLookup.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
}
