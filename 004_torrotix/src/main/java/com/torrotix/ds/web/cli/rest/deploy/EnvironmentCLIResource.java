/*
 * Exposes a JAX-RS resource at /environment for reading, creating, provisioning, deleting and
 * configuring deployment environments, along with their properties, base resources, team mappings
 * and inventory. Most query-parameter endpoints take an environment as a name or ID plus an
 * optional application, and pass both to resolveEnvironment. That helper tries an ID lookup first
 * and falls back to a case-insensitive name search within the application. JSON-body endpoints
 * parse the request and check required keys, then either edit property sheets directly or reshape
 * the input and hand it to EnvironmentResource.saveEnvironment. The z/OS overlap report and the
 * inventory-deletion endpoints combine version metadata from VersionArtifactService with the
 * environment's desired and resource inventory, using the InventoryService updaters. The static
 * JSON templates describe the request bodies of the PUT endpoints that name them in @Template.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.DesiredInventoryUpdater;
import com.torrotix.air.inventory.InventoryService;
import com.torrotix.air.inventory.ResourceInventoryUpdater;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.util.zos.ZOSComponentVersionsUtils;
import com.torrotix.ds.web.cli.CLIUtilities;
import com.torrotix.ds.web.cli.JSONResolver;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentTemplateParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.rest.config.SnapshotResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.rest.team.TeamParam;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Endpoints fetch their collaborators at call time through FactoryLookup, InventoryService,
 * ServiceRegistry or the shared singleton resources; the only instance state is the injected
 * uriInfo.
 */
@Path("/environment")
@Summary("Resources for creating, editing, and provisioning environments.")
public class EnvironmentCLIResource {

	private static final String PATH_START = "/environment";
    //JSON TEMPLATES
    public static final JSONObject ENVIRONMENT_JSON_TEMPLATE;
    /**
     * Describes the body of provisionEnvironment; nodeProperties nests one object per
     * resource-node path, each mapping property names to values, and the whole body is later
     * forwarded to saveEnvironment together with the resolved IDs.
     */
    public static final JSONObject PROVISION_JSON_TEMPLATE;
    /**
     * Describes the body of setComponentEnvironmentProperty; name, component and environment are
     * the keys that method checks as required.
     */
    public static final JSONObject SET_COMPONENT_ENVIRONMENT_PROP_JSON_TEMPLATE;
    /**
     * Describes the body of setEnvironmentProperty, where only name and environment are checked as
     * required.
     */
    public static final JSONObject SET_ENVIRONMENT_PROP_JSON_TEMPLATE;

    @Context
    UriInfo uriInfo;

