/*
 * Exposes the command-line operations on deployment resources as JAX-RS endpoints under /resource.
 * The operations cover lookup, deletion, listing, creation, update, moving, copying, property
 * editing, team mapping and tagging. Nearly every handler first resolves its target through
 * ResourceResource.getResourceForParams from the same four query parameters: resource, template,
 * blueprintId and application. It then hands the work to a factory from FactoryLookup, to the
 * resource's PropSheet, to SecuritySchemaHelper or back to ResourceResource. createResource turns
 * the names in the request body into IDs before calling saveResource, and updateResource reuses
 * createResource after adding the existing resource's ID. The class keeps no shared mutable state
 * apart from the injected UriInfo, so handlers can run in any order.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.web.cli.CLIUtilities;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.agent.AgentPoolParam;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.param.resource.ResourceRoleParam;
import com.torrotix.ds.web.param.resource.ResourceTemplateParam;
import com.torrotix.ds.web.param.tag.TagParam;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.util.Validation;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.rest.team.TeamParam;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/resource")
@Summary("Resource for working with resources.")
public class ResourceCLIResource {
    
    // Request body templates, referenced by name from the @Template annotations below.
    public static final JSONObject RESOURCE_JSON_TEMPLATE;
    /**
     * Documents the body that setResourceProperty reads; its keys are the same ones that method
     * pulls out of the submitted JSON.
     */
    public static final JSONObject SET_RESOURCE_PROP_JSON_TEMPLATE;
    static {
        // JSONObject.put declares the checked JSONException, and a static initializer cannot throw
        // a checked exception, so the fields are built inside try/catch.
        try {
            // The values are help text shown to CLI users, not defaults; createResource reads its
            // fields with optString and ignores anything here.
            RESOURCE_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Name for the new resource; leave blank to inherit the name from an agent, pool, or role")
                    .put("description", "Description")
                    .put("parent", "ID or path to parent resource; leave blank to create a root resource (Optional)")
                    .put("agent", "Name or ID of an agent to use for automation (Optional)")
                    .put("agentPool", "Name or ID of an agent pool to use for automation (Optional)")
                    .put("componentTag", "Name or ID of a component tag to associate with the resource; any components with that tag can be deployed to this resource (Optional)")
                    .put("role", "Name or ID of a resource role to associate with the agent; if this " +
                            "resource is for a component, specify the component name (Optional)")
                    .put("roleProperties", new JSONObject().put("Property name", "Property value (Optional)"))
                    .put("impersonationUser", "User name for default impersonation (Optional)")
                    .put("impersonationGroup", "Group for default impersonation (Optional)")
                    .put("impersonationPassword", "Password for default impersonation (Optional)")
                    .put("impersonationUseSudo", "Specify true to use the sudo command for impersonation (Optional)")
                    .put("impersonationForce", "Specify true to prevent children or steps from specifying their own impersonation settings (Optional)")
                    ;
            SET_RESOURCE_PROP_JSON_TEMPLATE = new JSONObject()
                    .put("resource", "ID of resource or Path to the resource, such as /ResourceGroup/Agents/Agent1")
                    .put("template", "Name or ID of the resource template (optional)")
                    .put("blueprint", "Name or ID of the blueprint (optional)")
                    .put("application", "Name or ID of the application (Required to look up blueprint by name)")
                    .put("name", "Name of the property")
                    .put("value", "New value for the property (optional)")
                    .put("isSecure", "Whether the property is secure; the default is the current state of the property, or " +
                    		"false if the property is not yet specified (optional)");
        }
        catch (JSONException e) {
            // Rethrowing unchecked makes the class fail to initialize
            // (ExceptionInInitializerError) rather than leave the final template fields
            // unassigned.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Filled by the JAX-RS runtime only for instances it creates itself.
     */
    @Context
    UriInfo uriInfo;
    
    /**
     * Returns a fresh instance on each call, not a singleton; an instance made this way is not
     * injected by the container, so its uriInfo stays null.
     */
    public static ResourceCLIResource getInstance() {
        return new ResourceCLIResource();
    }

    @GET
    @Path("/info")
    @Produces("application/json")
    @Summary("Get information about a resource")
    @Description("This command returns a JSON representation of a resource, including "
            + "its security settings.")
    public JSONObject getResource(
            @Required @Description("Path to the resource, such as /ResourceGroup/Agents/Agent1")
            @QueryParam("resource") ResourceParam resourceParam,
            @Description("Name or ID of the resource template (Optional)")
            @QueryParam("template") ResourceTemplateParam templateParam,
            @Description("Name or ID of the blueprint (Optional)")
            @QueryParam("blueprintId") ResourceTemplateParam blueprintParam,
            @Description("Name or ID of the application (Required to look up blueprint by name)")
            @QueryParam("application") ApplicationParam appParam) throws Exception {
        // The optional template, blueprint and application narrow the path lookup; the same
        // four-argument resolution is repeated by almost every handler below.
        Resource resource = ResourceResource.getInstance().getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);
        // ALL gives the full representation, including security settings, while the list endpoints
        // use BASIC.
        return ResourceResource.getInstance().toJSON(resource, JSONOutputType.ALL);
    }
    
    @DELETE
    @Path("/deleteResource")
    @Produces("application/json")
    @Summary("Delete a resource")
    public void deleteResource(
            @Required @Description("Path to the resource, such as /ResourceGroup/Agents/Agent1")
            @QueryParam("resource") ResourceParam resourceParam,
            @Description("Name or ID of the resource template (Optional)")
            @QueryParam("template") ResourceTemplateParam templateParam,
            @Description("Name or ID of the blueprint (Optional)")
            @QueryParam("blueprintId") ResourceTemplateParam blueprintParam,
            @Description("Name or ID of the application (Required to look up blueprint by name)")
            @QueryParam("application") ApplicationParam appParam) throws Exception {
        Resource resource = ResourceResource.getInstance().getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);
        // The method returns void, so on success JAX-RS replies with 204 No Content and no body.
        getResourceFactory().deleteResource(resource);
    }
    
    @PUT
    @Path("/setProperty")
    @Produces("application/json")
    @Summary("Set a property on a resource")
    @Template("SET_RESOURCE_PROP_JSON_TEMPLATE")
    public JSONObject setResourceProperty(String input) throws Exception {
        // Rejects a missing or empty body before JSONObject tries to parse it.
        CLIUtilities.assertNonEmptyInput(input);
        JSONObject inputJson = new JSONObject(input);
        // Only name and resource are mandatory; every other key may be absent and is handled as
        // optional below.
        CLIUtilities.checkRequiredJsonProperties(inputJson, "name", "resource");
        
        String resourceString = JSONUtilities.getStringFromJsonObject(inputJson, "resource");
        String templateString = JSONUtilities.getStringFromJsonObject(inputJson, "template");
        String blueprintString = JSONUtilities.getStringFromJsonObject(inputJson, "blueprint");
        String applicationString = JSONUtilities.getStringFromJsonObject(inputJson, "application");
        String propValue = JSONUtilities.getStringFromJsonObject(inputJson, "value");
        String propertyName = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        // Kept as a nullable Boolean so an omitted isSecure can be told apart from an explicit
        // false.
        Boolean isSecure = JSONUtilities.getBooleanFromJsonObject(inputJson, "isSecure");
        
        // The resource string is always wrapped, while the other three parameters stay null unless
        // a non-empty value was supplied.
        ResourceParam resourceParam = new ResourceParam(resourceString);
        ResourceTemplateParam templateParam = null;
        ResourceTemplateParam blueprintParam = null;
        ApplicationParam appParam = null;
                
        // StringUtils.isEmpty treats null and "" alike, so an omitted key and an empty string both
        // leave the parameter null for the lookup.
        if (!StringUtils.isEmpty(templateString)) {
            templateParam = new ResourceTemplateParam(templateString);
        }
        if (!StringUtils.isEmpty(blueprintString)) {
            blueprintParam = new ResourceTemplateParam(blueprintString);
        }
        if (!StringUtils.isEmpty(applicationString)) {
            appParam = new ApplicationParam(applicationString);
        }
        Resource resource = ResourceResource.getInstance().getResourceForParams(resourceParam,
                templateParam, blueprintParam, appParam);
        
        // A missing value is stored as the empty string rather than null; deleteResourceProperty
        // passes null to setPropValue, so this keeps setting a property distinct from that path.
        if (propValue == null) {
            propValue = "";
        }
        PropSheet propSheet = resource.getPropSheet();
        // The previous secure flag is read before the write, because setPropValue returns the
        // object that is used from then on and the old state must be captured first.
        boolean wasSecure = false;
        PropValue propValueObject = propSheet.getPropValueObject(propertyName);
        if (propValueObject != null) {
            wasSecure = propValueObject.isSecure();
        }

        // Creates the property if it does not exist yet, otherwise overwrites its value.
        propValueObject = propSheet.setPropValue(propertyName, propValue);
        // Example: with isSecure omitted, a property that was secure stays secure and a new
        // property becomes non-secure; an explicit true or false always wins over the previous
        // state.
        propValueObject.setSecure(isSecure != null ? isSecure : wasSecure);

        // Responds with the stored value in BASIC form rather than the whole resource.
        return PropValueResource.getInstance().toJSON(propValueObject, JSONOutputType.BASIC);
    }
    
    @GET
    @Path("/getProperties")
    @Produces("application/json")
    @Summary("List resource properties")
    public JSONArray getResourceProperties(
            @Required @Description("Path to the resource, such as /ResourceGroup/Agents/Agent1")
            @QueryParam("resource") ResourceParam resourceParam,
            @Description("Name or ID of the resource template (Optional)")
            @QueryParam("template") ResourceTemplateParam templateParam,
            @Description("Name or ID of the blueprint (Optional)")
            @QueryParam("blueprintId") ResourceTemplateParam blueprintParam,
            @Description("Name or ID of the application (Required to look up blueprint by name)")
            @QueryParam("application") ApplicationParam appParam) throws Exception {
        Resource resource = ResourceResource.getInstance().getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);
        PropSheet propSheet = resource.getPropSheet();
        // Lists every property value on the resource's own sheet; the conversion to JSON is left
        // to PropValueResource.
        List<PropValue> propValues = propSheet.getPropValueList();
        return PropValueResource.getInstance().toJSON(propValues);
    }
    
    @GET
    @Path("/getProperty")
    @Summary("Get a resource property")
    @Produces("text/plain")
    public String getResourceProperty(
            @Required @Description("Path to the resource, such as /ResourceGroup/Agents/Agent1")
            @QueryParam("resource") ResourceParam resourceParam,
            @Description("Name or ID of the resource template (Optional)")
            @QueryParam("template") ResourceTemplateParam templateParam,
            @Description("Name or ID of the blueprint (Optional)")
            @QueryParam("blueprintId") ResourceTemplateParam blueprintParam,
            @Description("Name or ID of the application (Required to look up blueprint by name)")
            @QueryParam("application") ApplicationParam appParam, 
            @Required @Description("Name of the property") @QueryParam("name") String propertyName)
            throws Exception {
        Resource resource = ResourceResource.getInstance().getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);
        // Uses the object lookup so that a missing property can be reported separately from an
        // empty value.
        PropValue propValue = resource.getPropSheet().getPropValueObject(propertyName);
        if (propValue == null) {
            // An unknown property name produces 404 with a plain message naming the property,
            // rather than an empty body.
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                    .entity("Property, '" + propertyName + "', not found").build());
        }
        // Returned as the text/plain body, so scripts can consume the value directly without
        // parsing JSON.
        return propValue.getSafeValue();
    }
    
    @DELETE
    @Path("/deleteProperty")
    @Summary("Delete a resource property")
    public void deleteResourceProperty(
            @Required @Description("Path to the resource, such as /ResourceGroup/Agents/Agent1")
            @QueryParam("resource") ResourceParam resourceParam,
            @Description("Name or ID of the resource template (Optional)")
            @QueryParam("template") ResourceTemplateParam templateParam,
            @Description("Name or ID of the blueprint (Optional)")
            @QueryParam("blueprintId") ResourceTemplateParam blueprintParam,
            @Description("Name or ID of the application (Required to look up blueprint by name)")
            @QueryParam("application") ApplicationParam appParam,
            @Required @Description("Name of the property")
            @QueryParam("name") String propertyName) throws Exception {
        Resource resource = ResourceResource.getInstance().getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);
        // A property that is not present gives 400 Bad Request here, whereas getResourceProperty
        // answers 404 for the same case.
        if (resource.getPropSheet().getPropValue(propertyName) == null) {
            Validation.throwBadRequest("The resource has no custom property named " + propertyName + ".");
        }
        
        // Passing null as the value is how this endpoint removes the property; setResourceProperty
        // never sends null because it turns a missing value into "".
        resource.getPropSheet().setPropValue(propertyName, null);
    }

    @GET
    @Produces("application/json")
    @Summary("List resources")
    @Description("This command returns a JSONArray representation of all "
            + "top-level resources, or all children of a specified parent resource.")
    public JSONArray getResources(
            @Description("Specify the path to a parent resource to show children "
                    + " of that resource, such as /AllAgents/MyAgentGroup. Leave this "
                    + "field blank to show all top-level resources. (Optional)")
            @QueryParam("parent") ResourceParam resourceParam,
            @Description("Name or ID of the resource template (Optional)")
            @QueryParam("template") ResourceTemplateParam templateParam,
            @Description("Name or ID of the blueprint (Optional)")
            @QueryParam("blueprintId") ResourceTemplateParam blueprintParam,
            @Description("Name or ID of the application (Required to look up blueprint by name)")
            @QueryParam("application") ApplicationParam appParam) throws Exception {
        Resource parent = null;
        // The template, blueprint and application parameters only take part when a parent is
        // given; without a parent they are not used at all.
        if (resourceParam != null) {
            parent = ResourceResource.getInstance().getResourceForParams(
                    resourceParam, templateParam, blueprintParam, appParam);
        }
        List<Resource> allResources;
        // No parent means the factory's top-level resources are listed; otherwise only the direct
        // children of that parent are listed.
        if (parent == null) {
            allResources = getResourceFactory().getTopLevelResources();
        }
        else {
            allResources = parent.getChildren();
        }
        // BASIC output keeps the list entries short compared with the ALL form used by /info.
        return ResourceResource.getInstance().toJSON(allResources, JSONOutputType.BASIC);
    }

    @GET
    @Path("/withVersion")
    @Produces("application/json")
    @Summary("List resources that have a specified component version")
    @Description("This command returns a JSONArray representation of all "
            + "resources that have the specified component version installed.")
    public JSONArray getResourcesWithComponentVersion(
            @Required @Description("Name or ID of the component")
            @QueryParam("component") ComponentParam compParam,
            @Required @Description("Version name")
            @QueryParam("version") String versionName) throws Exception {
        // Both parameters are marked required; the version is then looked up by name within the
        // resolved component.
        Component comp = compParam.getValue();
        Version version = comp.getVersion(versionName);
        // The factory does the search over installed component versions; this handler only
        // converts the result to JSON.
        List<Resource> resources = getResourceFactory().getAllResourcesWithComponentVersion(version);
        return ResourceResource.getInstance().toJSON(resources, JSONOutputType.BASIC);
    }

    @PUT
    @Path("/create")
    @Produces("application/json")
    @Summary("Create a resource")
    @Template("RESOURCE_JSON_TEMPLATE")
    public JSONObject createResource(String input) throws Exception {
        // Unlike setResourceProperty, the body is parsed without an emptiness check first, so an
        // empty body fails inside the JSON parser.
        JSONObject submittedJson = new JSONObject(input);

        // optString returns "" for absent keys, so each of these variables is non-null and is
        // tested with isEmpty below.
        String name = submittedJson.optString("name");
        String parentResourceParam = submittedJson.optString("parent");
        String agentParam = submittedJson.optString("agent");
        String agentPoolParam = submittedJson.optString("agentPool");
        String componentParam = submittedJson.optString("component");
        String resourceRoleParam = submittedJson.optString("role");
        String componentTagParam = submittedJson.optString("componentTag");
        
        Resource parent = null;
        // Each name or path supplied is resolved to an entity and written back as the matching
        // ...Id key, which is the form saveResource reads.
        if (!StringUtils.isEmpty(parentResourceParam)) {
            parent = new ResourceParam(parentResourceParam).getValue();
            submittedJson.put("parentId", parent.getId());
        }
        if (!StringUtils.isEmpty(agentParam)) {
            Agent agent = new AgentParam(agentParam).getValue();
            submittedJson.put("agentId", agent.getId());
            // The name is inherited only when none was given; the local variable is never updated,
            // so later blocks overwrite earlier ones. Example: agent A1 with role Web and no name
            // ends up named Web, because the role block runs last.
            if (StringUtils.isEmpty(name)) {
                submittedJson.put("name", agent.getName());
            }
        }
        if (!StringUtils.isEmpty(agentPoolParam)) {
            AgentPool agentPool = new AgentPoolParam(agentPoolParam).getValue();
            submittedJson.put("agentPoolId", agentPool.getId());
            if (StringUtils.isEmpty(name)) {
                submittedJson.put("name", agentPool.getName());
            }
        }
        // An explicit role takes precedence over a component; a component is consulted only when
        // role is blank, and then the component's own resource role is used.
        if (!StringUtils.isEmpty(resourceRoleParam)) {
            ResourceRole resourceRole = new ResourceRoleParam(resourceRoleParam).getValue();
            submittedJson.put("roleId", resourceRole.getId());
            if (StringUtils.isEmpty(name)) {
                submittedJson.put("name", resourceRole.getName());
            }
        }
        else if (!StringUtils.isEmpty(componentParam)) {
            Component component = new ComponentParam(componentParam).getValue();
            ResourceRole resourceRole = component.getResourceRole();
            submittedJson.put("roleId", resourceRole.getId());
            if (StringUtils.isEmpty(name)) {
                submittedJson.put("name", resourceRole.getName());
            }
        }
        if (!StringUtils.isEmpty(componentTagParam)) {
            // Tag names are looked up in the Component tag space, not the Resource one used by the
            // /tag endpoints.
            Tag componentTag = new TagParam(componentTagParam, Component.class).getValue();
            submittedJson.put("componentTagId", componentTag.getId());
        }
        
        // Forced on every create and update, so a caller cannot turn off team inheritance through
        // this endpoint.
        submittedJson.put("inheritTeam", true);
        
        // The re-serialized body still holds the original name keys alongside the added ID keys.
        return ResourceResource.getInstance().saveResource(submittedJson.toString());
    }

    @PUT
    @Path("/update")
    @Produces("application/json")
    @Summary("Update a resource")
    @Description("To update a resource with this command, you must specify all of the "
            + "existing data for the resource.")
    @Template("RESOURCE_JSON_TEMPLATE")
    public JSONObject updateResource(
            @Required @Description("Path to the resource, such as /ResourceGroup/Agents/Agent1")
            @QueryParam("resource") ResourceParam resourceParam,
            @Description("Name or ID of the resource template (Optional)")
            @QueryParam("template") ResourceTemplateParam templateParam,
            @Description("Name or ID of the blueprint (Optional)")
            @QueryParam("blueprintId") ResourceTemplateParam blueprintParam,
            @Description("Name or ID of the application (Required to look up blueprint by name)")
            @QueryParam("application") ApplicationParam appParam,
            String input) throws Exception {
        // The body follows RESOURCE_JSON_TEMPLATE, while the resource to update comes from the
        // query parameters.
        JSONObject submittedJson = new JSONObject(input);
        
        Resource resource = ResourceResource.getInstance().getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);
        // existingId marks this as an update of the resolved resource; everything else goes
        // through createResource, so the same name-to-ID translation and the forced inheritTeam
        // apply.
        submittedJson.put("existingId", resource.getId());

        return createResource(submittedJson.toString());
    }
    
    @PUT
    @Path("/move")
    @Produces("application/json")
    @Summary("Update a resource's parent")
    @Description("To update a resource's parent with this command, you must specify, at a minimum, " +
    		"the resource path or id, and optionally provide info for the resource template, " +
    		"blueprint, and application.")
    @Template("RESOURCE_JSON_TEMPLATE")
    public Response moveResource(
            @Required @Description("Path to the resource, such as /ResourceGroup/Agents/Agent1")
            @QueryParam("resource") ResourceParam resourceParam,
            @Required @Description("The path or id of the new parent")
            @QueryParam("parent") ResourceParam parentParam,
            @Description("Name or ID of the resource template (Optional)")
            @QueryParam("template") ResourceTemplateParam templateParam,
            @Description("Name or ID of the blueprint (Optional)")
            @QueryParam("blueprintId") ResourceTemplateParam blueprintParam,
            @Description("Name or ID of the application (Required to look up blueprint by name)")
            @QueryParam("application") ApplicationParam appParam) throws Exception {
        // The source is resolved with template, blueprint and application here, while the new
        // parent is passed on unresolved as given.
        Resource resource = ResourceResource.getInstance().getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);
        // Wrapping the already resolved Resource in a ResourceParam hands ResourceResource an
        // exact entity, so it does not repeat the path lookup.
        return ResourceResource.getInstance().moveResource(new ResourceParam(resource),
                parentParam);
    }
    
    @PUT
    @Path("/copy")
    @Produces("application/json")
    @Summary("Copy a resource into a new parent")
    @Description("To update a resource's parent with this command, you must specify, at a minimum, " +
            "the resource path or id, and optionally provide info for the resource template, " +
            "blueprint, and application.")
    @Template("RESOURCE_JSON_TEMPLATE")
    public void copyResource(
            @Required @Description("Path to the resource, such as /ResourceGroup/Agents/Agent1")
            @QueryParam("resource") ResourceParam resourceParam,
            @Required @Description("The path or id of the new parent")
            @QueryParam("parent") ResourceParam parentParam,
            @Description("Name or ID of the resource template (Optional)")
            @QueryParam("template") ResourceTemplateParam templateParam,
            @Description("Name or ID of the blueprint (Optional)")
            @QueryParam("blueprintId") ResourceTemplateParam blueprintParam,
            @Description("Name or ID of the application (Required to look up blueprint by name)")
            @QueryParam("application") ApplicationParam appParam) throws Exception {
        Resource resource = ResourceResource.getInstance().getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);
        // copyResources takes a list, so the single resource is wrapped; the template parameter
        // serves both the source lookup and the copy call, and null is passed when it was omitted.
        FactoryLookup.getResourceFactory().copyResources(
                Collections.singletonList(resource), parentParam.getValue(), templateParam == null ? null : templateParam.getValue());
    }
    
    @PUT
    @Path("/teams")
    @Summary("Add a resource to a team")
    public void addResourceToTeam(
            @Required @Description("Path to the resource, such as /ResourceGroup/Agents/Agent1")
            @QueryParam("resource") ResourceParam resourceParam,
            @Description("Name or ID of the resource template (Optional)")
            @QueryParam("template") ResourceTemplateParam templateParam,
            @Description("Name or ID of the blueprint (Optional)")
            @QueryParam("blueprintId") ResourceTemplateParam blueprintParam,
            @Description("Name or ID of the application (Required to look up blueprint by name)")
            @QueryParam("application") ApplicationParam appParam,
            @Required @Description("Name or ID of the team")
            @QueryParam("team") TeamParam teamParam,
            @Description("Name of the type to use. Leave blank if you are using " +
                    "the type \"Standard Resource\".")
            @QueryParam("type") String typeName) {
        Resource resource = ResourceResource.getInstance().getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);
        // Inheritance is switched off before the explicit mapping is added, and applyInheritance
        // runs only after both steps, so it sees the new mapping.
        if (resource.isInheritTeam()) {
            resource.setInheritTeam(false);
        }
        // typeName may be null when the query parameter is left out; per the parameter description
        // that means the standard resource type.
        SecuritySchemaHelper.getInstance().addTeamMapping(resource, teamParam.getValue(), typeName);
        resource.applyInheritance();
    }
    
    @DELETE
    @Path("/teams")
    @Summary("Remove a resource from a team")
    public void removeResourceFromTeam(
            @Required @Description("Path to the resource, such as /ResourceGroup/Agents/Agent1")
            @QueryParam("resource") ResourceParam resourceParam,
            @Description("Name or ID of the resource template (Optional)")
            @QueryParam("template") ResourceTemplateParam templateParam,
            @Description("Name or ID of the blueprint (Optional)")
            @QueryParam("blueprintId") ResourceTemplateParam blueprintParam,
            @Description("Name or ID of the application (Required to look up blueprint by name)")
            @QueryParam("application") ApplicationParam appParam,
            @Required @Description("Name or ID of the team")
            @QueryParam("team") TeamParam teamParam,
            @Description("Name of the type to use. Leave blank if you are using " +
                    "the type \"Standard Resource\".")
            @QueryParam("type") String typeName) {
        Resource resource = ResourceResource.getInstance().getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);
        // Removal leaves the inheritTeam flag and inheritance unchanged, unlike addResourceToTeam.
        SecuritySchemaHelper.getInstance().removeTeamMapping(
                resource, teamParam.getValue(), typeName);
    }
    
    @PUT
    @Path("/tag")
    @Summary("Add a tag to a resource")
    public void addTagToResource(
            @Required @Description("Path to the resource, such as /ResourceGroup/Agents/Agent1")
            @QueryParam("resource") ResourceParam resourceParam,
            @Description("Name or ID of the resource template (Optional)")
            @QueryParam("template") ResourceTemplateParam templateParam,
            @Description("Name or ID of the blueprint (Optional)")
            @QueryParam("blueprintId") ResourceTemplateParam blueprintParam,
            @Description("Name or ID of the application (Required to look up blueprint by name)")
            @QueryParam("application") ApplicationParam appParam,
            @Required @Description("Name of the tag")
            @QueryParam("tag") String tagName,
            @Description("Hex representation of the color for the tag, such as FF0000. " +
            		"This parameter is used only if the tag is being created.")
            @QueryParam("color") String color,
            @Description("Description of the tag. This parameter is used only if the tag " +
            		"is being created.")
            @QueryParam("description") String description) {
        Resource resource = ResourceResource.getInstance().getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);
        // Tags are looked up in the Resource tag space; null means no such tag exists yet.
        Tag tag = getTagFactory().getTagForName(Resource.class, tagName);
        // The default description, like the color, takes effect only if the tag is created below.
        if (description == null) {
            description = "";
        }
        // Any color that is not exactly six hex digits, including a null color, falls back
        // to FFFFFF. The '#' is added only when the tag is created.
        if (color == null || !color.matches("^[a-fA-F0-9]{6}$")) {
            color = "FFFFFF";
        }
        // An existing tag keeps its own color and description; the supplied values are ignored in
        // that case.
        if (tag == null) {
            tag = getTagFactory().createTag(Resource.class, tagName, '#' + color, description);
        }
        // Runs for an existing tag and for a newly created one alike.
        resource.addTag(tag);
    }
    
    @DELETE
    @Path("/tag")
    @Summary("Remove a tag from a resource")
    public void removeTagFromResource(
            @Required @Description("Path to the resource, such as /ResourceGroup/Agents/Agent1")
            @QueryParam("resource") ResourceParam resourceParam,
            @Description("Name or ID of the resource template (Optional)")
            @QueryParam("template") ResourceTemplateParam templateParam,
            @Description("Name or ID of the blueprint (Optional)")
            @QueryParam("blueprintId") ResourceTemplateParam blueprintParam,
            @Description("Name or ID of the application (Required to look up blueprint by name)")
            @QueryParam("application") ApplicationParam appParam,
            @Required @Description("Name of the tag")
            @QueryParam("tag") String tagName) {
        Resource resource = ResourceResource.getInstance().getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);
        // Looks up the tag in the Resource tag space, the same one addTagToResource uses.
        Tag tag = getTagFactory().getTagForName(Resource.class, tagName);
        resource.removeTag(tag);
    }
    
    @GET
    @Path("/tag")
    @Summary("List the tags on a resource")
    @Produces("application/json")
    public JSONArray getTagsOnResource(
            @Required @Description("Path to the resource, such as /ResourceGroup/Agents/Agent1")
            @QueryParam("resource") ResourceParam resourceParam,
            @Description("Name or ID of the resource template (Optional)")
            @QueryParam("template") ResourceTemplateParam templateParam,
            @Description("Name or ID of the blueprint (Optional)")
            @QueryParam("blueprintId") ResourceTemplateParam blueprintParam,
            @Description("Name or ID of the application (Required to look up blueprint by name)")
            @QueryParam("application") ApplicationParam appParam) throws Exception {
        Resource resource = ResourceResource.getInstance().getResourceForParams(
                resourceParam, templateParam, blueprintParam, appParam);
        // A new TagResource is built per request and renders the resource's tags in BASIC form.
        return new TagResource().toJSON(resource.getTags(), JSONOutputType.BASIC);
    }
    
    /**
     * Looks up the factory on each call rather than caching it in a field.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
    
    /**
     * Used by delete, listing and the version search; copyResource calls FactoryLookup directly,
     * which reaches the same factory.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
}
