package com.torrotix.ds.web.rest.integration.pattern;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.web.param.integration.pattern.PatternIntegrationProviderParam;

import java.util.Iterator;

import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Connections to blueprint designer servers (pattern integration providers), saved from JSON and
 * deleted. The JSON is {"name", "description", "properties": {"landscaperUrl",
 * "useAdminCredentials", "landscaperUser", "landscaperPassword"}}; the password is never sent
 * back. These are system settings, so every call needs the "Settings Tab" action.
 */
@Path("/integration/pattern")
public class PatternIntegrationProviderResource extends AbstractResource<PatternIntegrationProvider> {

    private static final String PASSWORD_PROPERTY = "landscaperPassword";
    private static final String MASKED_PASSWORD = "****";

    /**
     * Returns a new instance on every call; the class keeps no state.
     */
    public static PatternIntegrationProviderResource getInstance() {
        return new PatternIntegrationProviderResource();
    }

    /**
     * Creates the provider named in the JSON, or updates it when one of that name exists. A
     * password of "****" keeps the stored one.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveIntegrationProvider(String input) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        JSONObject properties = submittedJson.optJSONObject("properties");

        PatternIntegrationProvider provider = getFactory().getIntegrationProviderForName(name);
        if (provider == null) {
            provider = getFactory().createIntegrationProvider(name);
        }
        provider.setDescription(description);

        if (properties != null) {
            PropSheet propSheet = provider.getPropSheet();
            Iterator<?> keys = properties.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = properties.isNull(key) ? null : properties.getString(key);
                if (PASSWORD_PROPERTY.equals(key) && MASKED_PASSWORD.equals(value)) {
                    continue;
                }
                propSheet.setPropValue(key, value);
            }
        }

        return toJSON(provider, JSONOutputType.BASIC);
    }

    /**
     * @param nameOrId the provider's id or name; an unknown one gives 404
     */
    @DELETE
    @Path("{integrationProvider}")
    public Response deleteIntegrationProvider(@PathParam("integrationProvider") String nameOrId)
            throws JSONException {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        PatternIntegrationProvider provider = new PatternIntegrationProviderParam(nameOrId).getValue();
        getFactory().delete(provider);
        return Response.ok().build();
    }

    @Override
    protected JSONObject getBasicJSON(PatternIntegrationProvider provider) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", provider.getId());
        result.put("name", provider.getName());
        result.put("description", provider.getDescription());
        JSONObject properties = new JSONObject();
        properties.put("landscaperUrl", provider.getUrl());
        properties.put("useAdminCredentials", provider.useAdminCredentials());
        properties.put("landscaperUser", provider.getUsername());
        if (provider.getPassword() != null) {
            properties.put(PASSWORD_PROPERTY, MASKED_PASSWORD);
        }
        result.put("properties", properties);
        return result;
    }

    private PatternIntegrationProviderFactory getFactory() {
        return FactoryLookup.getPatternIntegrationProviderFactory();
    }
}
