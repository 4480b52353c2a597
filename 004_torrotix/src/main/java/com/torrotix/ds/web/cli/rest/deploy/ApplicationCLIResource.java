/*
 * Exposes JAX-RS endpoints under /application that a command-line client uses to read, create and
 * modify applications, and to change their components, properties, team mappings and tags. Most
 * methods resolve the application from an ApplicationParam query value. They then either render it
 * through ApplicationResource, ComponentResource, EnvironmentResource, SnapshotResource,
 * PropValueResource or TagResource, or reshape the CLI input into the JSON those resources expect.
 * Factories are fetched from FactoryLookup on every call rather than kept in fields. The three
 * static JSON templates are built once at class load and are referenced by field name from
 * @Template annotations.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.web.cli.CLIUtilities;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.rest.config.SnapshotResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.rest.team.TeamParam;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Resources for working with applications, including manipulating the components and environments 
 * that are associated with applications.
 */
@Path("/application")
@Summary("Resources for working with applications, including manipulating the components and environments "
    + "that are associated with applications.")
public class ApplicationCLIResource {

    static {
        // JSONObject.put declares the checked JSONException, so the template construction sits in
        // a try block; the static initializer assigns the blank finals declared below it, which
        // Java allows for assignments.
        try {
            // Each value is a human-readable hint for the CLI user, not a default; the keys are
            // the ones createApplication reads or forwards.
            APPLICATION_JSON_TEMPLATE = new JSONObject()
                        .put("name", "Application name or ID")
                        .put("description", "Description")
                        .put("notificationScheme", "Notification scheme")
                        .put("enforceCompleteSnapshots", "Specify true to require an explicit version for each component");
            // The keys mirror exactly what createApplicationFromTemplate reads;
            // existingComponentIds is read there as a JSON array even though its hint here is a
            // string.
            TEMPLATED_APPLICATION_JSON_TEMPLATE = new JSONObject()
                .put("name", "Application name or ID")
                .put("description", "Description").put("notificationScheme", "Notification scheme")
                .put("enforceCompleteSnapshots", "Specify true to require an explicit version for each component")
                .put("templateName", "The name of the template to use. If you are using an application template, "
                    + "either this field or templateId are required.")
                .put("templateId", "The ID of the template to use. If you are using an application template, "
                    + "either this field or templateName are required.")
                .put("templateVersion", "The version of the template to use. This field is required if you are "
                    + "using an application template.")
                
                .put("existingComponentIds", "The list of existing Component IDs to attach the application.");

            // The keys match setApplicationProperty, which rejects input lacking application or
            // name; value and isSecure may be omitted.
            SET_APPLICATION_PROP_JSON_TEMPLATE = new JSONObject()
                .put("application", "Name or ID of the application")
                .put("name", "Property name")
                .put("value", "Property value (optional)")
                .put("isSecure", "Whether the property is secure; the default is the current state of the property, or "
                        + "false if the property is not yet specified (optional)");
        }
        catch (JSONException e) {
            // Rethrowing unchecked makes class initialization fail, so the resource class cannot
            // be loaded at all if a template cannot be built.
            throw new RuntimeException(e);
        }
    }

    public static final JSONObject APPLICATION_JSON_TEMPLATE;
    public static final JSONObject TEMPLATED_APPLICATION_JSON_TEMPLATE;
    public static final JSONObject SET_APPLICATION_PROP_JSON_TEMPLATE;

    /**
     * Filled by the JAX-RS runtime only on instances it creates; objects built by getInstance with
     * new do not get it injected.
     */
    @Context
    UriInfo uriInfo;
    
    /**
     * Returns a fresh object on each call with no caching, so callers never share an instance.
     */
    public static ApplicationCLIResource getInstance() {
        return new ApplicationCLIResource();
    }

