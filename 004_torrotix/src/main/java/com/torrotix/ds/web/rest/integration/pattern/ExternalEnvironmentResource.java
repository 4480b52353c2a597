/*
 * Builds the flat JSON of one external environment for the REST layer: its own id, external id,
 * name and creation date, then the external blueprint and configuration it was made from, then the
 * pattern integration provider behind it when one is linked. The method only reads getters and
 * adds no derived values.
 */
package com.torrotix.ds.web.rest.integration.pattern;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;

import org.codehaus.jettison.json.JSONObject;

/**
 * JSON of the environments that a blueprint designer made for an environment of this server. The
 * blueprint and configuration fields carry the names under which the environment form submits
 * them.
 */
public class ExternalEnvironmentResource extends AbstractResource<ExternalEnvironment> {

    /**
     * Each call fills a new object, so no state is shared between calls or environments.
     */
    @Override
    protected JSONObject getBasicJSON(ExternalEnvironment extEnvironment) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", extEnvironment.getId());
        result.put("externalId", extEnvironment.getExternalId());
        result.put("name", extEnvironment.getName());
        result.put("dateCreated", extEnvironment.getDateCreated());
        result.put("blueprintId", extEnvironment.getExternalBlueprintId());
        result.put("blueprintName", extEnvironment.getExternalBlueprintName());
        result.put("blueprintVersion", extEnvironment.getExternalBlueprintVersion());
        result.put("blueprintURL", extEnvironment.getExternalBlueprintUrl());
        result.put("configId", extEnvironment.getExternalConfigurationId());
        result.put("configName", extEnvironment.getExternalConfigurationName());
        result.put("configVersion", extEnvironment.getExternalConfigurationVersion());
        // The two provider keys are written only when a provider is linked, so clients must treat
        // them as optional; calling getId without this check would throw on an unlinked
        // environment.
        PatternIntegrationProvider provider = extEnvironment.getLandscaperIntegrationProvider();
        if (provider != null) {
            result.put("integrationProviderId", provider.getId());
            result.put("integrationProviderName", provider.getName());
        }
        return result;
    }
}
