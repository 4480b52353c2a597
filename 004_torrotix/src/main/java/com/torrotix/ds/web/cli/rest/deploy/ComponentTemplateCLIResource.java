/*
 * JAX-RS endpoints under /componentTemplate for component templates. They list every template in
 * BASIC form, create a template from submitted JSON, and add or remove a template's team mapping
 * through SecuritySchemaHelper. Creation adds an empty properties object when one is missing,
 * requires a non-empty name, and then forwards the whole JSON document to
 * ComponentTemplateResource to be saved. The static template, built at class load, shows the input
 * shape that the create endpoint expects.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.web.param.deploy.ComponentTemplateParam;
import com.torrotix.ds.web.rest.config.ComponentTemplateResource;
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
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * ComponentTemplate's REST resource
 */
@Path("/componentTemplate")
@Summary("Resources for working with component templates.")
public class ComponentTemplateCLIResource {

    public ComponentTemplateCLIResource() {
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Summary("Get information about all component templates on the server")
    @Description("This command returns a JSON representation of all component templates.")
    public JSONArray getComponentTemplates()
            throws Exception {

        // Fetches every template from the factory with no filtering and renders the list in BASIC
        // form.
        List<ComponentTemplate> allComponentTemplates = getComponentTemplateFactory().getAllComponentTemplates();
        return ComponentTemplateResource.getInstance().toJSON(allComponentTemplates, JSONOutputType.BASIC);
    }

    /**
     * Expects a body shaped like COMPONENT_TEMPLATE_JSON_TEMPLATE and returns the JSON that
     * saveComponentTemplate produces.
     */
    @PUT
    @Path("/create")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Create a component template from a JSON file")
    @Template("COMPONENT_TEMPLATE_JSON_TEMPLATE")
    public JSONObject createComponentTemplate(String input)
            throws Exception {

        JSONObject submittedJson = new JSONObject(input);
        // A missing properties object is replaced with an empty one, so the save always sees a
        // properties key.
        if (JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties") == null){
            submittedJson.put("properties", new JSONObject());
        }
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        // An empty name is rejected the same way as a missing one.
        if (name == null || "".equals(name)) {
            throw new RuntimeException("Name is required.");
        }

        // Unlike component process creation, every submitted key is forwarded unchanged, not just
        // a whitelisted subset.
        return ComponentTemplateResource.getInstance().saveComponentTemplate(submittedJson.toString());
    }

    /**
     * Both params resolve a name or ID to the template and team. typeName is passed through
     * unchanged and is null when the query parameter is omitted.
     */
    @PUT
    @Path("/teams")
    @Summary("Add a component template to a team")
    public void addComponentTemplateToTeam(
            @Required @Description("Name or ID of the component template")
                @QueryParam("componentTemplate") ComponentTemplateParam componentTemplateParam,
            @Required @Description("Name or ID of the team") @QueryParam("team") TeamParam teamParam,
            @Description("Name of the type to use. Leave blank if you are using the type \"Standard Component Template\".")
            @QueryParam("type") String typeName)
    {
        // The resolved template and team objects, not the raw query strings, are what the mapping
        // receives.
        SecuritySchemaHelper.getInstance().addTeamMapping(
                componentTemplateParam.getValue(), teamParam.getValue(), typeName);
    }

    @DELETE
    @Path("/teams")
    @Summary("Remove a component template from a team")
    public void removeComponentTemplateFromTeam(
            @Required @Description("Name or ID of the component template")
                @QueryParam("componentTemplate") ComponentTemplateParam componentTemplateParam,
            @Required @Description("Name or ID of the team") @QueryParam("team") TeamParam teamParam,
            @Description("Name of the type to use. Leave blank if you are using the type \"Standard Component Template\".")
            @QueryParam("type") String typeName)
    {
        // Mirrors addComponentTemplateToTeam, taking the same three inputs and calling
        // removeTeamMapping instead.
        SecuritySchemaHelper.getInstance().removeTeamMapping(
                componentTemplateParam.getValue(), teamParam.getValue(), typeName);
    }

    /**
     * Looks the factory up on each call instead of caching it in a field.
     */
    private ComponentTemplateFactory getComponentTemplateFactory(){
        return FactoryLookup.getComponentTemplateFactory();
    }

    /**
     * The default JSON template for a component template.
     *
     * Description:
     * Component template name or ID
     * Component template description
     * Name of the source configuration type
     * Component type: "STANDARD" or "ZOS"
     * Properties for the source configuration:
     *    Source configuration plugin property name
     * Property value
     */
    public static final JSONObject COMPONENT_TEMPLATE_JSON_TEMPLATE;

    static {
        try {
            // The values are placeholder text. The nested properties object shows how a source
            // configuration property name maps to its value.
            COMPONENT_TEMPLATE_JSON_TEMPLATE = new JSONObject()
                .put("name","Component template name or ID")
                .put("description","Component template description")
                .put("sourceConfigPluginName","Name of the source configuration type")
                .put("componentType","STANDARD or ZOS")
                .put("properties", new JSONObject().put("Source configuration plugin property name","Property value"));
        } catch (JSONException e) {
            // Rethrowing here makes a template build failure abort class initialization.
            throw new RuntimeException(e);
        }
    }

}
