/*
 * Converts plugin-command workflow steps between their domain objects and JSON for the REST layer.
 * It produces trace JSON for a step that has run, editor JSON with secrets masked, and export JSON
 * with secrets encrypted. getBasicJSON and getExportJSON both start from getPluginActivityJSON,
 * and the export flag decides how secrets, names and unfilled properties are written. Both public
 * fromJSON overloads lead into one private method. It resolves the plugin command by name and
 * version, migrating between versions of the same plugin when needed, and restores "****"
 * placeholders from the matching activity in the existing graph. It then finds or creates the
 * referenced post-processing script and token restriction, and finally upgrades the step if a
 * newer plugin version is installed.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.AutomationPluginMigrator;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.script.PostProcessingScript;
import com.torrotix.ds.subsys.script.PostProcessingScriptFactory;
import com.torrotix.ds.web.rest.plugin.CommandResource;
import com.torrotix.ds.web.rest.script.PostProcessingScriptResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.token.AuthTokenRestrictionFactory;
import com.torrotix.security.token.AuthTokenRestriction;
import com.torrotix.security.token.Verb;
import com.torrotix.security.token.VerbToUrl;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PluginCommandActivityResource extends AbstractActivityResource<PluginCommandActivity> {
    
    /**
     * Returns a fresh instance on every call; the class declares no fields, so instances are
     * interchangeable.
     */
    public static PluginCommandActivityResource getInstance() {
        return new PluginCommandActivityResource();
    }
    
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);

        // Trace properties arrive as two arrays of name/value objects, inputs under "properties"
        // and outputs under "outputProps"; either array may be missing.
        JSONObject propsObject = WorkflowTraceResource.getInstance().getActivityTraceProperties(activityTrace);
        JSONArray propsArray = JSONUtilities.getJsonArrayFromJsonObject(propsObject, "properties");
        JSONArray outPropsArray = JSONUtilities.getJsonArrayFromJsonObject(propsObject, "outputProps");
        if (propsArray != null) {
            for (int i = 0; i < propsArray.length(); i++) {
                JSONObject propObject = propsArray.getJSONObject(i);
                if ("detailsLink".equals(JSONUtilities.getStringFromJsonObject(propObject, "name"))) {
                    json.put("detailsLink", JSONUtilities.getStringFromJsonObject(propObject, "value"));
                }
            }                
        }
        // Output properties are scanned after the inputs, so a detailsLink output replaces one
        // taken from the input properties.
        if (outPropsArray != null) {
            for (int i = 0; i < outPropsArray.length(); i++) {
                JSONObject propObject = outPropsArray.getJSONObject(i);
                if ("detailsLink".equals(JSONUtilities.getStringFromJsonObject(propObject, "name"))) {
                    json.put("detailsLink", JSONUtilities.getStringFromJsonObject(propObject, "value"));
                }
                // Only the presence of ackTimeout matters, not its value, and it overwrites any
                // error already set. For example, with outputs [Exception, ackTimeout] the
                // exception text is written first and then replaced by the timeout message.
                if ("ackTimeout".equals(JSONUtilities.getStringFromJsonObject(propObject, "name"))) {
                    json.put("error", "This step has timed out because the agent did not respond with an acknowledgement within the specified time.");
                }
                // The opt check lets an exception fill the error only when it is still empty, so
                // with outputs [ackTimeout, Exception] the timeout message is kept.
                if ("Exception".equals(JSONUtilities.getStringFromJsonObject(propObject, "name"))
                        && json.opt("error") == null) {
                    json.put("error", JSONUtilities.getStringFromJsonObject(propObject, "value"));
                }                    
            }                
        }
        String maskedWorkDir = activityTrace.getPropertyValue("maskedWorkingDir");
        String workDir = activityTrace.getPropertyValue("working.dir");
        // The masked working directory takes precedence over the raw "working.dir" value; if both
        // are absent, workingDir is not written.
        if (maskedWorkDir != null) {
            json.put("workingDir", maskedWorkDir);
        }
        else if (workDir != null) {
            json.put("workingDir", workDir);
        }
        String impUser = activityTrace.getPropertyValue("username");
        if (impUser != null) {
            json.put("username", impUser);
        }
        String impGroup = activityTrace.getPropertyValue("group");
        if (impGroup != null) {
            json.put("group", impGroup);
        }
        String impPassword = activityTrace.getPropertyValue("password");
        // Only the existence of an impersonation password is reported; its value never leaves the
        // trace.
        if (impPassword != null) {
            json.put("password", "****");
        }
        String useSudo = activityTrace.getPropertyValue("useSudo");
        if (useSudo != null) {
            json.put("useSudo", useSudo);
        }
        String commandIdString = activityTrace.getPropertyValue("pluginId");
        if (commandIdString != null) {
            // UUID.fromString throws IllegalArgumentException if the stored pluginId is not a
            // valid UUID.
            UUID commandId = UUID.fromString(commandIdString);
            Command command = getAutomationPluginFactory().getCommandForId(commandId);
            json.put("command", CommandResource.getInstance().toJSON(command));
            json.put("specialNameType", "plugin");
        }
        // Saves the caller's identity so the log lookup can run as the system user; the finally
        // block restores it even if the lookup throws.
        SecurityUser currentUser = UserLookup.getUser();
        File[] files = null;
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            String logReferenceId = activityTrace.getPropertyValue("activity.log.id");
            if (logReferenceId != null) {
                AgentLogFileService agentLogFileService = ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
                files = agentLogFileService.getLogFiles(logReferenceId);
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        // extraLogs is always written, as an empty array when there is no log reference id or no
        // files.
        JSONArray filesJson = new JSONArray();
        if (files != null) {
            for (File file: files) {
                String filename = file.getName();
                if (filename.equals("stdOut.txt")) {
                    // skip the stdOut.txt
                }
                else if (filename.equals("log.txt")) {
                    // log.txt is flagged on the trace instead of being listed as an extra log
                    json.put("errorLogExists", true);
                }
                else {
                    // Every file other than stdOut.txt and log.txt is listed by name only, in the
                    // order the service returned them.
                    filesJson.put(file.getName());
                }
            }
        }
        json.put("extraLogs", filesJson);
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(PluginCommandActivity target) throws Exception {
        // Editor form: secrets are masked, and the full command description and the unfilled
        // properties are included.
        return getPluginActivityJSON(target, false);
    }

    /**
     * Shared builder for the editor and export forms. With export true, secrets are encrypted,
     * names are trimmed and editor-only data is left out; with export false, secrets become
     * "****".
     */
    private JSONObject getPluginActivityJSON(PluginCommandActivity target, boolean export)
                                                                throws JSONException, Exception {
        JSONObject result = new JSONObject();
        
        // common required attributes
        result.put("allowFailure", target.isAllowFailure());
            
        // common optional attributes
        result.put("useImpersonation", target.isUseImpersonation());
        result.put("impersonationUsername", target.getUsername());
        result.put("impersonationGroup", target.getGroup());
        result.put("showHidden", target.isShowHidden());
        // The export carries the encrypted password so an import can reproduce it. The editor only
        // receives "****", which fromJSON recognises and swaps back for the existing activity's
        // password.
        if (export) {
            result.put("impersonationPassword", target.getEncryptedPassword());
        }
        else {
            result.put("impersonationPassword", "****");
        }
        
        result.put("impersonationUseSudo", target.isUseSudo());

        result.put("workingDir", target.getWorkingDir());
        if (target.getPostProcessingScriptId() != null) {
            result.put("postProcessingScript", target.getPostProcessingScriptId());            
        }
        
        JSONObject propertiesJson = new JSONObject();
        
        // Plugin details and properties are written only when the step has a command; otherwise
        // "properties" is an empty object.
        Command command = target.getPluginCommand();
        if (command != null) {
            AutomationPlugin automationPlugin = command.getPlugin();
            result.put("pluginVersion", automationPlugin.getPluginVersion());
            if (export) {
                // StringUtils.trimToEmpty turns a null name into "" and strips surrounding
                // whitespace, because import looks plugins and commands up by these names.
                result.put("commandName", StringUtils.trimToEmpty(command.getName()));
                result.put("pluginName", StringUtils.trimToEmpty(automationPlugin.getName()));
            }
            else {
                result.put("commandName", command.getName());
                result.put("pluginName", automationPlugin.getName());
                result.put("command", CommandResource.getInstance().toJSON(command,
                        JSONOutputType.ALL));
            }
            // Only properties declared on the command's property sheet are written; any other
            // values stored on the activity are left out.
            for (PropDef propDef : command.getPropSheetDef().getPropDefList()) {
                if (propDef.isSecure()) {
                    if (export) {
                        String value = target.getPluginPropertyValue(propDef.getName());
                        // Secure values are encrypted with CryptStringUtil, so an export never
                        // contains them in plain text.
                        propertiesJson.put(propDef.getName(), CryptStringUtil.encrypt(value));
                    }
                    else {
                        propertiesJson.put(propDef.getName(), "****");
                    }
                }
                else {
                    String value = target.getPluginPropertyValue(propDef.getName());
                    // A non-secure property with no value is omitted, while a secure property
                    // always gets an entry, either encrypted or masked.
                    if (value != null) {
                        propertiesJson.put(propDef.getName(), value);
                    }
                }
            }
        }

        AuthTokenRestriction restriction = target.getAuthTokenRestriction();
        if (restriction != null) {
            // Both forms write the restriction id; getExportJSON adds the full restriction under a
            // separate key so import does not depend on ids.
            result.put("authTokenRestriction", restriction.getId().toString());
        }
        
        result.put("properties", propertiesJson);

        // Unfilled properties are only needed by the editor, so export skips them.
        if (!export) {
            PropSheetDefTree unfilledProperties = target.getUnfilledProperties();
            result.put("unfilledProperties", 
                    PropSheetDefTreeResource.getInstance().getFlatPropDefArray(unfilledProperties));
        }
        
        return result;
    }

    @Override
    protected JSONObject getExportJSON(PluginCommandActivity target) throws Exception {
        // Starts from the export form and inlines the referenced objects so the step can be
        // recreated elsewhere.
        JSONObject result = getPluginActivityJSON(target, true);
        UUID ppsId = target.getPostProcessingScriptId();
        PostProcessingScript pps = null;
        if (ppsId != null) {
            pps = getPostProcessingScriptFactory().getScript(ppsId);
        }

        // If the id is set but no script is found, the plain id written by getPluginActivityJSON
        // stays in place.
        if (pps != null) {
            result.put("postProcessingScript",
                PostProcessingScriptResource.getInstance().toJSON(pps));
        }
        
        // The cached copy holds the name, description and verb/url pairs, which
        // getCachedAuthTokenRestriction uses on import to find the restriction by name or recreate
        // it.
        AuthTokenRestriction restriction = target.getAuthTokenRestriction();
        if (restriction != null) {
            JSONObject json = new JSONObject();
            json.put("name", restriction.getName());
            json.put("description", restriction.getDescription());
            JSONArray array = new JSONArray();
            for (VerbToUrl vtu : restriction.getRestrictionList()) {
                JSONObject vtuJson = new JSONObject();
                // The verb is written with toString and read back with Verb.valueOf, so its string
                // form must round-trip through valueOf.
                vtuJson.put("verb", vtu.getVerb().toString());
                vtuJson.put("url", vtu.getUrl());
                array.put(vtuJson);
            }
            json.put("restrictions", array);

            result.put("cachedAuthTokenRestriction", json);
        }

        return result;
    }
    
    @Override
    protected String getSimpleType() {
        // Type key for this resource; the trace JSON uses the same "plugin" string as its
        // specialNameType.
        return "plugin";
    }

    @Override
    protected PluginCommandActivity fromJSON(JSONObject activityJsonObject,
                                             ActivityGraph existingActivityGraph)
                                                                throws JSONException {
        // Editor save: the restriction is looked up by id, and masked secrets are restored from
        // the same activity in the existing graph.
        return fromJSON(activityJsonObject, existingActivityGraph, false);
    }

    private AuthTokenRestriction getCachedAuthTokenRestriction(JSONObject activityJsonObject)
                                                                throws JSONException {
        AuthTokenRestriction restriction = null;
        JSONObject cachedRestrictionJson = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "cachedAuthTokenRestriction");
        if (cachedRestrictionJson != null) {
            //try to find existing restriction by name
            String restrictionName = JSONUtilities.getStringFromJsonObject(cachedRestrictionJson, "name");
            restriction =
                    getAuthTokenRestrictionFactory().getAuthTokenRestrictionForName(restrictionName);

            if (restriction == null) {
                //create it
                String description = JSONUtilities.getStringFromJsonObject(cachedRestrictionJson, "description");
                restriction = getAuthTokenRestrictionFactory().createAuthTokenRestriction(
                    restrictionName, description);

                JSONArray restrictionListJSON =
                    JSONUtilities.getJsonArrayFromJsonObject(cachedRestrictionJson, "restrictions");
                for (int i = 0; i < restrictionListJSON.length(); i++) {
                    JSONObject vtuJson = restrictionListJSON.getJSONObject(i);
                    String verb = JSONUtilities.getStringFromJsonObject(vtuJson, "verb");
                    String url = JSONUtilities.getStringFromJsonObject(vtuJson, "url");

                    getAuthTokenRestrictionFactory().createVerbToUrl(
                        restriction, Verb.valueOf(verb), url);
                }
            }
        }

        return restriction;
    }

    /**
     * Resolves the command in three tries: the exact plugin version by name, then the latest
     * plugin with that name that has the named command, then a migration from the latest plugin
     * with that name. The order means an installed exact version always wins over a newer one.
     */
    private Command getPluginCommand(JSONObject activityJsonObject) {
        String pluginName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "pluginName");
        String commandName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "commandName");
        Long pluginVersion = JSONUtilities.getLongFromJsonObject(activityJsonObject,
                "pluginVersion");

        AutomationPlugin plugin = null;
        if (pluginVersion != null) {
            plugin = getAutomationPluginFactory().getPluginVersionForName(pluginName, pluginVersion);
        }

        // Reached when no version was given or that exact version is not installed.
        if (plugin == null) {
            plugin = getAutomationPluginFactory().getLatestPluginByNameWithCommand(pluginName, commandName);
        }

        // attempt to migrate steps if we don't have the exact plugin matching
        // this will migrate between different versions of the same plugin
        // does not handle migrating between plugins
        if (plugin == null
                && getAutomationPluginFactory().getLatestPluginByName(pluginName) != null) {
            
            AutomationPlugin newPlugin = getAutomationPluginFactory().getLatestPluginByName(pluginName);
            AutomationPlugin oldPlugin = new AutomationPlugin(
                    newPlugin.getPluginId(), pluginVersion);
            AutomationPluginMigrator migrator = new AutomationPluginMigrator(newPlugin);
            Command oldCommand = new Command(oldPlugin);
            oldCommand.setName(commandName);

            commandName = migrator.getUpgradedCommand(oldCommand).getName();
            if (commandName != null) {
                plugin = newPlugin;
            }
        }
        
        // Every lookup failed, so neither the plugin nor a migration path exists.
        if (plugin == null) {
            throw new TranslatableException(
                "No %s plugin with a %s step could be found.",
                new Object[]{pluginName, commandName});
        }

        // The fallback can pick an older plugin. For example, if the JSON asks for version 5 and
        // only version 4 has the command, this reports "current 4, required 5".
        if (pluginVersion != null && plugin.getPluginVersion() < pluginVersion) {
            throw new TranslatableException(
                "The current version of the %s plugin (%s) is lower than the"+
                " version required (%s)",
                new Object[]{pluginName, plugin.getPluginVersion(), pluginVersion});
        }

        // commandName may be the migrated name, so this uses the name the resolved plugin actually
        // knows.
        Command result = plugin.getCommandByName(commandName);

        if (result == null) {
            throw new TranslatableException(
                "No %s step could be found for %s plugin (%s)",
                new Object[]{commandName, pluginName, pluginVersion});
        }

        return result;
    }

    @Override
    protected PluginCommandActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // Import path: there is no existing graph, so restrictions come from the cached JSON and
        // there are no existing secrets to restore.
        return fromJSON(activityJsonObject, null, true);
    }

    private PluginCommandActivity fromJSON(JSONObject activityJsonObject,
                                           ActivityGraph existingActivityGraph,
                                           boolean isImport) throws JSONException {
        // activity specific required properties
        PluginCommandActivity existingActivity = (PluginCommandActivity) getChildById(existingActivityGraph, activityJsonObject);
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        Command command = getPluginCommand(activityJsonObject);
        // A missing or null allowFailure becomes false.
        Boolean allowFailure = Boolean.TRUE.equals(JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "allowFailure"));
        // common optional properties
        Boolean useImpersonation = JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "useImpersonation");
        Boolean showHidden = JSONUtilities.getBooleanFromJsonObject(activityJsonObject, "showHidden");
        ImpersonationToken impToken = null;
        // Impersonation fields are read only when useImpersonation is true; otherwise no token is
        // created.
        if (Boolean.TRUE.equals(useImpersonation)) {
            String impersonationUsername = JSONUtilities.getStringFromJsonObject(activityJsonObject, "impersonationUsername");
            String impersonationGroup = JSONUtilities.getStringFromJsonObject(activityJsonObject, "impersonationGroup");
            String impersonationPassword = JSONUtilities.getStringFromJsonObject(activityJsonObject, "impersonationPassword");
            
            // "****" is the placeholder the editor form sends. It is replaced by the existing
            // activity's decrypted password; without an existing activity the value is passed to
            // the token unchanged.
            if (StringUtils.equals(impersonationPassword, "****")) {
                if (existingActivity != null) {
                    impersonationPassword = existingActivity.getDecryptedPassword();
                }
            }
            
            Boolean useSudo = JSONUtilities.getBooleanFromJsonObject(
                    activityJsonObject, "impersonationUseSudo");
            impToken = new ImpersonationToken(impersonationUsername,
                                              impersonationGroup,
                                              impersonationPassword,
                                              useSudo);

        }
        String workingDir = JSONUtilities.getStringFromJsonObject(activityJsonObject, "workingDir");
        
        // explicitly set the workingDir to null if it is empty or "undefined"
        if (workingDir != null && (workingDir.length() == 0 || workingDir.equals("undefined"))) {
            workingDir = null;
        }

        String preconditionScript = JSONUtilities.getStringFromJsonObject(activityJsonObject, "preconditionScript");

        String ppsId = null;
        // Export JSON holds the script as an object with name, description and body; editor JSON
        // holds it as a plain id string, read in the else branch.
        JSONObject postProcessScript = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "postProcessingScript");
        if (postProcessScript != null) {
            String ppsName = JSONUtilities.getStringFromJsonObject(postProcessScript, "name");
            String script = JSONUtilities.getStringFromJsonObject(postProcessScript, "body");

            // Matches scripts by name and overwrites each match's body with the imported body. If
            // several scripts share the name, the id of the last match is kept.
            for (PostProcessingScript pps
                              : getPostProcessingScriptFactory().getAllScripts()) {
                if (pps.getName().equals(ppsName)) {
                    pps.setBody(script);
                    ppsId = pps.getId().toString();
                }
            }
            
            // A new script is created only when no existing script has the imported name.
            if (ppsId == null) {
                String description = JSONUtilities.getStringFromJsonObject(postProcessScript, "description");
                PostProcessingScript newScript =
                    getPostProcessingScriptFactory().createScript(ppsName, description, script);
                ppsId = newScript.getId().toString();
            }
        }
        else {
            ppsId = JSONUtilities.getStringFromJsonObject(activityJsonObject, "postProcessingScript");
        }

        AuthTokenRestriction restriction = null;
        // The editor refers to the restriction by id, while imports rebuild it from the cached
        // copy by name.
        if (!isImport) {
            UUID authTokenRestrictionId = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "authTokenRestriction");
            if (authTokenRestrictionId != null) {
                restriction = getAuthTokenRestrictionFactory().getAuthTokenRestrictionForId(
                                                                authTokenRestrictionId);
            }
        }
        else {
            restriction = getCachedAuthTokenRestriction(activityJsonObject);
        }
        
        // Every step ends up with a restriction; if none is referenced or found, the factory's
        // default is used.
        if (restriction == null) {
            restriction = getAuthTokenRestrictionFactory().getDefaultAuthTokenRestriction();
        }
        
        // Starts from the existing activity's stored properties and keeps each one's secure flag.
        // The command's declared properties below then overwrite these values, so stored keys the
        // command no longer declares are carried over unchanged.
        PropSheet properties = new PropSheet();
        if (existingActivity != null) {
            Map<String, String> existingProperties = existingActivity.getProperties(); 
            
            for (String key : existingProperties.keySet()) {
                if (existingActivity.isPropertySecure(key)) {
                    properties.setSecurePropValue(key, existingProperties.get(key));
                }
                else {
                    properties.setPropValue(key, existingProperties.get(key));
                }
            }
        }
        
        // Only a present "properties" object triggers the overlay. Inside it, a declared property
        // missing from the JSON gets its default value, for example a declared timeout absent from
        // the JSON takes its PropDef default.
        JSONObject propertiesJsonObject = JSONUtilities.getJsonObjectFromJsonObject(activityJsonObject, "properties");
        if (propertiesJsonObject != null) {
            for (PropDef propDef : command.getPropSheetDef().getPropDefList()) {
                String propName = propDef.getName();
                String propValue = JSONUtilities.getStringFromJsonObject(propertiesJsonObject, propName);
                if (propValue == null) {
                    propValue = propDef.getDefaultValue();
                }
                
                if (propDef.isSecure()) {
                    // A secure property sent back as "****" keeps the existing activity's value
                    // instead of storing the placeholder.
                    if (StringUtils.equals(propValue,"****")) {
                        if (existingActivity != null) {
                            propValue = existingActivity.getPluginPropertyValue(propName);
                        }
                    }
                    properties.setSecurePropValue(propName, propValue);
                }
                else {
                    properties.setPropValue(propName, propValue);
                }
            }
        }
        
        // The activity takes showHidden as a string: a missing value becomes "false", otherwise
        // "true" or "false".
        String showHiddenString;
        if (showHidden == null) {
            showHiddenString = "false";
        } else {
            showHiddenString = Boolean.toString(Boolean.valueOf(showHidden.booleanValue()));
        }

        PluginCommandActivity result =
                new PluginCommandActivity(name, command, workingDir, allowFailure, 
                                          properties, impToken, preconditionScript,
                                          ppsId, restriction, showHiddenString);
        
        // migrate the step to the latest plugin version if the step uses an older one
        AutomationPlugin latestPlugin = getAutomationPluginFactory()
                .getLatestPluginVersion(command.getPlugin().getPluginId());
        
        // Compares the command's plugin version with the newest installed version of the same
        // plugin id; for example, a step built on version 3 with version 5 installed is migrated,
        // while version 5 on 5 is left as is.
        Long currentVersion = command.getPlugin().getPluginVersion();
        Long latestVersion = latestPlugin.getPluginVersion();
        
        if (currentVersion < latestVersion) {
            AutomationPluginMigrator migrator = new AutomationPluginMigrator(latestPlugin);
            // The migration acts on the newly built activity, after all properties and settings
            // have been applied to it.
            migrator.migratePluginStep(result, command);
        }
        
        return result;
    }
    
    /**
     * Each getter looks up its factory from FactoryLookup on every call; nothing is cached in this
     * resource.
     */
    private PostProcessingScriptFactory getPostProcessingScriptFactory() {
        return FactoryLookup.getPostProcessingScriptFactory();
    }
    
    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }

    private AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        return FactoryLookup.getAuthTokenRestrictionFactory();
    }

}
