/*
 * Converts resource-discovery workflow activities to and from JSON and builds the palette entries
 * that offer them. The two fromJSON paths differ in how they find the command. The two-argument
 * form reads its UUID directly from "command". The one-argument form ignores that key and resolves
 * the command by plugin name and command name. Both JSON builders share the base fields from
 * getBaseJSON, while the export form adds trimmed plugin and command names. For traces, the base
 * trace JSON is extended with the compared resource, looked up by the recorded id, plus the log
 * reference and action type.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.Plugin;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.subsys.deploy.workflow.activity.ResourceDiscoveryActivity;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.rest.resource.ResourceResource;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ResourceDiscoveryActivityResource extends 
        AbstractActivityResource<ResourceDiscoveryActivity> {
    
    
    /**
     * Each call returns a new instance, which looks up its own resource factory on construction.
     */
    public static ResourceDiscoveryActivityResource getInstance(){
        return new ResourceDiscoveryActivityResource();
    }
    
    /**
     * Used only by traceToJSON to load the resource named in a trace.
     */
    private final ResourceFactory resourceFactory = FactoryLookup.getResourceFactory();
    
    @Override
    protected ResourceDiscoveryActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String resourceParamString = JSONUtilities.getStringFromJsonObject(activityJsonObject, 
                "resource");
        String commandType = JSONUtilities.getStringFromJsonObject(activityJsonObject, 
                "commandType");
        String actionType = JSONUtilities.getStringFromJsonObject(activityJsonObject, "actionType");
        // This is the id that getBaseJSON writes as a string under "command".
        UUID commandId = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "command");
        
        return new ResourceDiscoveryActivity(name, resourceParamString, commandId, 
                commandType, actionType);
    }

    @Override
    protected ResourceDiscoveryActivity fromJSON(JSONObject activityJsonObject) 
            throws Exception {
        
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String resourceParamString = JSONUtilities.getStringFromJsonObject(activityJsonObject, 
                "resource");
        String commandType = JSONUtilities.getStringFromJsonObject(activityJsonObject, 
                "commandType");
        String actionType = JSONUtilities.getStringFromJsonObject(activityJsonObject, "actionType");
        String commandName = JSONUtilities.getStringFromJsonObject(activityJsonObject, 
                "commandName");
        String pluginName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "pluginName");
        
        // Picks the newest plugin with this name that offers the named command, then takes that
        // command's id. The id therefore reflects this server's plugins rather than the "command"
        // value in the input.
        AutomationPlugin plugin = getAutomationPluginFactory().
                getLatestPluginByNameWithCommand(pluginName, commandName);
        Command command = plugin.getCommandByName(commandName);
        UUID commandId = command.getId();
        
        return new ResourceDiscoveryActivity(name, resourceParamString, commandId, 
                commandType, actionType);
    }

    @Override
    protected String getSimpleType() {
        return "resourceDiscovery";
    }

    @Override
    protected JSONObject getBasicJSON(ResourceDiscoveryActivity activity) throws Exception {
        JSONObject result = getBaseJSON(activity);
        result.put("name", activity.getName());
        // The basic form names the command but not its plugin; the export form adds the plugin so
        // the one-argument fromJSON can resolve it again.
        result.put("commandName", activity.getCommand().getName());
        return result;
    }

    @Override
    protected JSONObject getExportJSON(ResourceDiscoveryActivity activity)
            throws Exception {
        JSONObject result = getBaseJSON(activity);
        Command command = activity.getCommand();
        Plugin plugin = command.getPlugin();
        // Values are trimmed to empty, so null names are exported as "" rather than left out.
        result.put("name", StringUtils.trimToEmpty(activity.getName()));
        result.put("pluginName", StringUtils.trimToEmpty(plugin.getName()));
        result.put("commandName", StringUtils.trimToEmpty(command.getName()));
        return result;
    }

    /**
     * These fields are shared by the basic and export forms. "commandType" comes from
     * activity.getType(), and the command id is written as a string so it can be read back as a
     * UUID.
     */
    private JSONObject getBaseJSON(ResourceDiscoveryActivity activity) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("commandType", activity.getType());
        result.put("actionType", activity.getActionType());
        result.put("command", activity.getCommandId().toString());
        result.put("resource", activity.getResourceStringParam());
        result.put("logReferenceId", activity.getLogReferenceId());
        return result;
    }
    
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        // The resource is attached only when the trace recorded "resourceCompareId". A malformed
        // id string makes UUID.fromString throw IllegalArgumentException.
        String resourceId = activityTrace.getPropertyValue("resourceCompareId");
        if (resourceId != null) {
            UUID id = UUID.fromString(resourceId);
            Resource resource = resourceFactory.getResourceForId(id);
            // The resource is emitted in the BASIC output type, not its full form.
            json.put("resource", ResourceResource.getInstance().toJSON(resource, JSONOutputType.BASIC));
        }
        json.put("logReferenceId", activityTrace.getPropertyValue("logReferenceId"));
        json.put("actionType", activityTrace.getPropertyValue("actionType"));
        return json;
    }

    /**
     * Appends entries to the caller's array, driven by which plugin command types are available.
     * The folder is added only if at least one type exists. Its children array is attached before
     * it is filled, so tasks added later still appear under it. With only AUTO_CONFIGURE
     * available, the folder holds Compare and Update. With only APPLY_CONFIGURATION, it holds
     * Apply. With neither, nothing is appended.
     */
    public void addResourceDiscoveryActivitiesToJSON(JSONArray json) throws JSONException {
        AutomationPluginFactory pluginFactory = getAutomationPluginFactory();
        PluginCommandType applyType = PluginCommandType.APPLY_CONFIGURATION;
        PluginCommandType configureType = PluginCommandType.AUTO_CONFIGURE;
        boolean applyAvailable = pluginFactory.isCommandOfTypeAvailable(applyType);
        boolean configureAvailable = pluginFactory.isCommandOfTypeAvailable(configureType);
        
        // Paths are built from this untranslated base and English step labels, while the displayed
        // names go through TranslateUtil.
        final String resourceDiscoverBase = "Configuration Discovery";
        
        JSONArray resourceDiscoverySteps = new JSONArray();
        
        if (configureAvailable || applyAvailable) {
            JSONObject resourceDiscoveryFolder = new JSONObject();
            resourceDiscoveryFolder.put("name", TranslateUtil.getInstance().getValue(
                    "Configuration Discovery"));
            resourceDiscoveryFolder.put("type", "folder");
            resourceDiscoveryFolder.put("children", resourceDiscoverySteps);
            resourceDiscoveryFolder.put("path", resourceDiscoverBase);
            json.put(resourceDiscoveryFolder);
        }
        
        if (configureAvailable) {
            JSONObject liveCompareTask = new JSONObject();
            // Every task uses this resource's simple type, so all three differ only in commandType
            // and actionType.
            liveCompareTask.put("type", getSimpleType());
            liveCompareTask.put("name", TranslateUtil.getInstance().getValue(
                    "Compare with Live Configuration"));
            liveCompareTask.put("path", resourceDiscoverBase + "/Compare with Live Configuration");
            liveCompareTask.put("commandType", configureType.toString());
            liveCompareTask.put("actionType", ResourceDiscoveryActivity.ResourceDiscoveryActionType.COMPARE);
            resourceDiscoverySteps.put(liveCompareTask);
            
            JSONObject liveUpdateTask = new JSONObject();
            liveUpdateTask.put("type", getSimpleType());
            liveUpdateTask.put("name", TranslateUtil.getInstance().getValue(
                    "Update from Live Configuration"));
            liveUpdateTask.put("path", resourceDiscoverBase + "/Update from Live Configuration");
            liveUpdateTask.put("commandType", configureType.toString());
            liveUpdateTask.put("actionType", ResourceDiscoveryActivity.ResourceDiscoveryActionType.UPDATE);
            resourceDiscoverySteps.put(liveUpdateTask);
        }
        
        // The apply task uses APPLY_CONFIGURATION, unlike the two tasks above, which use
        // AUTO_CONFIGURE.
        if (applyAvailable) {
            JSONObject liveApplyTask = new JSONObject();
            liveApplyTask.put("type", getSimpleType());
            liveApplyTask.put("name", TranslateUtil.getInstance().getValue(
                    "Apply to Live Configuration"));
            liveApplyTask.put("path", resourceDiscoverBase + "/Apply to Live Configuration");
            liveApplyTask.put("commandType", applyType.toString());
            liveApplyTask.put("actionType", ResourceDiscoveryActivity.ResourceDiscoveryActionType.APPLY);
            resourceDiscoverySteps.put(liveApplyTask);
        }

    }
    
    /**
     * Fetched from FactoryLookup on each call rather than stored like resourceFactory.
     */
    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
}