    @GET
    @Path("/info")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Get information about an application")
    @Description("This command returns a JSON representation of an application.")
    public JSONObject getApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam)
            throws Exception {
        // Resolving the name or ID into an Application happens inside ApplicationParam.
        Application application = applicationParam.getValue();
        // Passing both BASIC and EXTENDED output types makes the JSON carry the extended fields as
        // well as the basic ones.
        return ApplicationResource.getInstance().toJSON(application, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    @GET
    @Path("/componentsInApplication")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Get all components in an application")
    public JSONArray getComponentsInApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam)
            throws Exception {
        Application application = applicationParam.getValue();
        // Components are rendered at BASIC level only; the boolean flag is passed straight through
        // to getComponentList.
        return ComponentResource.getInstance().toJSON(application.getComponentList(true), JSONOutputType.BASIC);
    }
    
    @GET
    @Path("/blueprintsInApplication")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Get all blueprints in an application")
    public JSONArray getBlueprintsInApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam)
            throws Exception {
        // Unlike the neighbouring methods, this one hands the unresolved ApplicationParam to a
        // newly constructed ApplicationResource, which does the lookup and JSON conversion itself.
        return new ApplicationResource().getApplicationBlueprints(applicationParam);
    }
    
    @GET
    @Path("/environmentsInApplication")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Get information about all environments in an application")
    public JSONArray getEnvironmentsInApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam)
            throws Exception {
        Application application = applicationParam.getValue();
        // The environment list is converted without an output-type argument, unlike the component
        // and snapshot listings.
        List<Environment> envs = application.getEnvironmentList();
        return EnvironmentResource.getInstance().toJSON(envs);
    }
    
    @GET
    @Path("/snapshotsInApplication")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Get information about snapshots in an application")
    @Description("Snapshots are listed from most recent to least recent.")
    public JSONArray getSnapshotsInApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam,
            @Description("Cap the number of results. Any value less than 1 returns all results.")
            @QueryParam("maxResults") int maxResults)
            throws Exception {
        Application application = applicationParam.getValue();
        // An omitted maxResults binds to 0 for a primitive int under JAX-RS, which the factory
        // receives unchanged.
        List<Snapshot> snapshots = getSnapshotFactory().getSnapshotsInApplication(application, maxResults);
        return SnapshotResource.getInstance().toJSON(snapshots, JSONOutputType.BASIC);
    }
    

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Get information about all applications on the server")
    @Description("This command returns a JSON representation of all applications.")
    public JSONArray getApplications()
            throws Exception {
        // No filtering happens here; every application the factory returns is rendered at BASIC
        // level.
        List<Application> allApplications = getApplicationFactory().getAllApplications();
        return ApplicationResource.getInstance().toJSON(allApplications, JSONOutputType.BASIC);
    }
    
    @PUT
    @Path("/create")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Create an application from a JSON file")
    @Template("APPLICATION_JSON_TEMPLATE")
    public JSONObject createApplication(String input) 
            throws Exception {
        // The body is the raw JSON text; malformed input makes this constructor throw
        // JSONException.
        JSONObject submittedJson = new JSONObject(input);
        String notificationSchemeName = JSONUtilities.getStringFromJsonObject(submittedJson, "notificationScheme");
        // The CLI accepts a notification scheme by name, while saveApplication expects its ID, so
        // the name is translated here.
        NotificationScheme notificationScheme 
        = getNotificationFactory().getNotificationSchemeForName(notificationSchemeName);
        // The name key is always removed, even when no scheme matched. For example,
        // {"name":"A","notificationScheme":"S"} becomes {"name":"A","notificationSchemeId":<id of
        // S>}, or just {"name":"A"} if S is not found.
        submittedJson.remove("notificationScheme");
        if (notificationScheme != null) {
            submittedJson.put("notificationSchemeId", notificationScheme.getId());
        }
        
        // All other submitted keys are forwarded unchanged to saveApplication.
        return ApplicationResource.getInstance().saveApplication(submittedJson.toString());
    }

    @PUT
    @Path("/createApplicationFromTemplate")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Create an application with components from a JSON file")
    @Template("TEMPLATED_APPLICATION_JSON_TEMPLATE")
    public JSONObject createApplicationFromTemplate(
            String input) 
            throws Exception {
        
        // Only the template-related keys listed below are carried over; any other keys in the
        // input are dropped when the wizard payload is rebuilt.
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String notificationSchemeName = JSONUtilities.getStringFromJsonObject(submittedJson, "notificationScheme");
        // The flag is read and forwarded as a string, not as a boolean.
        String enforceCompleteSnapshots = 
                JSONUtilities.getStringFromJsonObject(submittedJson, "enforceCompleteSnapshots");
        String templateName = JSONUtilities.getStringFromJsonObject(submittedJson, "templateName");
        String templateId = JSONUtilities.getStringFromJsonObject(submittedJson, "templateId");
        String templateVersion = JSONUtilities.getStringFromJsonObject(submittedJson, "templateVersion");
        JSONArray existingComponentIds = JSONUtilities.getJsonArrayFromJsonObject(
                submittedJson, "existingComponentIds");
        // An absent existingComponentIds is normalized to an empty array, so the wizard always
        // receives an array.
        if (existingComponentIds == null) {
            existingComponentIds = new JSONArray();
        }
        NotificationScheme notificationScheme 
        = getNotificationFactory().getNotificationSchemeForName(notificationSchemeName);
        // Unlike createApplication, an unmatched scheme name still sends the key, with an empty
        // string as its value.
        String notificationSchemeId = "";
        if (notificationScheme != null) {
            notificationSchemeId = notificationScheme.getId().toString();
        }
        // The flat CLI fields are nested under "application" in the shape
        // createApplicationFromWizard consumes.
        JSONObject application = new JSONObject()
        .put("name", name)
        .put("description", description)
        .put("templateName", templateName)
        .put("templateId", templateId)
        .put("templateVersion", templateVersion)
        .put("notificationSchemeId", notificationSchemeId)
        .put("enforceCompleteSnapshots", enforceCompleteSnapshots);
        
        // newComponents is always empty, so this command can attach only components that already
        // exist.
        JSONObject components = new JSONObject()
        .put("existingComponents", existingComponentIds)
        .put("newComponents", new JSONArray());
        
        // The environments list is always empty, so no environments are created through this path.
        JSONObject completeApplicationJSON = new JSONObject()
        .put("application", application)
        .put("components", components)
        .put("environments", new JSONArray());
        
        return ApplicationResource.getInstance().createApplicationFromWizard(completeApplicationJSON.toString());
    }
    
    @PUT
    @Path("/addComponentToApp")
    @Summary("Add a component to an application.")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject addComponentToApplication(
            @Required
            @Description("Name of the component")
            @QueryParam("component") ComponentParam componentParam,
            
            @Required
            @Description("Name of the application")
            @QueryParam("application") ApplicationParam applicationParam) 
            throws Exception {
        Component component = componentParam.getValue();
        // The single resolved component is wrapped as {"components":[id]}, the body format
        // addComponentsToApplication takes for a batch.
        JSONObject componentJson = new JSONObject().put("components", new JSONArray().put(component.getId()));
        // The application parameter is passed through unresolved; ApplicationResource resolves it.
        return ApplicationResource.getInstance().addComponentsToApplication(applicationParam, componentJson.toString());
    }
    
    @GET
    @Path("/getProperties")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Get all application properties and their values.")
    public JSONArray getApplicationProperties(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam)
            throws Exception {
        Application application = applicationParam.getValue();
        // Only the application's own prop sheet is listed here; template properties, which
        // setApplicationProperty consults, are not included.
        PropSheet propSheet = application.getPropSheet();
        List<PropValue> propValues = propSheet.getPropValueList();
        // Every property value on the sheet is converted into one JSON array element.
        return PropValueResource.getInstance().toJSON(propValues);
    }

    
    @GET
    @Path("/getProperty")
    @Summary("Get the value of a custom property on a application")
    @Produces({MediaType.TEXT_PLAIN})
    public String getApplicationProperty(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam,
            @Required
            @Description("Name of the property")
            @QueryParam("name") String propertyName)
            throws Exception {

        Application application = applicationParam.getValue();
        // A property missing from the application's sheet yields null here, which is turned into a
        // 404 below rather than an empty response.
        PropValue propValue = application.getPropSheet().getPropValueObject(propertyName);
        
        if (propValue == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                    .entity("Property, '" + propertyName + "', not found").build());
        }
        
        // The response is plain text, matching the TEXT_PLAIN @Produces.
        return propValue.getSafeValue();
    }

    @PUT
    @Path("/propValue")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Set a property on an application")
    @Template("SET_APPLICATION_PROP_JSON_TEMPLATE")
    public JSONObject setApplicationProperty(String input)
            throws Exception {
        
        // Empty input is rejected before parsing, and the required keys are checked before any
        // lookup happens.
        CLIUtilities.assertNonEmptyInput(input);
        
        JSONObject inputJson = new JSONObject(input);
        CLIUtilities.checkRequiredJsonProperties(inputJson, "application", "name");
        
        String applicationString = JSONUtilities.getStringFromJsonObject(inputJson, "application");
        // value is optional; a missing value is stored as an empty string further down.
        String propValue = JSONUtilities.getStringFromJsonObject(inputJson, "value");
        String propName = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        // Kept as a Boolean so an absent isSecure (null) can be told apart from an explicit false.
        Boolean isSecure = JSONUtilities.getBooleanFromJsonObject(inputJson, "isSecure");
        
        // The application name arrives in the body rather than as a query parameter, so the
        // ApplicationParam is built by hand.
        ApplicationParam applicationParam = new ApplicationParam(applicationString);
        Application application = applicationParam.getValue();
        
        if (propValue == null) {
            propValue = "";
        }
        
        // A property defined by the template takes precedence over the application's own sheet.
        PropSheet templatePropSheet = application.getTemplatePropSheet();
        PropValue propValueObject = null;
        
        //if the template has the property, we use the template definition
        if (templatePropSheet.getPropValueNames().contains(propName)) {
            // In this branch the isSecure input is ignored; the template's definition governs the
            // stored value.
            propValueObject = templatePropSheet.setPropValue(propName, propValue);
        }
        
        //if not, set the application propsheet prop value, passing on the secure flag.
        //If not set, use the current value's setting (if it exists)
        else {
            PropSheet propSheet = application.getPropSheet();
            
            // This read must happen before setPropValue so the old secure setting can be
            // inherited.
            propValueObject = propSheet.getPropValueObject(propName);
            
            // The secure flag is resolved in order: an explicit input wins, then the existing
            // property's setting, then false. For example, omitting isSecure for an existing
            // secure property keeps it secure.
            if (isSecure == null) {
                if (propValueObject != null) {
                    isSecure = propValueObject.isSecure();
                }
                else {
                    isSecure = false;
                }
            }
            
            propValueObject = propSheet.setPropValue(propName, propValue);
            // The flag is applied after the value is set, on the object setPropValue returns.
            propValueObject.setSecure(isSecure);
        }

        // The same BASIC JSON shape is returned whichever sheet received the value.
        return PropValueResource.getInstance().toJSON(propValueObject, JSONOutputType.BASIC);
    }
    
    @PUT
    @Path("/teams")
    @Summary("Add an application to a team")
    public void addApplicationToTeam(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam,
            @Required
            @Description("Name or ID of the team")
            @QueryParam("team") TeamParam teamParam,
            @Description(
                    "Name of the type to use. "
                    + "Leave blank if you are using the type \"Standard Application\".")
            @QueryParam("type") String typeName) {
        Application application = applicationParam.getValue();
        // The "Manage Teams" permission check runs ahead of the mapping change. typeName is null
        // when the query parameter is omitted.
        application.assertAction("Manage Teams");
        SecuritySchemaHelper.getInstance().addTeamMapping(application, teamParam.getValue(), typeName);
    }

    @DELETE
    @Path("/teams")
    @Summary("Remove an application from a team")
    public void removeApplicationFromTeam(
            @Required
            @Description("Name or ID of the application.")
            @QueryParam("application") ApplicationParam applicationParam,
            @Required
            @Description("Name or ID of the team.")
            @QueryParam("team") TeamParam teamParam,
            @Description("Name of the security type to use; the default is Standard Application.")
            @QueryParam("type") String typeName) {
        Application application = applicationParam.getValue();
        application.assertAction("Manage Teams");
        // This removal mirrors addApplicationToTeam: the same permission check, then the mapping
        // change with the same optional type name.
        SecuritySchemaHelper.getInstance().removeTeamMapping(application, teamParam.getValue(), typeName);
    }
    
    @PUT
    @Path("/tag")
    @Summary("Add a tag to an application")
    public void addTagToApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam,
            @Required
            @Description("Name of the tag")
            @QueryParam("tag") String tagName,
            @Description("Hex representation of the color for the tag, such as FF0000."
                    + " This parameter is used only if the tag is being created.")
            @QueryParam("color") String color,
            @Description("Description of the tag."
                    + " This parameter is used only if the tag is being created.")
            @QueryParam("description") String description) {
        
        Application application = applicationParam.getValue();
        // Tag lookup is scoped to Application tags, so a tag of the same name on another entity
        // type is not matched.
        Tag tag = getTagFactory().getTagForName(Application.class, tagName);
        
        // The description and color defaults are computed even when the tag already exists, though
        // they are used only on creation.
        if (description == null) {
            description = "";
        }
        // Only exactly six hex digits pass. Anything
        // else falls back to white without an error: "FF0000" is kept, while "#FF0000" is seven
        // characters and becomes "FFFFFF".
        if ((color == null) || (!color.matches("^[a-fA-F0-9]{6}$"))) {
            color = "FFFFFF";
        }
            
        if (tag == null) {
            // The stored color gets a '#' prefix, so a valid input of FF0000 is saved as #FF0000.
            tag = getTagFactory().createTag(Application.class, tagName, '#' + color, description);
        }
        
        // An existing tag is attached as is; its color and description are not updated from the
        // query parameters.
        application.addTag(tag);
    }
    
    @DELETE
    @Path("/tag")
    @Summary("Remove a tag from an application")
    public void removeTagFromApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam,
            @Required
            @Description("Name of the tag")
            @QueryParam("tag") String tagName) {
        
        Application application = applicationParam.getValue();
        // The tag is not created if it is missing; the lookup result is passed to removeTag as it
        // is.
        Tag tag = getTagFactory().getTagForName(Application.class, tagName);
        application.removeTag(tag);
    }
    
    @GET
    @Path("/tag")
    @Summary("List all tags on an application")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getTagsOnApplication(
            @Required
            @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam) 
            throws Exception {
        Application application = applicationParam.getValue();
        // A new TagResource is built directly rather than through a getInstance accessor.
        return new TagResource().toJSON(application.getTags(), JSONOutputType.BASIC);
    }

    /**
     * Each accessor defers to FactoryLookup on every call, so no factory reference is held between
     * requests.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
    
    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }
    
    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }
    
    private NotificationFactory getNotificationFactory() {
        return FactoryLookup.getNotificationFactory();
    }
}
