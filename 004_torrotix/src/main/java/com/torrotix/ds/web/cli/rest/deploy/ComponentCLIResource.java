/*
 * Exposes the command-line REST endpoints for components: showing and listing them, creating them,
 * importing versions, editing environment and version property definitions, setting and reading
 * custom properties, team mappings, listing versions and tags. Each handler first resolves the
 * component from a ComponentParam, built either from a query parameter or from a field of the JSON
 * body. Every mutating handler except create calls assertAction with a named permission before it
 * changes anything. Output is serialized by the toJSON method of the matching resource class.
 * Three static JSON templates, built when the class loads, describe the request bodies of the PUT
 * endpoints that name them in @Template. Factories are fetched from FactoryLookup on each call.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDef.PropDefType;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.web.cli.CLIUtilities;
import com.torrotix.ds.web.cli.JSONResolver;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

@Path("/component")
@Summary("Resources for working with components and for retrieving new component versions.")
public class ComponentCLIResource {
    public final static JSONObject INTEGRATE_JSON_TEMPLATE;
    public final static JSONObject COMPONENT_JSON_TEMPLATE;
    public final static JSONObject SET_COMPONENT_PROP_JSON_TEMPLATE;
    
    static {
        // JSONException is checked, so it is rethrown as a RuntimeException; class initialization
        // then fails instead of leaving a final field unassigned.
        try {
            INTEGRATE_JSON_TEMPLATE = new JSONObject()
                .put("component", "Component name or ID")
                .put("properties", new JSONObject()
                        .put("Source configuration plugin property name", "Property value"));

            
            COMPONENT_JSON_TEMPLATE = new JSONObject()
                .put("name", "Component name or ID")
                .put("description", "Description")
                .put("templateId", "ID of the template to use (Optional)")
                .put("templateName", "Name of a template to use; this parameter is ignored if "
                        + " templateId is specified (Optional)")
                .put("templateVersion", "Version number of the specified template (Optional)")
                .put("importAutomatically", "Specify true to import new versions automatically")
                .put("useVfs", "Boolean")
                .put("sourceConfigPlugin", "The name of the source configuration plug-in to use; this property is required even if you are creating the component from a template")
                .put("defaultVersionType", "The default type to create versions with; valid values are FULL and INCREMENTAL")
                .put("cleanupDaysToKeep", "Number of days to keep versions; omit this parameter to inherit the system settings (Optional)")
                .put("cleanupCountToKeep", "Number of most recent versions to keep; omit this parameter to inherit the system settings (Optional)")
                .put("properties", new JSONObject()
                        .put("Source configuration plugin property name", "Property value"));

            
            SET_COMPONENT_PROP_JSON_TEMPLATE = new JSONObject()
                .put("component", "Name or ID of the component")
                .put("name", "Name of the property")
                .put("value", "Value of the property (optional)")
                .put("isSecure", "Whether the property is secure; the default is the current state "
                        + "of the property, or false if the property is not yet specified (optional)");
                            
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    
    /**
     * Returns a fresh instance on each call; an instance created this way is not
     * container-managed, so JAX-RS does not inject uriInfo into it.
     */
    public static ComponentCLIResource getInstance() {
        return new ComponentCLIResource();
    }


    @Context 
    UriInfo uriInfo;

    @GET
    @Path("/info")
    @Produces("application/json")
    @Summary("Get information about a component")
    @Description("This command returns a JSON representation of a component.")
    public JSONObject getComponent(
            @Required @Description("Name or ID of the component") 
            @QueryParam("component") ComponentParam componentParam) 
            throws Exception {
        
        Component component = componentParam.getValue();
        
        // Asks for the basic, extended and linked views together, so the result carries more
        // detail than the list endpoint's basic view.
        return ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC, JSONOutputType.EXTENDED, JSONOutputType.LINKED);
    }

    @PUT
    @Path("/integrate")
    @Produces("application/json")
    @Summary("Import new component versions")
    @Description("This command polls the source configuration for new component versions. "
            + "Add property name/value pairs as necessary - this can be "
            + "used to add specific versions.")
    @Template("INTEGRATE_JSON_TEMPLATE")
    public Response importVersions(String input) throws Exception {
        // The raw body is parsed here only to find the component for the permission check, and it
        // is passed unchanged to runComponentIntegration below.
        JSONObject submittedJson = new JSONObject(input);
        JSONResolver resolver = new JSONResolver(submittedJson);
        Component component = resolver.getComponent();
        // The resolved component is wrapped in a ComponentParam because the integration call takes
        // the parameter type rather than the component.
        ComponentParam componentParam = new ComponentParam(component);
        
        // Check permissions
        component.assertAction("Manage Versions");
        
        // If the permission check above throws, integration never starts.
        return Response.ok(ComponentResource.getInstance().runComponentIntegration(componentParam, input)).build();
    }

    @GET
    @Produces("application/json")
    @Summary("Get information about all components on the server")
    @Description("This command returns a JSON representation of all components on the server.")
    public JSONArray getComponents(
            @Description("Specify true (the default) to include active components") 
            @QueryParam("active") Boolean active,
            
            @Description("Specify true to include inactive components; the default is false") 
            @QueryParam("inactive") Boolean inactive) 
                  throws Exception {
        
        // Missing flags default to active only: active=true and inactive=false.
        if (active == null) {
            active = true;
        }
        
        if (inactive == null) {
            inactive = false;
        }
        
        List<Component> allComponents = new ArrayList<Component>(); 
        
        // Both flags true loads every component in one query; if both are false, neither branch
        // below runs and an empty array is returned.
        if (active && inactive) {
            allComponents = getComponentFactory().getAllComponents();
        }
        else {
            // The both-true case has already been handled, so at most one of these two branches
            // assigns the list.
            if (active) {
                allComponents = getComponentFactory().getAllActiveComponents();
            }
            if (inactive) {
                allComponents = getComponentFactory().getAllInactiveComponents();
            }
        }
        
        return ComponentResource.getInstance().toJSON(allComponents, new JSONOutputType[] { JSONOutputType.BASIC });
    }

    @PUT
    @Path("/create")
    @Produces("application/json")
    @Summary("Create a component")
    @Template("COMPONENT_JSON_TEMPLATE")
    public JSONObject createComponent(String input) throws Exception {
        // The whole body goes to saveComponent, which handles parsing and creation; this method
        // does no permission check of its own.
        return ComponentResource.getInstance().saveComponent(input);
    }


    @DELETE
    @Path("/removeEnvProp")
    @Produces("application/json")
    @Summary("Delete a component environment property")
    public void removeEnvironmentProperty(
            @Required @Description("Name or ID of the component") 
            @QueryParam("component") ComponentParam componentParam,

            @Required @Description("Name of the property to remove") 
            @QueryParam("name") String propName) 
                          throws Exception {
        Component component = componentParam.getValue();

        // Check permissions
        component.assertAction("Manage Properties");

        // Only definitions on the component's environment property sheet are considered.
        PropSheetDef epsDef = component.getEnvironmentPropSheetDef();
        PropDef propToRemove = epsDef.getPropDef(propName);
        // getPropDef gives null for an unknown name, which becomes a translatable error with %1 as
        // the property and %2 as the component name.
        if (propToRemove == null) {
            throw new TranslatableException("Could not find environment property %1 to remove from component %2",
                                            new Object[] { propName, component.getName() });
        }
        
        epsDef.removePropDef(propToRemove);
    }

    
    @PUT
    @Path("/addEnvProp")
    @Produces("application/json")
    @Summary("Create a component environment property")
    public void addEnvironmentProperty(
            @Required @Description("Name of the property") 
            @QueryParam("name") String propName,

            @Required @Description("ID of the component") 
            @QueryParam("component") ComponentParam componentParam,
            
            @Description("Label of the property") 
            @QueryParam("label") String propLabel,
            
            @Description("Default value") 
            @QueryParam("default") String propDefault,

            @Description("Description for the property") 
            @QueryParam("description") String propDescription,

            @Description("Whether the property is required") 
            @QueryParam("required") Boolean propIsRequired,
            
            @Description("A regular expression that specifies valid values for the property") 
            @QueryParam("pattern") String propPattern) 
                   throws Exception {
        Component component = componentParam.getValue();

        // Check permissions
        component.assertAction("Manage Properties");
        
        // New environment properties are always TEXT, and the label starts as the name so a label
        // is always present.
        PropDef newPropDef = component.getEnvironmentPropSheetDef().createPropDef(PropDefType.TEXT, propName);
        newPropDef.setLabel(propName);
        // Null checks alone decide what gets applied, so an empty query value is still set here,
        // unlike setComponentVersionPropDef, which ignores empty strings.
        if (propLabel != null) {
            newPropDef.setLabel(propLabel);
        }
        if (propDefault != null) {
            newPropDef.setDefaultValue(propDefault);
        }
        if (propDescription != null) {
            newPropDef.setDescription(propDescription);
        }
        
        // A Boolean query parameter is built with Boolean.valueOf, so any text other than "true"
        // (in any case) becomes false rather than null.
        if (propIsRequired != null) {
            newPropDef.setRequired(propIsRequired);
        }
        
        if (propPattern != null) {
            newPropDef.setPattern(propPattern);
        }
    }


    @PUT
    @Path("/propValue")
    @Produces("application/json")
    @Summary("Set a property on a component")
    @Template("SET_COMPONENT_PROP_JSON_TEMPLATE")
    public JSONObject setComponentProperty(String input) throws Exception {
        // name and component must be present in the body; value and isSecure are optional.
        CLIUtilities.assertNonEmptyInput(input);
        JSONObject inputJson = new JSONObject(input);
        CLIUtilities.checkRequiredJsonProperties(inputJson, "name", "component");
        String componentString = JSONUtilities.getStringFromJsonObject(inputJson, "component");
        String propValue = JSONUtilities.getStringFromJsonObject(inputJson, "value");
        String propName = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        Boolean isSecure = JSONUtilities.getBooleanFromJsonObject(inputJson, "isSecure");
        
        // The component is resolved from the string in the body, the same way a query parameter
        // would be.
        ComponentParam componentParam = new ComponentParam(componentString);
        
        Component component = componentParam.getValue(); 
        
        // Check permissions
        component.assertAction("Manage Properties");
            
        // A missing value is stored as the empty string, so the property is still set rather than
        // rejected.
        if (propValue == null) {
            propValue = StringUtils.EMPTY;
        }
        
        PropSheet templatePropSheet = component.getTemplatePropSheet();
        PropValue propValueObject = null;
        // A name that already exists on the template sheet is written there and isSecure is
        // ignored; any other name goes to the custom sheet.
        if (templatePropSheet.getPropValueNames().contains(propName)) {
            propValueObject = templatePropSheet.setPropValue(propName, propValue);
        }
        else {
            PropSheet propSheet = component.getCustomPropSheet();
            // The existing value object is read before the write below so that its secure flag can
            // be carried over.
            propValueObject = propSheet.getPropValueObject(propName);
            
            // An explicit isSecure wins; otherwise an existing property keeps its flag and a new
            // one is not secure. For example, updating an already secure property without isSecure
            // leaves it secure.
            if (isSecure == null) {
                if (propValueObject != null) {
                    isSecure = propValueObject.isSecure();
                }
                else {
                    isSecure = Boolean.FALSE;
                }
            }
            
            propValueObject = propSheet.setPropValue(propName, propValue);
            // The secure flag is applied after every write to the custom sheet, including updates
            // of an existing value.
            propValueObject.setSecure(isSecure);
        }
        return PropValueResource.getInstance().toJSON(
                    propValueObject, new JSONOutputType[] { JSONOutputType.BASIC });
    }


    @PUT
    @Path("/versionPropDefs")
    @Produces("application/json")
    @Summary("Set a version property for a component")
    @Description("Component version properties are available to each version of the component.")
    public JSONObject setComponentVersionPropDef(
            @Required @Description("Name or ID of the component") 
            @QueryParam("component") ComponentParam componentParam,
            
            @Required @Description("Name of the property to set") 
            @QueryParam("name") String propName,
            
            @Description("Description of the property") 
            @QueryParam("description") String propDescription,
            
            @Description("Whether the property is a required value on versions " 
                      + "(true/false, optional - defaults to false)") 
            @QueryParam("required") String propRequired,
            
            @Description("Label for the property when presented in forms. (Optional. " 
                    + "Defaults to the name.)")
             @QueryParam("label") String propLabel,
             
            @Description("Default value of the property definition") 
            @QueryParam("value") String propValue,

            @Description("Comma separated list of allowed values in SELECT or MULTI_SELECT properties")
            @QueryParam("allowedValues") String allowedValues,
            
            @Description("A regular expression to enforce that values for this property match a "
                    + "certain pattern. Leave blank to allow any values.")
             @QueryParam("pattern") String propValuePattern,

            @Description("The type of property definition; valid values are TEXT (the default), , " 
                    + "TEXTAREA, CHECKBOX, SELECT, MULTI_SELECT, DATETIME, and SECURE")
            @QueryParam("type") String type)
                    throws Exception {


        Component component = componentParam.getValue();
        
        // Check permissions
        component.assertAction("Manage Properties");
        
        // Works on the version property sheet, whose definitions apply to versions of this
        // component rather than to the component itself.
        PropSheetDef psDef = component.getVersionPropSheetDef();
        PropDef propDef = psDef.getPropDef(propName);
        // Set only when allowed values or a default were supplied in this call; it gates the
        // allowed-value check near the end.
        boolean checkDefaultValue = false;
        
        // An unknown name creates a TEXT definition labelled with its own name and adds it to the
        // sheet; the type may be changed further down.
        if (propDef == null) {
            propDef = new PropDef(psDef, propName);
            propDef.setType(PropDefType.TEXT);
            propDef.setLabel(propName);
            psDef.addPropDef(propDef);
        }
        
        // Empty and null are both treated as not supplied, so these fields can only be replaced,
        // never cleared, through this endpoint.
        if (!StringUtils.isEmpty(propLabel)) {
            propDef.setLabel(propLabel);
        }
        
        if (!StringUtils.isEmpty(propValuePattern)) {
            propDef.setPattern(propValuePattern);
        }
        
        if (!StringUtils.isEmpty(propRequired)) {
            // Boolean.valueOf gives true only for "true", in any case; any other non-empty text
            // makes the property not required.
            propDef.setRequired(Boolean.valueOf(propRequired));
        }
        
        if (!StringUtils.isEmpty(propDescription)) {
            propDef.setDescription(propDescription);
        }
        
        // A supplied list replaces all existing allowed values. Entries are trimmed, and empty
        // entries and repeats are dropped; each value is also used as its own label. For example,
        // " a, b,,a " yields a and b.
        if (!StringUtils.isEmpty(allowedValues)) {
            propDef.removeAllAllowedValues();
            
            Set<String> allowedValuesSet = new HashSet<String>();
            String[] splits = allowedValues.split(",");
            for (String split : splits) {
                split = split.trim();
                if (!split.isEmpty()) {
                    if (!allowedValuesSet.contains(split)) {
                        propDef.addAllowedValue(split, split);
                        checkDefaultValue = true;
                        allowedValuesSet.add(split);
                    }
                }
            }
        }
        
        // A missing type keeps the current one. Otherwise valueOf needs the exact enum name, so
        // "text" fails with IllegalArgumentException while "TEXT" works.
        if (StringUtils.isEmpty(type)) {
            type = propDef.getType().name();
        }
        // The type is set before the default is examined, so the DATETIME check and the
        // allowed-value check both see the new type.
        propDef.setType(PropDefType.valueOf(type));
        
        // A supplied default is trimmed and stored. For DATETIME it must parse as a long, for
        // example "1700000000000", or a translatable error is thrown.
        if (!StringUtils.isEmpty(propValue)) {
            checkDefaultValue = true;
            String propValueTrimmed = propValue.trim();
            propDef.setDefaultValue(propValueTrimmed);
            if (PropDefType.valueOf(type).equals(PropDefType.DATETIME)) {
                try {
                    Long.parseLong(propValueTrimmed);
                }
                catch (NumberFormatException e) {
                    throw new TranslatableException("\"" + propValueTrimmed 
                            + "\" must be formatted in milliseconds since Epoch.", new Object[0]);
                }
            }
        }
        else {
            // With no new default, an existing default is still trimmed, though this alone does
            // not trigger the allowed-value check.
            String defaultValue = propDef.getDefaultValue();
            if (!StringUtils.isEmpty(defaultValue)) {
                propDef.setDefaultValue(defaultValue.trim());
            }
        }
        
        /*
         * Check the default value against the allowed values
         */
        if (checkDefaultValue && propDef.getType().hasAllowedValues()) {
            // The check runs only when this call changed the allowed values or the default, and
            // only for types whose hasAllowedValues is true.
            List<PropDefAllowedValue> currAllowedValues = propDef.getAllowedValues();
            String defaultValue = propDef.getDefaultValue();

            // An empty default or an empty list passes. Otherwise the default must equal one
            // allowed value exactly, case included: with allowed values a and b, a default of "c"
            // is rejected.
            if (!defaultValue.isEmpty() && !currAllowedValues.isEmpty()) {
                boolean found = false;
                for (PropDefAllowedValue allowedValue : currAllowedValues) {
                    if (allowedValue.getValue().equals(defaultValue)) {
                        found = true;
                        break;
                    }
                }
                
                if (!found) {
                    throw new TranslatableException("Default value '%s' is not in the allowed values '%s'.", 
                            new Object[] { defaultValue, 
                            propDef.getAllowedValueStrings() });
                }
            }
        }

        
        // Returns the basic view of the definition as it stands after all the changes above.
        return new PropDefResource().toJSON(propDef, new JSONOutputType[] { JSONOutputType.BASIC });
    }


    @GET
    @Path("/getProperties")
    @Produces("application/json")
    @Summary("Get values for component properties")
    @Description("This command returns all component properties.")
    public JSONArray getComponentProperties(
            @Required @Description("Name or ID of the component") 
            @QueryParam("component") ComponentParam componentParam)
                    throws Exception {
        Component component = componentParam.getValue();
        // Lists only the custom property sheet; values on the template sheet are not included.
        PropSheet propSheet = component.getCustomPropSheet();
        List<PropValue> propValues = propSheet.getPropValueList();
        
        return PropValueResource.getInstance().toJSON(
                    propValues, new JSONOutputType[0]);
    }


    @GET
    @Path("/getProperty")
    @Summary("Get the value of a custom property on a component")
    @Produces("text/plain")
    public String getComponentProperty(
            @Required @Description("Name or ID of the component") 
            @QueryParam("component") ComponentParam componentParam,

            @Required @Description("Name of the property") 
            @QueryParam("name") String propertyName)
            
            throws Exception {
        
        Component component = componentParam.getValue();
        // A null from getSafePropValue is turned into a 404 whose body is the translated "Property
        // not found" message.
        String propValue = component.getCustomPropSheet().getSafePropValue(propertyName);
        if (propValue == null) {
            throw new WebApplicationException(
                    Response.status(Response.Status.NOT_FOUND)
                            .entity(TranslateUtil.i18n("Property not found: %1", new Object[] { propertyName }))
                            .build());
        }
        return propValue;
    }


    @PUT
    @Path("/teams")
    @Summary("Add a component to a team")
    public void addComponentToTeam(
            @Required @Description("Name or ID of the component") 
            @QueryParam("component") ComponentParam componentParam,

            @Required @Description("Name or ID of the team") 
            @QueryParam("team") TeamParam team, 
            
            @Description("Name of the type to use. "
                    + "Leave blank if you are using the type \"Standard Component\".")
            @QueryParam("type") String typeName) {
        // The component is resolved first so the permission check runs before the team mapping is
        // added.
        Component component = componentParam.getValue();
        
        // Check permissions
        component.assertAction("Manage Teams");
        
        // A null typeName is passed through as is; the parameter description ties a blank value to
        // the "Standard Component" type.
        SecuritySchemaHelper.getInstance().addTeamMapping(
                componentParam.getValue(), team.getValue(), typeName);
    }


    @DELETE
    @Path("/teams")
    @Summary("Remove a component from a team")
    public void removeComponentFromTeam(
            @Required @Description("Name or ID of the component") 
            @QueryParam("component") ComponentParam componentParam,

            @Required @Description("Name or ID of the team") 
            @QueryParam("team") TeamParam team,

            @Description("Name of the type to use. "
                    + "Leave blank if you are using the type \"Standard Component\".")
            @QueryParam("type") String typeName) {
        Component component = componentParam.getValue();
        
        // Check permissions
        component.assertAction("Manage Teams");
        
        // Mirrors addComponentToTeam: it checks the same permission and takes the same arguments
        // for the mapping.
        SecuritySchemaHelper.getInstance().removeTeamMapping(
                componentParam.getValue(), team.getValue(), typeName);
    }


    @GET
    @Path("/versions")
    @Summary("Get the versions of a component")
    @Description("By default, this command returns only active versions.")
    @Produces("application/json")
    public JSONArray getComponentVersions(
            @Required @Description("Name or ID of the component") 
            @QueryParam("component") ComponentParam componentParam,
            
            @Description("Specify true to include inactive versions; the default is false") 
            @QueryParam("inactive") boolean includeInactive,
            
            @Description("Specify a number greater than 0 to limit the number of results. If " +
                    "numResults is not specified, or is given to be < 1, no limit is applied.") 
            @QueryParam("numResults") int numResults)
                    throws Exception {
        
        Component component = componentParam.getValue();
        // When the query parameters are absent, includeInactive arrives as false and numResults as
        // 0, and both are passed unchanged to the factory.
        List<Version> versions = getComponentFactory().getVersionsForComponent(component, includeInactive, numResults);
        return VersionResource.getInstance().toJSON(versions, new JSONOutputType[0]);
    }


    @PUT
    @Path("/tag")
    @Summary("Add a tag to a component")
    public void addTagToComponent(
            @Required @Description("Name or ID of the component")
            @QueryParam("component") ComponentParam componentParam,
            
            @Required @Description("Name of the tag")
            @QueryParam("tag") String tagName,
            
            @Description("Hex representation of the color for the tag, such as FF0000. "
                    + "This parameter is used only if the tag is being created.")
            @QueryParam("color") String color,
            
            @Description("Description of the tag. This parameter is used only if the tag is being created.")
            @QueryParam("description") String description) {
        
        Component component = componentParam.getValue(); 
        
        // Check permissions
        component.assertAction("Edit Basic Settings");

        // Tags are looked up by name within the Component class, so a tag of the same name on
        // another type is not matched.
        Tag tag = getTagFactory().getTagForName(Component.class, tagName);
        
        // The description and color below are only used when the tag does not exist yet and has to
        // be created.
        if (description == null) {
            description = "";
        }

        // Anything other than exactly six hex digits falls back to FFFFFF. The stored color
        // gets a '#' prefix, so FF0000 becomes #FF0000.
        if (color == null || !color.matches("^[a-fA-F0-9]{6}$")) {
            color = "FFFFFF";
        }
        
        // An existing tag is reused as it is, so the color and description passed in are ignored.
        if (tag == null) {
            tag = getTagFactory().createTag(Component.class, tagName, '#' + color, description);
        }
        
        component.addTag(tag);
    }


    @DELETE
    @Path("/tag")
    @Summary("Delete a tag from a component")
    public void removeTagFromComponent(
            @Required @Description("Name or ID of the component")
            @QueryParam("component") ComponentParam componentParam,
            
            @Required @Description("Name of the tag")
            @QueryParam("tag") String tagName) {
        
        Component component = componentParam.getValue();
        
        // Check permissions
        component.assertAction("Edit Basic Settings");
        
        // The tag is looked up the same way as when adding, and whatever the lookup returns is
        // passed straight to removeTag.
        Tag tag = getTagFactory().getTagForName(Component.class, tagName);
        
        component.removeTag(tag);
    }


    @GET
    @Path("/tag")
    @Summary("Return all tags on a component")
    @Produces("application/json")
    public JSONArray getTagsOnComponent(
            @Required @Description("Name or ID of the component")
            @QueryParam("component") ComponentParam componentParam) throws Exception {
        Component component = componentParam.getValue();
        
        // Returns the basic view of each tag currently on the component.
        return new TagResource().toJSON(component.getTags(), new JSONOutputType[] { JSONOutputType.BASIC });
    }


    /**
     * The factory is looked up on every call rather than held in a field.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    
    /**
     * Like getTagFactory, this fetches the factory from FactoryLookup each time it is called.
     */
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
