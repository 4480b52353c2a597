/*
 * Exposes the JAX-RS endpoints under /application that let command-line clients read and change
 * deployment applications: their components, blueprints, environments, snapshots, properties, team
 * mappings and tags. Most endpoints first resolve an ApplicationParam, given by name or ID, to an
 * Application through getValue(). They then hand the result to the matching REST resource
 * (ApplicationResource, ComponentResource, EnvironmentResource, SnapshotResource,
 * PropValueResource or TagResource), which converts it to JSON or persists it. The create
 * endpoints rewrite the submitted JSON before passing it on, chiefly by replacing a notification
 * scheme name with its ID. Factories come from FactoryLookup on each call, and the static JSON
 * templates are built once when the class loads.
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
import com.torrotix.security.TeamSpace;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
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

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/application")
@Summary("Resources for working with applications, including manipulating the components and environments "
        + "that are associated with applications.")
public class ApplicationCLIResource {
    
    public static final JSONObject APPLICATION_JSON_TEMPLATE;
    /**
     * Sample input for /createApplicationFromTemplate; it adds the templateProperties name/value
     * array, the template selectors (templateName or templateId, plus templateVersion) and
     * existingComponentIds to the plain application fields.
     */
    public static final JSONObject TEMPLATED_APPLICATION_JSON_TEMPLATE;
    /**
     * Sample input for /propValue; application and name are checked as required by
     * setApplicationProperty, while value and isSecure may be left out.
     */
    public static final JSONObject SET_APPLICATION_PROP_JSON_TEMPLATE;
    static {
        // JSONObject.put declares the checked JSONException, so the static initializer wraps it in
        // a RuntimeException; if that were ever thrown, class initialization would fail and no
        // endpoint here could load.
        try {
            APPLICATION_JSON_TEMPLATE = new JSONObject()
                .put("name", "Application name or ID")
                .put("description", "Description")
                .put("notificationScheme", "Notification scheme")
                .put("enforceCompleteSnapshots", "Specify true to require an explicit version for each component");
            TEMPLATED_APPLICATION_JSON_TEMPLATE = new JSONObject()
                .put("name", "Application name or ID")
                .put("description", "Description")
                .put("notificationScheme", "Notification scheme")
                .put("templateProperties", new JSONArray()
                    .put(new JSONObject()
                        .put("name", "property name")
                        .put("value", "property value")
                    )
                )
                .put("enforceCompleteSnapshots", "Specify true to require an explicit version for each component")
                .put("templateName", "The name of the template to use. If you are using an application "
                        + "template, either this field or templateId are required.")
                .put("templateId", "The ID of the template to use. If you are using an application "
                        + "template, either this field or templateName are required.")
                .put("templateVersion", "The version of the template to use. This field is required "
                        + "if you are using an application template.")
                .put("existingComponentIds", "The list of existing Component IDs to attach the application.");
            SET_APPLICATION_PROP_JSON_TEMPLATE = new JSONObject()
                .put("application", "Name or ID of the application")
                .put("name", "Property name")
                .put("value", "Property value (optional)")
                .put("isSecure", "Whether the property is secure; the default is the current state "
                        + "of the property, or false if the property is not yet specified (optional)");
        }
        catch (JSONException je) { throw new RuntimeException(je); }
    }
    
    /**
     * Filled in by the JAX-RS runtime only on instances it creates itself.
     */
    @Context
    UriInfo uriInfo;
    
    /**
     * Returns a fresh instance on every call rather than a shared one; since it is built with new,
     * the JAX-RS runtime does not inject uriInfo into it.
     */
    public static ApplicationCLIResource getInstance() {
        return new ApplicationCLIResource();
    }
    
    @GET
    @Path("/info")
    @Produces("application/json")
    @Summary("Get information about an application")
    @Description("This command returns a JSON representation of an application.")
    public JSONObject getApplication(
            @Required @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam) 
                    throws Exception {
        // getValue() resolves the query value, which may be a name or an ID, to the stored
        // Application.
        Application application = applicationParam.getValue();
        // Requests both BASIC and EXTENDED output, so this returns the fullest application view of
        // all the GET endpoints here; the list endpoints use BASIC only.
        return ApplicationResource.getInstance().toJSON(application, 
                new JSONOutputType[] {JSONOutputType.BASIC, JSONOutputType.EXTENDED});
    }
    
    @GET
    @Path("/componentsInApplication")
    @Produces("application/json")
    @Summary("Get all components in an application")
    public JSONArray getComponentsInApplication(
            @Required @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam)
                    throws Exception {
        Application application = applicationParam.getValue();
        // Components are serialized with BASIC output only.
        return ComponentResource.getInstance()
                .toJSON(application.getComponentList(true), new JSONOutputType[] {JSONOutputType.BASIC});
    }
    
    @GET
    @Path("/blueprintsInApplication")
    @Produces("application/json")
    @Summary("Get all blueprints in an application")
    public JSONArray getBlueprintsInApplication(
            @Required @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam)
                    throws Exception {
        // The parameter is passed on unresolved, so ApplicationResource does the lookup itself.
        return new ApplicationResource().getApplicationBlueprints(applicationParam);
    }
    
    @GET
    @Path("/environmentsInApplication")
    @Produces("application/json")
    @Summary("Get information about all environments in an application")
    public JSONArray getEnvironmentsInApplication(
            @Required @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam) 
                    throws Exception {
        Application application = applicationParam.getValue();
        List<Environment> envs = new ArrayList<Environment>();       
        envs = application.getEnvironmentList();
        // EnvironmentResource is called without output types, so it chooses the level of detail.
        return EnvironmentResource.getInstance().toJSON(envs);
    }
    
    @GET
    @Path("/snapshotsInApplication")
    @Produces("application/json")
    @Summary("Get information about snapshots in an application")
    @Description("Snapshots are listed from most recent to least recent.") 
    public JSONArray getSnapshotsInApplication(
            @Required @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam,
            @Description("Cap the number of results. Any value less than 1 returns all results.")
            @QueryParam("maxResults") int maxResults)
                    throws Exception {
        Application application = applicationParam.getValue();
        // maxResults is a primitive int, so if the query parameter is absent JAX-RS supplies 0,
        // and per the parameter description any value below 1 returns every snapshot; for example
        // maxResults=5 caps the list at five, newest first.
        List<Snapshot> snapshots = getSnapshotFactory().getSnapshotsInApplication(application, maxResults);
        return SnapshotResource.getInstance().toJSON(snapshots, new JSONOutputType[] {JSONOutputType.BASIC});
    }
    
    @GET
    @Produces("application/json")
    @Summary("Get information about all applications on the server")
    @Description("This command returns a JSON representation of all applications.")
    public JSONArray getApplications() 
            throws Exception {
        // Lists every application on the server at BASIC detail, with no filtering or paging here.
        List<Application> allApplications = getApplicationFactory().getAllApplications();
        return ApplicationResource.getInstance().toJSON(allApplications, new JSONOutputType[] {JSONOutputType.BASIC});
    }
    
    @PUT
    @Path("/create")
    @Produces("application/json")
    @Summary("Create an application from a JSON file")
    @Template("APPLICATION_JSON_TEMPLATE")
    public JSONObject createApplication(String input) 
            throws Exception {
        // A body that is not a valid JSON object makes the constructor throw JSONException before
        // anything is looked up or saved.
        JSONObject submittedJson = new JSONObject(input);
        // The notification scheme is given by name in the input, but ApplicationResource expects
        // its ID, so the name is resolved here.
        String notificationSchemeName = JSONUtilities.getStringFromJsonObject(submittedJson, "notificationScheme");
        NotificationScheme notificationScheme = getNotificationFactory().getNotificationSchemeForName(notificationSchemeName);
        
        // The name key is removed in every case; if the scheme is missing or unknown, the saved
        // JSON carries neither the name nor a notificationSchemeId.
        submittedJson.remove("notificationScheme");
        
        if (notificationScheme != null) {
            // For example {"name":"App1","notificationScheme":"Default"} becomes
            // {"name":"App1","notificationSchemeId":<id of Default>} when that scheme exists.
            submittedJson.put("notificationSchemeId", notificationScheme.getId());
        }
        
        // saveApplication takes a string, so the rewritten object is serialized again before it is
        // passed on.
        return ApplicationResource.getInstance().saveApplication(submittedJson.toString());
    }

    @PUT
    @Path("/createApplicationFromTemplate")
    @Produces("application/json")
    @Summary("Create an application with components from a JSON file")
    @Template("TEMPLATED_APPLICATION_JSON_TEMPLATE")
    public JSONObject createApplicationFromTemplate(String input)
            throws Exception{
        JSONObject submittedJson = new JSONObject(input);
        
        String notificationSchemeName = JSONUtilities.getStringFromJsonObject(submittedJson, "notificationScheme");
        
        // A missing existingComponentIds field becomes an empty array, so the wizard payload
        // always holds an existingComponents list.
        JSONArray existingComponentIds = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "existingComponentIds");
            if (existingComponentIds == null) {
                existingComponentIds = new JSONArray();
            }
            
        NotificationScheme notificationScheme = getNotificationFactory().getNotificationSchemeForName(notificationSchemeName);
        
        // Unlike createApplication, an unknown or absent scheme yields an empty-string
        // notificationSchemeId here rather than no key at all.
        String notificationSchemeId = "";
        if (notificationScheme != null) {
            notificationSchemeId = notificationScheme.getId().toString();
        }
        
        // JSONObject.put returns the same object, so application and submittedJson are one object;
        // the two removals that follow therefore also strip notificationScheme and
        // existingComponentIds from application.
        JSONObject application = submittedJson.put("notificationSchemeId", notificationSchemeId);
        submittedJson.remove("notificationScheme");
        submittedJson.remove("existingComponentIds");
        
        // Only existing components are attached, by ID; newComponents is always empty because this
        // endpoint does not create components.
        JSONObject components = new JSONObject()
                .put("existingComponents", existingComponentIds)
                .put("newComponents", new JSONArray());
        
        // Builds the combined application/components/environments payload that
        // createApplicationFromWizard reads, with environments always empty.
        JSONObject completeApplicationJSON = new JSONObject()
                .put("application", application) 
                .put("components", components)
                .put("environments", new JSONArray());
        
        return ApplicationResource.getInstance().createApplicationFromWizard(completeApplicationJSON.toString());
    }
    
    @PUT
    @Path("/addComponentToApp")
    @Summary("Add a component to an application.")
    @Produces("application/json")
    public JSONObject addComponentToApplication(
            @Required @Description("Name of the component")
            @QueryParam("component") ComponentParam componentParam,
            @Required @Description("Name of the application")
            @QueryParam("application") ApplicationParam applicationParam) throws Exception {
        
        // The component is resolved first so its ID can be sent; addComponentsToApplication
        // receives a components array holding that single ID.
        Component component = componentParam.getValue();
        
        JSONObject componentJson = new JSONObject()
            .put("components", new JSONArray()
                    .put(component.getId())
            );
        
        // The application is passed as the unresolved parameter, and ApplicationResource resolves
        // it.
        return ApplicationResource.getInstance().addComponentsToApplication(applicationParam, componentJson.toString());
    }
    
    @GET
    @Path("/getProperties")
    @Produces("application/json")
    @Summary("Get all application properties and their values.")
    public JSONArray getApplicationProperties(
            @Required @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam) throws Exception {
    
        Application application = applicationParam.getValue();
        
        // Only the application's own property sheet is read here; template properties, which
        // setApplicationProperty handles separately, are not part of this list.
        PropSheet propSheet = application.getPropSheet();
        
        List<PropValue> propValues = propSheet.getPropValueList();
        
        return PropValueResource.getInstance().toJSON(propValues);
    }

    @GET
    @Path("/getProperty")
    @Summary("Get the value of a custom property on a application")
    @Produces("text/plain")
    public String getApplicationProperty(
            @Required @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Name of the property")
            @QueryParam("name") String propertyName) throws Exception {
        
        Application application = applicationParam.getValue();
        // A null result means the property does not exist on the application's own sheet, which is
        // reported as 404 with the property name in the message body.
        PropValue propValue = application.getPropSheet().getPropValueObject(propertyName);
        if (propValue == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                    .entity("Property, '" + propertyName + "', not found").build());
        }
        // The text returned comes from getSafeValue() rather than the raw value.
        return propValue.getSafeValue();
    }
    
    @PUT
    @Path("/propValue")
    @Produces("application/json")
    @Summary("Set a property on an application")
    @Template("SET_APPLICATION_PROP_JSON_TEMPLATE")
    public JSONObject setApplicationProperty(String input) throws Exception {
        
        // Empty input is rejected before parsing, so the JSON constructor never sees an empty
        // body.
        CLIUtilities.assertNonEmptyInput(input);

        JSONObject inputJson = new JSONObject(input);
        
        // Only application and name are required; value defaults to an empty string, and isSecure
        // is derived further down when it is absent.
        CLIUtilities.checkRequiredJsonProperties(inputJson, new String[] { "application", "name"});
        
        String applicationString  = JSONUtilities.getStringFromJsonObject(inputJson, "application");
        String propValue          = JSONUtilities.getStringFromJsonObject(inputJson, "value");
        String propName           = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        Boolean isSecure          = JSONUtilities.getBooleanFromJsonObject(inputJson, "isSecure");
        
        // The application arrives in the JSON body, not as a query parameter, so the
        // ApplicationParam is built by hand to reuse the same name-or-ID resolution.
        ApplicationParam applicationParam = new ApplicationParam(applicationString);
        Application application = (Application) applicationParam.getValue();
        
        // A missing value sets the property to an empty string rather than clearing or deleting
        // it.
        if (propValue == null) {
            propValue = "";
        }
        
        // determine if this is an application or template property
        PropSheet templatePropSheet = application.getTemplatePropSheet();
        PropValue propValueObject = null;
        // Template properties take precedence: if the name already exists on the template sheet it
        // is set there, and isSecure is ignored on that path.
        if (templatePropSheet.getPropValueNames().contains(propName)) {
            // this is a template property
            propValueObject = templatePropSheet.setPropValue(propName, propValue);
        }
        else {
            // this must be an application property
            PropSheet propSheet = application.getPropSheet();
            
            // The current property, if any, is read before it is overwritten so that its secure
            // flag can be kept.
            propValueObject = propSheet.getPropValueObject(propName);
            // For example, updating an existing secure property without isSecure keeps it secure,
            // while a new property without isSecure becomes non-secure; an explicit isSecure
            // always wins.
            if (isSecure == null) {
                if (propValueObject != null) {
                    isSecure = propValueObject.isSecure();
                }
                else {
                    isSecure = false;
                }
            }
    
            // The secure flag is applied after setPropValue, because setPropValue returns the
            // PropValue object whose flag is then set.
            propValueObject = propSheet.setPropValue(propName, propValue);
            propValueObject.setSecure(isSecure);
        }
        // Returns whichever PropValue was written, template or application, at BASIC detail.
        return PropValueResource.getInstance().toJSON(propValueObject, new JSONOutputType[] {JSONOutputType.BASIC});
    }
    
    @PUT
    @Path("/teams")
    @Summary("Add an application to a team")
    public void addApplicationToTeam(
            @Required @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Name or ID of the team")
            @QueryParam("team") TeamParam teamParam,
            @Description("Name of the type to use. Leave blank if you are using the type \"Standard Application\".")
            @QueryParam("type") String typeName
            ) {

        Application application = applicationParam.getValue();
        // The Manage Teams permission is checked on the application before the team mapping is
        // added.
        application.assertAction("Manage Teams");
        
        // typeName may be null when the type parameter is omitted; it is passed through to the
        // helper unchanged.
        SecuritySchemaHelper.getInstance().addTeamMapping(
            application, (TeamSpace) teamParam.getValue(), typeName);
    }
    
    @DELETE
    @Path("/teams")
    @Summary("Remove an application from a team")
    public void removeApplicationFromTeam(
            @Required @Description("Name or ID of the application.")
            @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Name or ID of the team.")
            @QueryParam("team") TeamParam teamParam,
            @Description("Name of the security type to use; the default is Standard Application.")
            @QueryParam("type") String typeName
            ) {
        
        Application application = applicationParam.getValue();
        // The same Manage Teams check as for adding guards the removal of the mapping.
        application.assertAction("Manage Teams");
        
        SecuritySchemaHelper.getInstance().removeTeamMapping(
            application, (TeamSpace) teamParam.getValue(), typeName);
    }
    
    @PUT
    @Path("/tag")
    @Summary("Add a tag to an application")
    public void addTagToApplication(
            @Required @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Name of the tag")
            @QueryParam("tag") String tagName,
            @Description("Hex representation of the color for the tag, such as FF0000. This parameter is used "
                    + "only if the tag is being created.")
            @QueryParam("color") String color,
            @Description("Description of the tag. This parameter is used only if the tag is being created.")
            @QueryParam("description") String description
            ) {
        
        Application application = applicationParam.getValue();

        // Tag names are looked up within the Application tag type, so a tag with the same name on
        // another type is not matched.
        Tag tag = getTagFactory().getTagForName(Application.class, tagName);

        // The description is defaulted before the tag check, but it and the color are used only
        // when a new tag has to be created.
        if (description == null) {
            description = "";
        }
        // Null, or anything other than exactly six hex digits, falls back to FFFFFF.
        // For example, "F00" becomes "FFFFFF".
        if (color == null || !color.matches("^[a-fA-F0-9]{6}$")) {
            color = "FFFFFF";
        }

        // An existing tag is reused unchanged, so the color and description given here never alter
        // it; a new tag gets its color prefixed with '#', for example #FF0000.
        if (tag == null) {
            tag = getTagFactory().createTag(Application.class, tagName, '#' + color, description);
        }
        
        application.addTag(tag);
    }

    @DELETE
    @Path("/tag")
    @Summary("Remove a tag from an application")
    public void removeTagFromApplication(
            @Required @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam,
            @Required @Description("Name of the tag")
            @QueryParam("tag") String tagName
            ) {
        
        Application application = applicationParam.getValue();

        // The tag is looked up by name within the Application tag type and handed to removeTag
        // without a null check here.
        Tag tag = getTagFactory().getTagForName(Application.class, tagName);
        
        application.removeTag(tag);
    }

    @GET
    @Path("/tag")
    @Summary("List all tags on an application")
    @Produces("application/json")
    public JSONArray getTagsOnApplication(
            @Required @Description("Name or ID of the application")
            @QueryParam("application") ApplicationParam applicationParam)
            throws Exception {
        
        Application application = applicationParam.getValue();
        // Serializes the application's tags at BASIC detail through a new TagResource.
        return new TagResource().toJSON(application.getTags(), new JSONOutputType[] {JSONOutputType.BASIC});
    }

    /**
     * These factory getters call FactoryLookup on every use instead of caching the factory in a
     * field.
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
