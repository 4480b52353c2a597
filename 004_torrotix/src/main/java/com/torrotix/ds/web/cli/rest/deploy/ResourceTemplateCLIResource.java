/*
 * Provides CLI REST endpoints for resource templates. They can read a template, list its resources
 * one level deep or recursively, list agent prototypes beneath it, and create or update templates
 * from JSON. Reads resolve the template through ResourceTemplateParam and delegate JSON building
 * to ResourceTemplateResource or ResourceResource. Both writes go to
 * ResourceTemplateResource.saveResourceTemplate and differ only in whether "existingId" must be
 * absent or present. Two static example documents, referenced by @Template, show callers the
 * expected create and update bodies.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.param.resource.ResourceTemplateParam;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/resourceTemplate")
@Summary("Resource for working with resource templates.")
public class ResourceTemplateCLIResource {
    /**
     * Example create body. It has no "existingId" key because createResourceTemplate rejects one.
     */
    public final static JSONObject CREATE_RESOURCE_TEMPLATE_JSON_TEMPLATE;
    static {
        try {
            CREATE_RESOURCE_TEMPLATE_JSON_TEMPLATE = new JSONObject()
            .put("name", "Name for the resource template")
            .put("description", "Description")
            .put("parentId", "ID of parent resource template; leave blank when none or creating cloud-based template (Optional)")
            .put("teamMappings", "Array of UCD team ids; if not specified, no teams will be mapped to Template; format: [ {teamId: '<ID-of-team-1>'}, {teamId: '<ID-of-team-2>'}, ... ]; (Optional)")
            .put("rootTeamMappings", "Array of UCD team ids; if not specified, no teams will be mapped to Root Resource; format: [ {teamId: '<ID-of-team-1>'}, {teamId: '<ID-of-team-2>'}, ... ]; (Optional)")
            .put("connection", "ID of cloud connection; leave blank when not cloud-based template (Optional)")
            .put("cloudResourceId", "ID of cloud resource; leave blank when not cloud-based template (Optional)")
            .put("isVsys", "Specify 'true' when cloud resource is Virtual System Pattern (non-classic) in IPAS 2.0 or ICO 2.0 cloud product, otherwise specify 'false' when cloud resource is using Weaver (for IWD, SCO, ICO, and IPAS versions before 2.0 and 'classic' virtual system pattern in IPAS 2.0 or ICO 2.0); leave blank when not cloud-based template (Optional)");
        }
        catch (JSONException e) {
            // A static initializer cannot throw the checked JSONException, so it is wrapped and
            // fails class initialization instead.
            throw new RuntimeException(e);
        }
    }

    /**
     * Example update body. It starts with "existingId", which updateResourceTemplate requires.
     */
    public final static JSONObject UPDATE_RESOURCE_TEMPLATE_JSON_TEMPLATE;
    static {
        try {
            UPDATE_RESOURCE_TEMPLATE_JSON_TEMPLATE = new JSONObject()
            .put("existingId", "ID of resource template; leave blank when creating new template")
            .put("name", "Name for the resource template")
            .put("description", "Description")
            .put("teamMappings", "Array of UCD team ids; if not specified, no teams will be mapped to Template; format: [ {teamId: '<ID-of-team-1>'}, {teamId: '<ID-of-team-2>'}, ... ]; (Optional)")
            .put("rootTeamMappings", "Array of UCD team ids; if not specified, no teams will be mapped to Root Resource; format: [ {teamId: '<ID-of-team-1>'}, {teamId: '<ID-of-team-2>'}, ... ]; (Optional)");
        }
        catch (JSONException e) {
            // Wrapped for the same reason as in the create template's initializer.
            throw new RuntimeException(e);
        }
    }

    /**
     * The JAX-RS runtime injects this field on instances it manages. An instance built through
     * getInstance receives no injection.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Builds a new instance on each call rather than returning a shared one.
     */
    public static ResourceTemplateCLIResource getInstance() {
        return new ResourceTemplateCLIResource();
    }

    /**
     * Get information about a resource template.
     * @param templateParam The resource template to retrieve.
     * @return The resource template.
     * @throws java.lang.Exception
     */
    @GET
    @Produces({"application/json"})
    @Summary("Get a resource template")
    public JSONObject getResourceTemplate(
            @Required
            @Description("Name or ID of resource template")
            @QueryParam("template") ResourceTemplateParam templateParam) throws Exception {
        // Delegates to a freshly constructed ResourceTemplateResource, passing the resolved
        // parameter through.
        return new ResourceTemplateResource().getResourceTemplate(templateParam);
    }

    /**
     * Get all of the children or descendants of a resource template.
     * @param templateParam The resource template.
     * @param applicationParam The parent application (optional).
     * @param recursive true to get all descendants of a template. false will return immediate children only.
     * @return Children or descendants of the resource template.
     * @throws java.lang.Exception
     */
    @GET
    @Path("/getChildren")
    @Produces({"application/json"})
    @Summary("Get all children or descendants of a resource template")
    @Description("Results include the base resource and resources inherited from ancestors of this template.")
    public JSONArray getResourceTemplateChildren(
            @Required
            @Description("Name or ID of the resource template. If this is a blueprint "
                    + "identified by name rather than ID, a parent application must also be specified using the -application flag.")
            @QueryParam("template") ResourceTemplateParam templateParam,
            @Description("Name or ID of the parent application. Required if the template "
                    + "represents an application blueprint identified by name.")
            @QueryParam("application") ApplicationParam applicationParam,
            @Description("Get all descendants of the template (not just immediate children). Default is false.")
            @QueryParam("recursive") boolean recursive) throws Exception {
        JSONArray result = null;

        // The application must be set before getValue is called below. A blueprint named rather
        // than identified by ID needs its application to be resolved.
        if (applicationParam != null) {
            templateParam.setApplication(applicationParam.getValue());
        }

        final ResourceTemplate template = templateParam.getValue();
        // The base resource is the template's own root. The recursive branch removes it from the
        // result, and the other branch starts its tree from it.
        final Resource baseResource = template.getResource();

        if (recursive) {
            // Recursive mode fetches every resource for the template, then removes the base
            // resource so that only descendants are turned into a tree. If the base is not in the
            // list, remove leaves the list unchanged.
            final List<Resource> resources = getResourceFactory().getAllResourcesForResourceTemplate(template);
            resources.remove(template.getResource());
            result = new ResourceResource().formResourceTree(resources, false);
        }
        else {
            // Non-recursive mode asks for the tree under the base resource, passing null for the
            // two trailing arguments.
            result = new ResourceTemplateResource().getResourceTemplateResourceTreeForResource(templateParam, new ResourceParam(baseResource), null, null);
        }
        return result;
    }

    @GET
    @Path("/getAgentPrototypes")
    @Produces({"application/json"})
    @Summary("Get all agent prototypes with this resource template as their ancestor")
    public JSONArray getAgentPrototypes(
            @Required
            @Description("Name or ID of resource template")
            @QueryParam("template") ResourceTemplateParam templateParam) {
        final ResourceTemplate template = templateParam.getValue();
        // Fetches agent prototypes located below the template.
        final List<Resource> results = getResourceFactory().getLowerLevelAgentPrototypesInTemplate(template);

        // The Resource objects are converted to JSON by the shared resource tree builder.
        final JSONArray resultsJson;
        try {
            // formResourceTree throws a checked Exception, and this method declares none, so the
            // exception is wrapped as a RuntimeException.
            resultsJson = new ResourceResource().formResourceTree(results, false);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return resultsJson;
    }

    /**
     * Create a template with a JSON.
     * @param input JSON for the resource template.
     * @return The resource template.
     * @throws java.lang.Exception
     */
    @PUT
    @Path("/create")
    @Produces({"application/json"})
    @Summary("Create a resource template from a JSON file")
    @Description("This method supports importing a resource template from a cloud system.")
    @Template("CREATE_RESOURCE_TEMPLATE_JSON_TEMPLATE")
    public JSONObject createResourceTemplate(String input) throws Exception {

        // get data from the input JSON
        JSONObject submittedJson = new JSONObject(input);
        // Any existingId, if present and readable as a UUID, causes rejection. This stops the
        // create path from targeting an existing template. Example:
        // {"name":"t","existingId":"<uuid>"} throws "existingId is not permitted."
        final UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");

        if (existingId != null) {
            throw new TranslatableException("existingId is not permitted.", new Object[] {});
        }
        // The whole submitted object is forwarded as re-serialized text. This is the same save
        // call the update path uses.
        return ResourceTemplateResource.getInstance().saveResourceTemplate(submittedJson.toString());
    }

    /**
     * Update a template with a JSON.
     * @param input JSON for the resource template.
     * @return The resource template.
     * @throws java.lang.Exception
     */
    @PUT
    @Path("/update")
    @Produces({"application/json"})
    @Summary("Update a resource template from a JSON file")
    @Description("To update a resource template with this command, you must specify all of the existing data for the resource template as defined in the JSON data template, except 'teamMappings' which is optional.")
    @Template("UPDATE_RESOURCE_TEMPLATE_JSON_TEMPLATE")
    public JSONObject updateResourceTemplate(String input) throws Exception {

        // get data from the input JSON
        JSONObject submittedJson = new JSONObject(input);
        // Update is the counterpart of create: it fails unless an existingId is supplied.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");

        if (existingId == null) {
            throw new TranslatableException("existingId is required.", new Object[] {});
        }

        // Forwards the full body, so the caller must include every existing field described in the
        // update template.
        return ResourceTemplateResource.getInstance().saveResourceTemplate(submittedJson.toString());
    }

    /**
     * Looks up the resource factory through FactoryLookup on each use rather than caching it.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
}
