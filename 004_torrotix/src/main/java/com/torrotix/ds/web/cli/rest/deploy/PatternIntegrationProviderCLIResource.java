/*
 * Exposes command-line REST endpoints that create and delete blueprint designer integration
 * providers. Creation parses the submitted JSON and checks that a name and a server URL are
 * present. When admin credentials are requested, it also checks that a user and password are
 * present. It then hands the whole JSON text to PatternIntegrationProviderResource for saving.
 * Deletion passes the name or ID straight to that same resource. The static template object is
 * both the example shown to callers and the format hint placed in validation errors.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.web.rest.integration.pattern.PatternIntegrationProviderResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/patternIntegrationProviderCLI")
@Summary("Resources for creating, editing, and deleting connections to the blueprint designer.")
public class PatternIntegrationProviderCLIResource {

    public final static JSONObject BLUEPRINT_DESIGNER_JSON_TEMPLATE;
    static {
        try {
            BLUEPRINT_DESIGNER_JSON_TEMPLATE = new JSONObject()
            .put("name", "Blueprint Designer name or ID")
            .put("description", "Description")
            .put("properties", new JSONObject()
                .put("landscaperUrl", "URL of Landscaper server")
                .put("useAdminCredentials", "Boolean value true/false")
                .put("landscaperUser", "Landscaper username if useAdminCredentials is true")
                .put("landscaperPassword", "Landscaper password if useAdminCredentials is true")
            );
        }
        catch (JSONException e) {
            // A static initializer cannot throw checked exceptions, so the JSONException is
            // wrapped. Class initialization then fails instead of leaving the final field
            // unassigned.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Builds a new instance on every call. The class keeps no instance state, so instances are
     * interchangeable.
     */
    public static PatternIntegrationProviderCLIResource getInstance() {
        return new PatternIntegrationProviderCLIResource();
    }

    @PUT
    @Path("/createBlueprint")
    @Produces({"application/json"})
    @Summary("Create a blueprint designer integration from a JSON file")
    @Template("BLUEPRINT_DESIGNER_JSON_TEMPLATE")
    public JSONObject createBlueprintDesignerIntegration(String input) throws Exception {
        // get data from the input JSON
        JSONObject submittedJson = new JSONObject(input);
        // These locals keep their null or false defaults unless the matching keys are read below.
        // Validation then treats any unread value as missing.
        String name = null, url = null, username = null, password = null;
        boolean useAdmin = false;
        boolean valid = false;
        
        name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        // The input must contain "properties" as a JSON object. Jettison's get throws
        // JSONException when the key is absent, and the cast fails when the value is not an
        // object.
        JSONObject properties = (JSONObject) submittedJson.get("properties");
        // An empty properties object skips every lookup, so url stays null and the request is
        // rejected as invalid.
        if (properties.length() != 0) {
            url = JSONUtilities.getStringFromJsonObject(properties, "landscaperUrl");
            useAdmin = JSONUtilities.getBooleanFromJsonObject(properties, "useAdminCredentials");
            // Username and password are read only when useAdminCredentials is true. Otherwise
            // validation ignores them, though they still travel inside the forwarded JSON.
            if (useAdmin) {
                username = JSONUtilities.getStringFromJsonObject(properties, "landscaperUser");
                password = JSONUtilities.getStringFromJsonObject(properties, "landscaperPassword");
            }
        }
        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(url)) {
          if (useAdmin) {
              if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
                  valid = true;
              }
          }
          else {
              valid = true;
          }
        }
        // Send to PatternIntegrationProviderResource if valid
        if (valid) {
            // The submitted object is re-serialized as a whole, not as a filtered copy, so keys
            // beyond the template reach the save call unchanged.
            return PatternIntegrationProviderResource.getInstance().saveIntegrationProvider(submittedJson.toString());
        }
        // Throw error if invalid
        else {
            // The template is passed as the %s argument, and the status is set to 400. An invalid
            // request therefore comes back as a client error that shows the expected format.
            throw new TranslatableException("Use appropriate format: %s", new Object[]{BLUEPRINT_DESIGNER_JSON_TEMPLATE.toString()}).setStatus(400);
        }
    }

    /**
     * Remove a blueprint designer integration.
     * @param nameOrId UUID or name of the blueprint pattern integration.
     */
    @DELETE
    @Path("/deleteBlueprint")
    @Summary("Delete a blueprint designer integration")
    @Produces({"text/plain"})
    public Response deleteBlueprintDesignerIntegration(
            @Required
            @Description("UUID or Name of the Blueprint Pattern Integration")
            @QueryParam("patternIntegration") String nameOrId)
            throws JSONException {
        // nameOrId is forwarded without being checked here. Whether it is taken as a UUID or a
        // name is decided by the delegate.
        return PatternIntegrationProviderResource.getInstance().deleteIntegrationProvider(nameOrId);
    }
}
