/*
 * Adapts the generic plugin resource to source-config plugins. It supplies the loader for a staged
 * plugin file and the plugin factory. It also builds the JSON that describes a plugin's two
 * property sheets, the component sheet and the import sheet. An extra endpoint lists the names of
 * components that use a given plugin, guarded by the "Manage Plugins" action permission.
 */
package com.torrotix.ds.web.rest.plugin;

import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.PluginFactory;
import com.torrotix.ds.plugin.PluginLoader;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.plugin.source.SourceConfigPluginLoader;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.web.param.plugin.SourceConfigPluginParam;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/plugin/sourceConfigPlugin")
public class SourceConfigPluginResource
extends PluginResource<SourceConfigPlugin, SourceConfigPluginParam> {

    /**
     * Wraps the staged plugin file in a SourceConfigPluginLoader; an IOException from it
     * propagates to the caller in the base resource.
     */
    @Override
    protected PluginLoader<SourceConfigPlugin> buildPluginLoader(File stagePluginFile) throws IOException {
        return new SourceConfigPluginLoader(stagePluginFile);
    }

    @Override
    protected PluginFactory<SourceConfigPlugin> getPluginFactory() {
        return getSourceConfigPluginFactory();
    }

    /**
     * Linked view: both property sheet definitions in BASIC form, through the shared
     * PropSheetDefResource instance.
     */
    @Override
    protected JSONObject getLinkedJSON(SourceConfigPlugin plugin) throws Exception {
        JSONObject result = new JSONObject();
        result.put("componentPropSheetDef", PropSheetDefResource.getInstance().toJSON(
                        plugin.getComponentPropSheetDef(), JSONOutputType.BASIC));
        result.put("importPropSheetDef", PropSheetDefResource.getInstance().toJSON(
                        plugin.getImportPropSheetDef(), JSONOutputType.BASIC));
        return result;
    }

    /**
     * Extended view: the individual property definitions of the component sheet and of the import
     * sheet, under separate keys.
     */
    @Override
    protected JSONObject getExtendedJSON(SourceConfigPlugin plugin) throws Exception {
        JSONObject result = new JSONObject();
        result.put("componentPropDefs",
                   PropSheetDefResource.getInstance().getPropDefs(plugin.getComponentPropSheetDef()));

        result.put("importPropDefs",
                PropSheetDefResource.getInstance().getPropDefs(plugin.getImportPropSheetDef()));
        return result;
    }

    /**
     * The plugin is resolved from the path parameter before the permission check runs; the reply
     * is a plain JSON array of component names in the order the factory returns them.
     */
    @GET
    @Path("{sourceConfigPluginParam}/components")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllComponentsUsingPlugin(
            @PathParam("sourceConfigPluginParam") SourceConfigPluginParam pluginParam) throws Exception {

        SourceConfigPlugin plugin = pluginParam.getValue();
        SecuritySchemaHelper.getInstance().assertAction("Manage Plugins");
        List<String> componentNames = getSourceConfigPluginFactory().getAllComponentNamesForSourceConfig(plugin);
        return new JSONArray(componentNames);
    }

    private SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return FactoryLookup.getSourceConfigPluginFactory();
    }
}