    static {

        // Built once during class initialization; JSONObject.put declares JSONException, so the
        // block must catch it even though every key and value here is a literal string.
        try {
            // The values are human-readable help text, not defaults; the @Template annotations on
            // the PUT endpoints carry these exact field names as strings, so the names and
            // annotations have to stay in step.
            ENVIRONMENT_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Environment name")
                    .put("description", "Description (optional)")
                    .put("templateId", "ID of the template to use, either this field or templateName are required.")
                    .put("templateName", "Name of a template to use, either this field or templateId are required.")
                    .put("applicationId", "Application ID associated with the Environment template.");

            PROVISION_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Environment name")
                    .put("description", "Description (optional)")
                    .put("application", "Application name or ID (required if you are specifying the blueprint by name")
                    .put("blueprint", "Blueprint name or ID")
                    .put("baseResource", "Path to the resource node to create this environment in")
                    .put("nodeProperties", new JSONObject()
                            .put("Path to the resource node, such as /path/to/resource/node",
                                new JSONObject()
                                    .put("Name of node property","Value or node property")
                            )
                    )
                    .put("color", "HTML color code for the environment (optional)")
                    .put("requireApprovals", "Whether approvals will be required (optional)")
                    .put("noSelfApprovals","When this option is selected, users that submit deployment requests cannot approve their own requests (optional)")
                    .put("lockSnapshots","Whether snapshots will be locked when deployed to this environment (optional)")
                    .put("cleanupDaysToKeep","Number of days to keep versions deployed to this environment (optional)")
                    .put("cleanupCountToKeep","Number of most recently deployed versions to keep (optional)")
                    .put("historyCleanupDaysToKeep","Number of days to keep application process history for this environment (optional)")
                    .put("requireSnapshot","If enabled, all deployments must use a snapshot instead of loose versions (optional)");

            SET_COMPONENT_ENVIRONMENT_PROP_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Name of the property to set")
                    .put("value", "Value of the property to set (optional)")
                    .put("component", "Name or ID of the component")
                    .put("environment","Name or ID of the environment")
                    .put("application", "Name or ID of the application; this value is required if you specify the environment name instead of ID")
                    .put("isSecure", "Whether the property is secure; the default is the current state of the property, or false if the property is not yet specified (optional)");

            SET_ENVIRONMENT_PROP_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Name of the property to set")
                    .put("value", "Value of the property to set (optional)")
                    .put("environment","Name or ID of the environment")
                    .put("isSecure", "Whether the property is secure; the default is the current state of the property, or false if the property is not yet specified (optional)")
                    .put("application", "Name or ID of the application; this value is required if you specify the environment name instead of ID");
        }
        catch (JSONException e) {
            // Rethrown unchecked because a static initializer cannot throw a checked exception; a
            // failure here surfaces as ExceptionInInitializerError and leaves the class unusable.
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetched from FactoryLookup on every call rather than cached in a field, so each request uses
     * whatever factory the lookup returns at that moment.
     */
    private DeployConfigFactory getDeployConfigFactory() {
        return FactoryLookup.getDeployConfigFactory();
    }

    // ========================================================================
    // REST Endpoints
    // ========================================================================
    
    @GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about an environment")
    @Description("This command returns a JSON representation of an environment.")
    public JSONObject getEnvironment(@Required @Description("Name or ID of the environment") @QueryParam("environment") String environmentName,
                                     @Description("Name of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam) 
    	throws Exception
    {
        // Accepts either an ID or a name; a name also needs the application query parameter, or
        // resolveEnvironment answers 404.
        Environment environment = resolveEnvironment(environmentName, applicationParam);

        return EnvironmentResource.getInstance().toJSON(environment, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }
    
    @GET
    @Path("/getBaseResources")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get all base resources for an environment")
    @Description("This command returns a listing of all resources added as base resources to an environment.")
    public JSONArray getEnvironmentBaseResources(@Required @Description("Name or ID of the environment") @QueryParam("environment") String environmentName,
                                                 @Description("Name of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam)
                                                  throws Exception
    {
        // Same name-or-ID resolution as /info; the environment's base resources are serialized
        // with the ResourceResource serializer.
        Environment environment = resolveEnvironment(environmentName, applicationParam);
        return ResourceResource.getInstance().toJSON(environment.getBaseResources());
    }
    
    @PUT
    @Path("/addBaseResource")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Add a base resource to an environment")
    public void addEnvironmentBaseResource(@Required @Description("Name or ID of the environment") @QueryParam("environment") String environmentName,
                                           @Description("Name of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
                                           @Required @Description("Path or ID of the resource to add") @QueryParam("resource") ResourceParam resourceParam) 
                                           throws Exception
    {
        // The resource is resolved from a path or ID by ResourceParam, then added directly on the
        // environment; the void return gives the client an empty success response.
        Environment environment = resolveEnvironment(environmentName, applicationParam);
        Resource resource = resourceParam.getValue();
        environment.addBaseResource(resource);
    }
    
    @PUT
    @Path("/removeBaseResource")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Remove a base resource from an environment")
    public void removeEnvironmentBaseResource(@Required @Description("Name or ID of the environment") @QueryParam("environment") String environmentName,
                                              @Description("Name of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
                                              @Required @Description("Path or ID of the resource to remove") @QueryParam("resource") ResourceParam resourceParam)
                                               throws Exception
    {
        // Mirrors addEnvironmentBaseResource, resolving both sides the same way before
        // removeBaseResource is called.
        Environment environment = resolveEnvironment(environmentName, applicationParam);
        Resource resource = resourceParam.getValue();
        environment.removeBaseResource(resource);
    }
    
    @PUT
    @Path("/createEnvironment")
    @Summary("Create a new environment")
    @Produces(MediaType.TEXT_PLAIN)
    public Response createEnvironment(@Required @Description("Application to add the environment to") @QueryParam("application") ApplicationParam applicationParam,
                            @Required @Description("Name of the new environment") @QueryParam("name") String name,
                            @Description("Description of the new environment") @QueryParam("description") String description,
                            @Description("Color of the new environment, in hex format. For a REST call, URL encode the # symbol; for example, %23ff0000 for pure red. For a udclient command, put the color in hex format in quotes; for example '#ff0000'.") @QueryParam("color") String color,
                            @Description("Whether the environment requires approvals") @QueryParam("requireApprovals") boolean requireApprovals,
                            @Description("Whether the environment allows self approvals") @QueryParam("noSelfApprovals") boolean noSelfApprovals)
		    throws Exception
    {
        // The application must resolve; the new environment is created inside it, and names are
        // compared only against this application's environments.
        Application application = applicationParam.getValue();
        
        // Makes the call idempotent by name: a repeat call with an existing name returns that
        // environment's ID and leaves its description, color and approval flags untouched.
        Environment existingEnvironment = application.getEnvironment(name);
        Response result;
        
        if (existingEnvironment == null) {
            // A SecurityResource is created under the environment name first, because
            // createEnvironment takes it as an argument when building the environment.
            SecurityResource resource = getEnvironmentFactory().createResourceForSecured(Environment.class, name);
            Environment environment = getEnvironmentFactory().createEnvironment(name, application, resource);
            environment.setDescription(description);
            environment.setColor(color);
            // requireApprovals and noSelfApprovals are primitive booleans, so an omitted query
            // parameter arrives as false.
            environment.setRequireApprovals(requireApprovals);
            environment.setNoSelfApprovals(noSelfApprovals);
            // Both branches answer 200 with the ID as plain text, so the response does not reveal
            // whether the environment was new.
            result = Response.ok(environment.getId().toString()).build();
        }
        else {
            result = Response.ok(existingEnvironment.getId().toString()).build();
        }
        
        return result;
    }

    @PUT
    @Path("/createEnvironmentFromTemplate")
    @Summary("Create a new environment from template")
    @Description("This command creates and Environment from a template and attaches it to the specified application.")
    @Produces(MediaType.APPLICATION_JSON)
    @Template("ENVIRONMENT_JSON_TEMPLATE")
    public JSONObject createEnvironmentFromTemplate(String input)
            throws Exception {

        // Malformed input fails here with JSONException; unlike the property setters, no non-empty
        // check runs first.
        JSONObject submittedJson = new JSONObject(input);

        // name and applicationId are copied into the new body without being checked in this
        // method.
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");

        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");

        String applicationId = JSONUtilities.getStringFromJsonObject(submittedJson, "applicationId");

        String templateId = JSONUtilities.getStringFromJsonObject(submittedJson, "templateId");
        String templateName = JSONUtilities.getStringFromJsonObject(submittedJson, "templateName");

        // A fresh body is built instead of forwarding the input, so any keys other than name,
        // description, applicationId and the template reference are dropped.
        JSONObject environment = new JSONObject();
        environment.put("name", name);
        // description is added only when present, so saveEnvironment sees the key absent rather
        // than set to null.
        if (description != null) {
            environment.put("description", description);
        }
        environment.put("applicationId",applicationId);

        // A non-null UUID sends templateId and ignores templateName; when the conversion yields
        // null, templateName is used, and with neither the request fails with a
        // TranslatableException. For example, templateId "abc" plus templateName "Dev" sends only
        // templateName "Dev" if "abc" converts to null.
        UUID templateUuid = JSONUtilities.attemptUUIDConversion(templateId);

        if (templateUuid != null) {
            EnvironmentTemplateParam param = new EnvironmentTemplateParam(templateId);
            // The resolved template is discarded; the call runs only so the template ID is looked
            // up through EnvironmentTemplateParam before the environment is saved.
            param.getValue();
            environment.put("templateId",templateId);
        } else if (templateName != null) {
            environment.put("templateName",templateName);
        } else {
            throw new TranslatableException("templateName or templateId is required.", new Object[0]);
        }

        // Creation itself is delegated to a new EnvironmentResource, whose JSON response is
        // returned unchanged.
        return new EnvironmentResource().saveEnvironment(environment.toString());
    }

    @PUT
    @Path("/provisionEnvironment")
    @Summary("Provision a cloud environment")
    @Description("This command provisions an instance of an application blueprint and creates an application environment based on that blueprint.")
    @Produces(MediaType.APPLICATION_JSON)
    @Template("PROVISION_JSON_TEMPLATE")
    public JSONObject provisionEnvironment(String input)
            throws Exception {

        JSONObject submittedJson = new JSONObject(input);
        // JSONResolver resolves the application and the blueprint from keys in the submitted body.
        JSONResolver resolver = new JSONResolver(submittedJson);

        Application application = resolver.getApplication();

        ResourceTemplate blueprint = resolver.getResourceTemplate();

        // A missing blueprint is rejected before the base resource is resolved or anything is
        // saved.
        if(blueprint == null){
            throw new TranslatableException("Blueprint is required.", new Object[0]);
        }

        String resourceIdOrPath = JSONUtilities.getStringFromJsonObject(submittedJson, "baseResource");
        // baseResource is resolved as a path or ID through ResourceParam, the same way the
        // query-parameter endpoints resolve resources.
        Resource baseResource = new ResourceParam(resourceIdOrPath).getValue();

        // The resolved IDs are added to the original body rather than to a copy, so
        // nodeProperties, color, approval and cleanup settings reach saveEnvironment untouched,
        // alongside applicationId, blueprintId and baseResourceId.
        submittedJson.put("applicationId",application.getId());
        submittedJson.put("blueprintId",blueprint.getId());
        submittedJson.put("baseResourceId",baseResource.getId());

        return new EnvironmentResource().saveEnvironment(submittedJson.toString());

    }
    
    @GET
    @Path("/getProperties")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get environment property values")
    public JSONArray getEnvironmentProperties(@Required @Description("Name or ID of the environment") @QueryParam("environment") String environmentName,
                                              @Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam) 
                                               throws Exception
    {
        // Reads the environment's own property sheet, not the per-component environment properties
        // served by /componentProperties.
        Environment environment = resolveEnvironment(environmentName, applicationParam);
        
        PropSheet ps = environment.getPropSheet();
        
        List<PropValue> propValues = ps.getPropValueList();
        
        // Every value on the sheet is serialized into one JSON array.
        return PropValueResource.getInstance().toJSON(propValues);
    }
    
    @GET
    @Path("/getProperty")
    @Summary("Get the value of a custom property on an environment.")
    @Produces(MediaType.TEXT_PLAIN)
    public String getEnvironmentProperty(@Required @Description("Name of the property") @QueryParam("name") String propName,
                                         @Required @Description("Name or ID of the environment") @QueryParam("environment") String environmentName,
                                         @Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam) 
                                          throws Exception
    {
        Environment environment = resolveEnvironment(environmentName, applicationParam);
        
        PropSheet ps = environment.getPropSheet();
        
        // Lookup is by the exact property name on the environment's sheet; a missing property
        // gives 404 with a plain message instead of an empty string.
        PropValue pv = ps.getPropValueObject(propName);
        
        if (pv == null) {
            throw new WebApplicationException(Response
                .status(Response.Status.NOT_FOUND)
                .entity("Property, '" + propName + "', not found")
                .build());
        }
        
        return pv.getSafeValue();
    }
    
    @GET
    @Path("/componentProperties")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get component environment properties for an environment")
    @Description("These properties are defined on the component and their values are set on the environment.")
    public JSONArray getComponentEnvironmentProperties(@Required @Description("Name or ID of the environment") @QueryParam("environment") String environmentName,
                                                       @Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
                                                       @Required @Description("Name or ID of the component") @QueryParam("component") ComponentParam componentParam) 
                                                        throws Exception
    {
        // The component is resolved independently of the environment; getPropertiesForComponent
        // supplies the sheet of values this environment holds for that component, which
        // PropSheetResource turns into JSON.
        Environment environment = resolveEnvironment(environmentName, applicationParam);
        Component component = componentParam.getValue();
        
        PropSheet pS = environment.getPropertiesForComponent(component);
        
        return PropSheetResource.getInstance().getPropValues(pS);
    }
    
    @PUT
    @Path("/componentProperties")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Set a component environment property value")
    @Description("This command will set a component property value specifically for this environment.")
    @Template("SET_COMPONENT_ENVIRONMENT_PROP_JSON_TEMPLATE")
    public JSONObject setComponentEnvironmentProperty(String input)
            throws Exception {

        // An empty body is rejected before parsing; the required-key check then ensures name,
        // component and environment are present, while application stays optional.
        CLIUtilities.assertNonEmptyInput(input);

        JSONObject inputJson = new JSONObject(input);
        CLIUtilities.checkRequiredJsonProperties(inputJson, "name", "component", "environment");

        String applicationParam = JSONUtilities.getStringFromJsonObject(inputJson, "application");
        String componentParam = JSONUtilities.getStringFromJsonObject(inputJson, "component");
        String environmentParam = JSONUtilities.getStringFromJsonObject(inputJson, "environment");
        String propName = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        String propValue = JSONUtilities.getStringFromJsonObject(inputJson, "value");
        Boolean isSecure = JSONUtilities.getBooleanFromJsonObject(inputJson, "isSecure");

        //can specify by id or, if application is specified, by name
        Environment env = null;

        // Only the three reference keys are copied into a separate object, so the resolver never
        // sees the name, value or isSecure keys from the request.
        JSONObject obj = new JSONObject();
        obj.put("application", applicationParam);
        obj.put("component", componentParam);
        obj.put("environment", environmentParam);

        JSONResolver resolve = new JSONResolver(obj);

        // An environment given by name is resolved through the application key, matching the rule
        // stated in the template text.
        env = resolve.getEnvironment();

        // The Manage Properties permission is asserted before any property is read or written, so
        // a denied caller changes nothing.
        env.assertAction("Manage Properties");

        PropSheet ps = env.getPropertiesForComponent(resolve.getComponent());
        boolean wasSecure = false;
        // The existing value is read before setPropValue replaces it, because its secure flag is
        // the fallback when isSecure is omitted.
        PropValue pv = ps.getPropValueObject(propName);

        Component component = resolve.getComponent();
        PropSheetDef sheetDef = component.getEnvironmentPropSheetDef();
        // Only properties declared on the component's environment property sheet definition may be
        // set; an undeclared name returns 404 before the sheet is changed.
        PropDef propDef = sheetDef.getPropDef(propName);
        
        if (propDef == null) {
            throw new WebApplicationException(Response
                .status(Response.Status.NOT_FOUND)
                .entity("Property, '" + propName + "', not defined")
                .build());
        }

        if (pv != null) {
            wasSecure = pv.isSecure();
        }

        // if no value is specified, empty string is used
        if (propValue == null) {
            // An omitted value stores an empty string, so this endpoint can clear a property but
            // not remove it.
            propValue = "";
        }

        pv = ps.setPropValue(propName, propValue);
        // An explicit isSecure wins; otherwise the previous value's flag is kept, and a new
        // property with no isSecure ends up not secure. For example, a property stored as secure
        // and updated without isSecure stays secure, while the same update with isSecure false
        // makes it plain.
        pv.setSecure(isSecure != null ? isSecure : wasSecure);

        // Echoes the stored value in BASIC form.
        return PropValueResource.getInstance().toJSON(pv, JSONOutputType.BASIC);
    }
    
    @DELETE
    @Path("/deleteEnvironment")
    @Summary("Delete an environment")
    public void deleteEnvironment(@Required @Description("Name or ID of the environment") @QueryParam("environment") String environmentName,
                                  @Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
                                  @Description("Specify true to delete all resources in this environment, including all subresources (Optional)") @QueryParam("deleteAttachedResources") Boolean deleteAttachedResources,
                                  @Description("Specify true to delete any associated instances in the cloud provider; this parameter is valid only for environments that were created dynamically along with the environment (Optional)") @QueryParam("deleteCloudInstances") Boolean deleteCloudInstances)
    		  throws Exception {
    	
        // The environment is resolved here so that names work, then wrapped in an EnvironmentParam
        // for EnvironmentResource.deleteEnvironment. The flags go in the order cloud instances
        // first, then attached resources, and omitted flags are passed on as null.
        Environment env = resolveEnvironment(environmentName, applicationParam);
        new EnvironmentResource().deleteEnvironment(new EnvironmentParam(env), deleteCloudInstances, deleteAttachedResources);
    }
    
    @PUT
    @Path("/propValue")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Set a property on environment")
    @Template("SET_ENVIRONMENT_PROP_JSON_TEMPLATE")
    public JSONObject setEnvironmentProperty(String input)
            throws Exception {

        CLIUtilities.assertNonEmptyInput(input);

        JSONObject inputJson = new JSONObject(input);
        // Only name and environment are required, and no property definition is consulted, so any
        // property name can be created on the environment's own sheet.
        CLIUtilities.checkRequiredJsonProperties(inputJson, "name", "environment");

        String environmentName = JSONUtilities.getStringFromJsonObject(inputJson, "environment");
        String applicationInput = JSONUtilities.getStringFromJsonObject(inputJson, "application");
        String propName = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        String propValue = JSONUtilities.getStringFromJsonObject(inputJson, "value");
        Boolean isSecure = JSONUtilities.getBooleanFromJsonObject(inputJson, "isSecure");

        ApplicationParam applicationParam = null;

        // An application is wrapped only when the input is non-empty; otherwise resolveEnvironment
        // receives null and the environment must be given by ID.
        if(!StringUtils.isEmpty(applicationInput)){
           applicationParam = new ApplicationParam(applicationInput);
        }

        Environment environment = resolveEnvironment(environmentName, applicationParam);

        PropSheet ps = environment.getPropSheet();

        boolean wasSecure = false;
        // Read before the overwrite so the previous secure flag survives when isSecure is omitted,
        // with the same precedence as setComponentEnvironmentProperty.
        PropValue pv = ps.getPropValueObject(propName);
        if (pv != null) {
            wasSecure = pv.isSecure();
        }


        // if no value is specified, empty string is used
        if (propValue == null) {
            // A missing value becomes an empty string rather than an error.
            propValue = "";
        }

        pv = ps.setPropValue(propName, propValue);
        pv.setSecure(isSecure != null ? isSecure : wasSecure);

        return PropValueResource.getInstance().toJSON(pv, JSONOutputType.BASIC);
    }
    
    // ========================================================================
    // Helpers
    // ========================================================================
    
    /**
     * Attempts to resolve an environment first by uuid, and failing that,
     * by name using the supplied application parameter.
     *
     * @param environmentName the provided environment name or uuid
     * @param applicationParam the application parameter
     * @return the environment, if it can be resolved
     * @throws WebApplicationException if no environment can be found.
     */
    private Environment resolveEnvironment(String environmentName, ApplicationParam applicationParam) {
        Environment environment = null;
        try {
            // EnvironmentParam is tried first on the raw string; any WebApplicationException it
            // raises triggers the name-based fallback below.
            environment = new EnvironmentParam(environmentName).getValue();
        }
        catch (WebApplicationException wae) {
            // Without an application there is nothing to search by name, so the failure is
            // reported as 404 with a plain-text explanation.
            if (applicationParam == null) {
                throw new WebApplicationException(Response
                .status(Response.Status.NOT_FOUND)
                .entity("Environment UUID was malformed or an environment name was given with no corresponding application JSON property.")
                .type(MediaType.TEXT_PLAIN_TYPE)
                .build());
            }
            
            Application application = applicationParam.getValue();
            
            // Names match case-insensitively and the loop does not stop at the first hit, so if
            // two environments differ only in case, the last one in getEnvironmentList order is
            // returned. For example, "qa" matches an environment named "QA".
            for(Environment environmentCheck : application.getEnvironmentList()) {
                if (environmentCheck.getName().equalsIgnoreCase(environmentName)) {
                    environment = environmentCheck;
                }
            }
            
            // The 404 message names both the requested environment and the application that was
            // searched.
            if (environment == null) {
                throw new WebApplicationException(Response
                .status(Response.Status.NOT_FOUND)
                .entity("Could not find an environment with name " + environmentName + " for application " + application.getName() + ".")
                .type(MediaType.TEXT_PLAIN_TYPE)
                .build());
            }
        }
        return environment;
    }
    
    /**
     * Adds an environment to a team.
     * 
     * @param applicationParam
     *            The application param, needed when the environment is given by name.
     * @param environmentName
     *            The environment name or ID.
     * @param teamParam
     *            The team param.
     * @param typeName
     *            The type name.
     */
    @PUT
    @Path("/teams")
    @Summary("Add an environment to a team")
    public void addEnvironmentToTeam(@Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
                                     @Required @Description("Name or ID of the environment") @QueryParam("environment") String environmentName,
                                     @Required @Description("Name or ID of the team") @QueryParam("team") TeamParam teamParam,
                                     @Description("Name of the type to use. Leave blank if you are using the type \"Standard Application\".") @QueryParam("type") String typeName) {
        
        // The environment and team are resolved before the mapping call; typeName is passed
        // through as given, and is null when the parameter is omitted.
        Environment environment = resolveEnvironment(environmentName, applicationParam);
        SecuritySchemaHelper.getInstance().addTeamMapping(environment, teamParam.getValue(), typeName);
    }

    /**
     * Removes an environment from a team.
     * 
     * @param applicationParam
     *            The application param, needed when the environment is given by name.
     * @param environmentName
     *            The environment name or ID.
     * @param teamParam
     *            The team param.
     * @param typeName
     *            The type name.
     */
    @DELETE
    @Path("/teams")
    @Summary("Remove an environment from a team")
    public void removeEnvironmentFromTeam(@Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
                                     @Required @Description("Name or ID of the environment") @QueryParam("environment") String environmentName,
                                     @Required @Description("Name or ID of the team") @QueryParam("team") TeamParam teamParam,
                                     @Description("Name of the type to use. Leave blank if you are using the type \"Standard Application\".") @QueryParam("type") String typeName) {
        
        // Mirrors addEnvironmentToTeam, resolving the same way and calling removeTeamMapping
        // instead.
        Environment environment = resolveEnvironment(environmentName, applicationParam);
        SecuritySchemaHelper.getInstance().removeTeamMapping(environment, teamParam.getValue(), typeName);
    }

    @GET
    @Path("/{environmentId}/{componentId}/{resourceId}/overlappingArtifacts/{versionId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get all artifacts overlapped in the given version")
    @Description("Get all artifacts that are overlapped by later versions. A version is considered safe to rollback if it does not contain overlapping artifacts. It is risky to roll back a version if that version contains overlapping artifacts. This command applies only to z/OS component versions. ")
    public JSONArray getOverlappingArtifacts(@Required @Description("Name or ID of the environment") @PathParam("environmentId") EnvironmentParam environmentParam,
                                    @Required @Description("Name or ID of the component") @PathParam("componentId") ComponentParam componentParam,
                                    @Required @Description("Name or ID of the resource") @PathParam("resourceId") ResourceParam resourceParam,
                                    @Required @Description("Name or ID of the version to check risky status") @PathParam("versionId") VersionParam versionParam)
            throws Exception
    {
        // All four path segments are resolved through their Param types; resolveEnvironment is not
        // used here, so the environment segment is handled only by EnvironmentParam.
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();
        Version versionToCheck = versionParam.getValue();
        Resource currentResource = resourceParam.getValue();

        JSONArray overwrittenArtifacts = new JSONArray();

        // These are the versions of the component deployed to this resource after versionToCheck;
        // with none, nothing can overlap and an empty array is returned at once.
        List<Version> versionsDeployedAfterCheckVersion = ZOSComponentVersionsUtils.getVersionsDeployedAfterOneVersion(component, currentResource, versionToCheck);
        if(versionsDeployedAfterCheckVersion.size() <= 0){
            return overwrittenArtifacts;
        }

        // Keeps only the environment's non-redundant versions that also appear in the
        // later-deployed list, in the order getNoRedundantVersionsForComponent returns them. That
        // order decides which later version is reported when several touch the same artifact.
        List<Version> noRedundantVersions = environment.getNoRedundantVersionsForComponent(component);
        List<Version>  noRedundantVersionsAfterCheckVersion = new LinkedList<Version>();


        for(Version version : noRedundantVersions){
            if(versionsDeployedAfterCheckVersion.contains(version)){
                noRedundantVersionsAfterCheckVersion.add(version);
            }
        }

        // Filled by getCheckVersionArtifacts as an output parameter with the metadata for each
        // tracked path; it is used below to name and describe each reported artifact.
        Map<String, FileMetadata> artifactsPath2MetadataMap = new HashMap<String, FileMetadata>();
        ServiceRegistry reg = ServiceRegistry.getInstance();
        // VersionArtifactService is obtained from the ServiceRegistry and supplies the file
        // metadata for each version.
        VersionArtifactService vas = reg.getInstance(VersionArtifactService.class);

        // Starts with every tracked path of versionToCheck mapped to versionToCheck itself as its
        // current owner.
        Map<String, Version> artifactsDeployedVersionMap= getCheckVersionArtifacts(versionToCheck, artifactsPath2MetadataMap, vas);

        // Each later version takes ownership of the paths it shares with versionToCheck, and the
        // last version in the list to touch a path wins. Paths that appear only in later versions
        // are ignored.
        for(Version versionDeployedAfterTheCheckVersion: noRedundantVersionsAfterCheckVersion){
            updateCheckVersionArtifactsDeployedVersion(versionDeployedAfterTheCheckVersion, artifactsDeployedVersionMap, vas);

        }

        // Any path whose owner is no longer versionToCheck has been overlapped. For example, if
        // versionToCheck holds A and B and a later version holds A, only A is reported, carrying
        // that later version's name. Output order follows HashMap iteration and is not stable.
        for(Map.Entry<String, Version> fileMetadataEntry : artifactsDeployedVersionMap.entrySet()){
            if(! versionToCheck.equals(fileMetadataEntry.getValue())){
                JSONObject metaJson = new JSONObject();
                // Not null here, because getCheckVersionArtifacts puts the same keys into both
                // maps.
                FileMetadata fileMetadata = artifactsPath2MetadataMap.get(fileMetadataEntry.getKey());
                String artifactName = ZOSComponentVersionsUtils.getZosArtifactName(fileMetadata);
                String action = ZOSComponentVersionsUtils.getZosArtifactAction(fileMetadata);
                String versionName = fileMetadataEntry.getValue().getName();
                metaJson.put("name", artifactName);
                metaJson.put("action", action);
                metaJson.put("versionName", versionName);
                overwrittenArtifacts.put(metaJson);
            }
        }

        return overwrittenArtifacts;
    }

    /**
     * Reassigns owners only for paths already in the map, using the same selection rule as
     * getCheckVersionArtifacts: metadata-only entries that are files, or directories whose z/OS
     * container type is "sequential" ignoring case.
     */
    private void updateCheckVersionArtifactsDeployedVersion(Version version, Map<String, Version> artifactsOverwriteVersionMap, VersionArtifactService vas) {

        List<FileMetadata> metaList = vas.getMetadata(version);
        for (FileMetadata fileMetadata : metaList) {
            if (fileMetadata.isMetaOnly()) {
                if (fileMetadata.getType() == FileMetadata.Type.DIRECTORY && "sequential".equalsIgnoreCase(fileMetadata.getZosContainerType())) {
                    // The containsKey guard keeps the map limited to versionToCheck's own paths,
                    // so later versions can change owners but never add entries.
                    if(artifactsOverwriteVersionMap.containsKey(fileMetadata.getPath())){
                        artifactsOverwriteVersionMap.put(fileMetadata.getPath(), version);
                    }
                } else if (fileMetadata.getType() == FileMetadata.Type.FILE){
                    if(artifactsOverwriteVersionMap.containsKey(fileMetadata.getPath())){
                        artifactsOverwriteVersionMap.put(fileMetadata.getPath(), version);
                    }
                }
            }
        }
    }

    /**
     * Builds the initial owner map and fills artifactsPath2MetadataMap with the same keys; entries
     * that are not metadata-only, and directories whose container type is not sequential, are
     * skipped. A path listed twice keeps its last metadata.
     */
    private Map<String, Version> getCheckVersionArtifacts(Version versionToCheck,  Map<String, FileMetadata> artifactsPath2MetadataMap, VersionArtifactService vas) {

        Map<String, Version> artifactsOverwriteVersionMap = new HashMap<String, Version>();
        List<FileMetadata> metasInCheckVersion = vas.getMetadata(versionToCheck);
        for (FileMetadata fileMetadata : metasInCheckVersion) {
            if (fileMetadata.isMetaOnly()) {
                if (fileMetadata.getType() == FileMetadata.Type.DIRECTORY && "sequential".equalsIgnoreCase(fileMetadata.getZosContainerType())) {
                    artifactsOverwriteVersionMap.put(fileMetadata.getPath(), versionToCheck);
                    artifactsPath2MetadataMap.put(fileMetadata.getPath(), fileMetadata);
                } else if (fileMetadata.getType() == FileMetadata.Type.FILE) {
                    artifactsOverwriteVersionMap.put(fileMetadata.getPath(), versionToCheck);
                    artifactsPath2MetadataMap.put(fileMetadata.getPath(), fileMetadata);
                }
            }
        }
        return artifactsOverwriteVersionMap;
    }

    @DELETE
    @Path("/{environmentId}/redundantVersions/{componentId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Delete all redundant versions for a component in an environment")
    @Description("A version is considered redundant if all of its files have been replaced by versions that have been deployed more recently to the same environment.")
    public JSONArray deleteRedundantDesiredInventoryVersions(@PathParam("environmentId") EnvironmentParam environmentParam,
            @Description("Name or ID of the component") @PathParam("componentId") ComponentParam componentParam,
            @Description("If set to true, redundant versions will be removed from the environment's inventory.") @QueryParam("deleteRedundant") Boolean deleteRedundant)
            throws Exception {

        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();

        // The redundant set is computed on every call, but deletion happens only when
        // deleteRedundant is exactly true, so an omitted or false parameter just lists the
        // versions.
        Set<Version> redundantVersionsSet = environment.getRedundantVersionsForComponent(component);

        if (Boolean.TRUE.equals(deleteRedundant)) {
            List<DesiredInventoryEntry> desiredInventoryList = environment.getDesiredInventoryForComponent(component);
            DesiredInventoryUpdater desiredInventoryUpdater = InventoryService.getInstance().getDesiredInventoryUpdater();
            ResourceInventoryUpdater resourceInventoryUpdater= InventoryService.getInstance().getResourceInventoryUpdater();

            for(DesiredInventoryEntry desiredInventoryEntry : desiredInventoryList){
                // Each desired-inventory entry is mapped back to its Version for comparison with
                // the redundant set; entries for non-redundant versions are kept.
                Version version = getDeployConfigFactory().getVersionForId(desiredInventoryEntry.getVersionUuid());
                if(redundantVersionsSet.contains(version)){
                    desiredInventoryUpdater.removeEntry(desiredInventoryEntry.getId());
                }
            }

            // Then, for each redundant version, the current resource inventory of every resource
            // holding that version is removed, entry by entry.
            for(Version version4Resource : redundantVersionsSet){
                Map<Resource, List<ResourceInventoryEntry>> resource2InventoryEntryMap = environment.getCurrentResourceInventoryMapForVersion(version4Resource);
                for(Map.Entry<Resource, List<ResourceInventoryEntry>> entry : resource2InventoryEntryMap.entrySet()){
                    Resource currentResource = entry.getKey();
                    List<ResourceInventoryEntry> resourceInventoryList = entry.getValue();
                    Iterator<ResourceInventoryEntry> inventoryEntryIterator = resourceInventoryList.iterator();
                    while(inventoryEntryIterator.hasNext()){
                        ResourceInventoryEntry resourceInventoryEntry = inventoryEntryIterator.next();
                        // One removeEntry call per entry, keyed by resource ID, version ID and
                        // that entry's status; the iterator itself only reads the list.
                        resourceInventoryUpdater.removeEntry(currentResource.getId(), version4Resource.getId(), resourceInventoryEntry.getStatus());
                    }
                }
            }
        }

        // Returns the redundant versions whether or not they were deleted.
        return VersionResource.getInstance().toJSON(redundantVersionsSet, JSONOutputType.BASIC);
    }

    @DELETE
    @Path("/{environmentId}/versions/{componentId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Delete all versions for a component in an environment")
    public JSONArray deleteAllDesiredInventoryVersions(@PathParam("environmentId") EnvironmentParam environmentParam,
            @Description("Name or ID of the component") @PathParam("componentId") ComponentParam componentParam,
            @Description("If set to true, versions will be removed from the environment's inventory.") @QueryParam("deleteVersions") Boolean deleteVersions)
            throws Exception {

        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();

        // The HashSet collapses duplicates when several inventory entries point at the same
        // version.
        Set<Version> versionsForComponentSet = new HashSet<Version>();

        List<DesiredInventoryEntry> desiredInventoryList = environment.getDesiredInventoryForComponent(component);
        DesiredInventoryUpdater desiredInventoryUpdater = InventoryService.getInstance().getDesiredInventoryUpdater();
        ResourceInventoryUpdater resourceInventoryUpdater= InventoryService.getInstance().getResourceInventoryUpdater();

        for(DesiredInventoryEntry desiredInventoryEntry : desiredInventoryList){
            Version version = getDeployConfigFactory().getVersionForId(desiredInventoryEntry.getVersionUuid());
            versionsForComponentSet.add(version);
            // With deleteVersions exactly true, each desired-inventory entry is removed as it is
            // read; otherwise the loop only collects versions.
            if(Boolean.TRUE.equals(deleteVersions)){
                desiredInventoryUpdater.removeEntry(desiredInventoryEntry.getId());
            }
        }

        if(Boolean.TRUE.equals(deleteVersions)){
            // Resource inventory is cleared by resource and component rather than by version, for
            // every resource the environment maps to this component.
            List<Resource> resourceList = environment.getResourcesForComponents(Collections.singletonList(component));
            Iterator<Resource> resourceIterator = resourceList.iterator();
            while(resourceIterator.hasNext()){
                Resource resource = resourceIterator.next();
                resourceInventoryUpdater.removeEntriesForResourceAndComponent(resource.getId(), component.getId());
            }
        }

        // Returns the collected versions in both modes, so a call without deleteVersions lists
        // what a deleting call would cover.
        return VersionResource.getInstance().toJSON(versionsForComponentSet, JSONOutputType.BASIC);
    }

    @GET
    @Path("/{environment}/snapshot")
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get the latest snapshot deployed to an environment")
    public JSONObject getLatestSnapshotForEnvironment(@Description("Name or ID of the application; this value is required if you specify the environment name instead of ID") @QueryParam("application") ApplicationParam applicationParam,
                                              @Required @Description("Name or ID of the environment") @PathParam("environment") String environmentName)
            throws Exception
    {
        // The environment path segment is a name-or-ID string resolved by resolveEnvironment, so a
        // name needs the application query parameter.
        Environment environment = resolveEnvironment(environmentName,applicationParam);
        Snapshot latestSnapshot = environment.getLatestSnapshot();
        // The latest snapshot is serialized in BASIC form by the shared SnapshotResource.
        return SnapshotResource.getInstance().toJSON(latestSnapshot, JSONOutputType.BASIC);
    }

    /**
     * Looked up on each call, like getDeployConfigFactory; createEnvironment uses it for both the
     * security resource and the environment itself.
     */
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    /**
     * Looked up through FactoryLookup on each call rather than held in a field.
     */
    private EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        return FactoryLookup.getEnvironmentTemplateFactory();
    }
}
