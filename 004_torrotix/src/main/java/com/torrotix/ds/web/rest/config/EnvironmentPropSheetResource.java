/*
 * Serves the property sheet of one component in one environment at a requested version. Both GET
 * endpoints resolve the environment and component from path parameters and fetch the sheet with
 * getPropertiesForComponent. The first asks the inherited toJSON for ALL output, which is built
 * from the two overrides here: flat version metadata plus the full sheet rendered by
 * PropSheetResource. The second returns only the property values.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;

@Path("/deploy/environmentPropSheet")
public class EnvironmentPropSheetResource extends AbstractResource<PropSheet> {
    @Context UriInfo uriInfo;

    /**
     * Each call builds a fresh instance. An object made with new is not created by the JAX-RS
     * runtime, so uriInfo stays unset on it.
     */
    public static EnvironmentPropSheetResource getInstance() {
        return new EnvironmentPropSheetResource();
    }

    @Override
    protected JSONObject getBasicJSON(PropSheet target) throws Exception {
        // Flattens the sheet's persistence data into top-level fields: relative version, version
        // count, commit and path, alongside the sheet id.
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("versionCount", target.getPersistenceData().getVersionCount());
        result.put("commit", target.getPersistenceData().getCommit());
        result.put("path", target.getPersistenceData().getPath());

        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(PropSheet target) throws Exception {
        JSONObject result = new JSONObject();

        // Full rendering, properties included, is delegated to PropSheetResource with ALL output
        // and nested under "propSheet".
        JSONObject propSheetJson = PropSheetResource.getInstance()
            .toJSON(target, new JSONOutputType[] { JSONOutputType.ALL });

        result.put("propSheet", propSheetJson);
        return result;
    }

    /**
     * Example path: /deploy/environmentPropSheet/{environmentId}/{componentId}/{version}. If the
     * version segment cannot be converted to an Integer, JAX-RS answers 404 instead of calling
     * this method.
     */
    @GET
    @Path("/{environmentId}/{componentId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getEnvironmentPropSheet(@PathParam("environmentId") EnvironmentParam environmentParam,
                                              @PathParam("componentId") ComponentParam componentParam,
                                              @PathParam("version") Integer version)
            throws Exception {
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();

        // The version from the path is passed through unchanged, so what it selects depends
        // entirely on getPropertiesForComponent.
        PropSheet propSheet = environment.getPropertiesForComponent(component, version);
        return toJSON(propSheet, JSONOutputType.ALL);
    }

    @GET
    @Path("/{environmentId}/{componentId}/{version}/properties")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getEnvironmentPropSheetProperties(@PathParam("environmentId") EnvironmentParam environmentParam,
                                                        @PathParam("componentId") ComponentParam componentParam,
                                                        @PathParam("version") Integer version)
            throws Exception {
        JSONObject result = new JSONObject();

        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();

        PropSheet propSheet = environment.getPropertiesForComponent(component, version);

        // Only the property values are returned, under "properties", without the version metadata
        // or sheet details of the endpoint above.
        result.put("properties", PropSheetResource.getInstance().getPropValues(propSheet));
        return result;
    }
}
