/*
 * REST resource under /deploy/configTemplate for a component's named configuration templates. It
 * can read one version by component, name and number, or return the data a component process
 * request should use, which is pinned by the parent application request's snapshot when there is
 * one. It can also create or update with an optimistic version check, mark deleted, and import
 * from exported JSON. Saving and deleting require the "Manage Configuration Templates" action on
 * the component. JSON comes in basic, linked (owning component) and export views.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplate;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.ComponentProcessRequestParam;

import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

@Path("/deploy/configTemplate")
public class ConfigTemplateResource extends AbstractResource<ConfigTemplate> { 
    @Context
    UriInfo uriInfo;

    public static ConfigTemplateResource getInstance() {
        return new ConfigTemplateResource();
    }

    @Override
    protected JSONObject getBasicJSON(ConfigTemplate target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("data", target.getData());
        result.put("componentId", target.getComponentId());
        // versionCount is the token that saveConfigTemplate compares with the client's
        // previousVersion.
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("versionCount", target.getPersistenceData().getVersionCount());
        result.put("commit", target.getPersistenceData().getCommit());
        result.put("path", target.getPersistenceData().getPath());

        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(ConfigTemplate target) throws Exception {
        JSONObject result = new JSONObject();

        UUID componentId = target.getComponentId();
        Component component = getComponentFactory().getComponentForId(componentId);
        result.put("component", ComponentResource.getInstance().toJSON(
                component, JSONOutputType.BASIC, JSONOutputType.SECURITY));

        return result;
    }

    @Override
    protected JSONObject getExportJSON(ConfigTemplate target) throws Exception {
        // Starts from the basic view, turns a null name into "", and removes the id, component and
        // version fields, leaving name, data and path. importConfigTemplate reads name and data
        // from this shape.
        JSONObject result = getBasicJSON(target);

        result.put("name", StringUtils.trimToEmpty(target.getName()));

        result.remove("id");
        result.remove("componentId");
        result.remove("version");
        result.remove("versionCount");
        result.remove("commit");

        return result;
    }

    @GET
    @Path("/{componentId}/{name}/{version}")
    @Produces("application/json")
    public JSONObject getConfigTemplate(
            @PathParam("componentId") ComponentParam componentParam,
            @PathParam("name") String name,
            @PathParam("version") Integer version) throws Exception {

        Component component = componentParam.getValue();
        ConfigTemplate configTemplate = getConfigTemplateFactory().getConfigTemplate(component,
                name, version);

        return toJSON(configTemplate, JSONOutputType.ALL);
    }

    @GET
    @Path("/byRequest/{requestId}/{name}")
    @Produces("application/json")
    public String getConfigTemplateByRequest(
            @PathParam("requestId") ComponentProcessRequestParam requestParam,
            @PathParam("name") String name) throws Exception {

        ComponentProcessRequest request = requestParam.getValue();

        Component component = request.getComponent();
        component.assertRead();

        // The latest template is fetched first so that its persistence path can be looked up in a
        // snapshot.
        ConfigTemplate configTemplate = getConfigTemplateFactory().getConfigTemplate(component, name);

        // When the request runs under an application process with a snapshot, the template version
        // recorded for its path in that snapshot replaces the latest one. Without a parent request
        // or snapshot, the latest data is returned.
        ApplicationProcessRequest parentRequest = request.getParentRequest();
        if (parentRequest != null) {
            Snapshot snapshot = parentRequest.getSnapshot();
            if (snapshot != null) {
                String path = configTemplate.getPersistenceData().getPath();
                Integer version = snapshot.getConfigurationVersionForPath(path);
                configTemplate = getConfigTemplateFactory().getConfigTemplate(component, name, version);
            }
        }

        // Returns the raw template text, not a JSON rendering.
        return configTemplate.getData();
    }
    
    @PUT
    @Produces("application/json")
    public Response saveConfigTemplate(String input) throws Exception {
        // The input needs name, componentId and data. previousVersion is read only when an
        // existing template is updated, and must then be non-null.
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        UUID componentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "componentId");
        Integer previousVersion = JSONUtilities.getIntegerFromJsonObject(submittedJson, "previousVersion");
        String data = JSONUtilities.getStringFromJsonObject(submittedJson, "data");

        return saveConfigTemplate(name, componentId, previousVersion, data);
    }

    protected Response saveConfigTemplate(String name, UUID componentId, Integer previousVersion,
            String data) throws Exception {
        Component component = getComponentFactory().getComponentForId(componentId);
        component.assertAction("Manage Configuration Templates");

        Response response;
        ConfigTemplate existingTemplate = getConfigTemplateFactory().getConfigTemplate(component,
                name);
        // A missing template or one marked deleted is created anew, with no version check.
        if (existingTemplate == null || existingTemplate.getPersistenceData().isDeleted()) {
            // create
            ConfigTemplate newConfigTemplate = getConfigTemplateFactory().createConfigTemplate(
                    component, name, data);
            response = Response.ok(toJSON(newConfigTemplate)).build();
        }
        else {
            // Optimistic check against the stored versionCount. A client that loaded the template
            // at versionCount 3 sends 3. If another save has since raised it to 4, the client gets
            // 409 Conflict and nothing is written.
            if (existingTemplate.getPersistenceData().getVersionCount() == previousVersion.intValue()) {
                existingTemplate.setData(data);
                response = Response.ok(toJSON(existingTemplate)).build();
            }
            else {
                response = Response.status(Response.Status.CONFLICT).build();
            }
        }

        return response;
    }


    @DELETE
    @Path("/{componentId}/{name}")
    @Produces("application/json")
    public void deleteConfigTemplate(
            @PathParam("componentId") ComponentParam componentParam,
            @PathParam("name") String name) 
            throws Exception {
        Component component = componentParam.getValue();
        component.assertAction("Manage Configuration Templates");

        ConfigTemplate configTemplate = getConfigTemplateFactory().getConfigTemplate(component,
                name);
        // Deletion only sets the flag, and saveConfigTemplate then treats the template as absent.
        configTemplate.getPersistenceData().setDeleted(true);
    }

    /**
     * Creates the template if no template with this name exists, or else overwrites its data.
     * Unlike saveConfigTemplate, this path checks no permission or version, and a template marked
     * deleted is updated in place with its flag unchanged.
     */
    public void importConfigTemplate(JSONObject json, Component component) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(json, "name");
        String data = JSONUtilities.getStringFromJsonObject(json, "data");
        ConfigTemplate configTemp = getConfigTemplateFactory().getConfigTemplate(component, name);

        if (configTemp == null) {
            configTemp = getConfigTemplateFactory().createConfigTemplate(component, name, data);
        }
        else {
            configTemp.setData(data);
        }
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    private ConfigTemplateFactory getConfigTemplateFactory() {
        return FactoryLookup.getConfigTemplateFactory();
    }
}
