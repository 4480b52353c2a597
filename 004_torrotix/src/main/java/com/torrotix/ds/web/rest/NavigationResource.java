/*
 * Serves a JavaScript navigation configuration built from a template file on disk. The single GET
 * handler gathers the action names of every security resource type and turns them into a
 * permission map. It collects several system settings and agent version strings, and assembles an
 * ordered list of tab objects whose first entry also becomes the default tab. These four computed
 * values are substituted into placeholders in the template text, which is returned as the response
 * body, and hasAction is the lookup that decides which tabs appear.
 */
package com.torrotix.ds.web.rest;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceType;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/navigation")
public class NavigationResource {
    
    @GET
    @Produces("application/javascript")
    public Response getNavigationConfig() throws JSONException, IOException {
        // Holds a quoted JavaScript string literal rather than a bare id, because it is pasted
        // straight into the template; it stays null until the first permitted tab is appended, so
        // null here also means the tab buffer is still empty.
        String defaultTab = null;
                
        // Accumulates comma-separated object literals for the template's tab list; each later tab
        // adds a separator first only when an earlier tab is already in the buffer.
        StringBuilder tabs = new StringBuilder();
        
        JSONObject globalPermissions = new JSONObject();

        // Collects the actions of all resource types into one flat list, which feeds both the
        // permission map and every hasAction tab check below.
        List<Action> userActions = new ArrayList<Action>();
        for (SecurityResourceType resourceType
                : SecurityConfiguration.getResourceTypeFactory().getAllResourceTypes()) {
            userActions.addAll(
                    SecuritySchemaHelper.getInstance().getActionsForResourceType(resourceType.getId()));
        }
            
        // Each action name becomes a key mapped to true; a name repeated across resource types
        // just overwrites the same key, so the map holds one entry per distinct name.
        for (Action action : userActions) {
            globalPermissions.put(action.getName(), true);
        }
                
        JSONObject systemConfiguration = new JSONObject();
        systemConfiguration.put("enableInactiveLinks", SystemConfiguration.getInstance().isEnableInactiveLinks());
        systemConfiguration.put("enablePromptOnUse", SystemConfiguration.getInstance().isEnablePromptOnUse());
        systemConfiguration.put("enableConfigurationDriftTab", SystemConfiguration.getInstance().isEnableConfigurationDriftTab());
        systemConfiguration.put("enableAllowFailure", SystemConfiguration.getInstance().isEnableAllowFailure());
        systemConfiguration.put("cleanupArchivePath", SystemConfiguration.getInstance().getCleanupArchivePath());
        systemConfiguration.put("requiresCommitComment", SystemConfiguration.getInstance().isRequireCommentProcessChanges());
        // Sent so client code can build or split server-side paths with the separator of the
        // machine running this code.
        systemConfiguration.put("serverFileSeparator", File.separator);
        systemConfiguration.put("defaultSnapshotLockType",
                SystemConfiguration.getInstance().getDefaultSnapshotLockType());
        // Joins the version parts with dots, adding a dot only before each part after the first;
        // parts 6, 1 and 0 would yield 6.1.0, and an empty array yields an empty string.
        String requiredVersionString = "";
        for (Integer versionPart : Agent.MINIMUM_REQUIRED_VERSION) {
            if (requiredVersionString.length() > 0) {
                requiredVersionString += ".";
            }
            requiredVersionString += versionPart;
        }
        systemConfiguration.put("agentMinimumRequiredVersion", requiredVersionString);
        // Built the same way as the required version string, from the recommended version parts.
        String recommendedVersionString = "";
        for (Integer versionPart : Agent.MINIMUM_RECOMMENDED_VERSION) {
            if (recommendedVersionString.length() > 0) {
                recommendedVersionString += ".";
            }
            recommendedVersionString += versionPart;
        }
        systemConfiguration.put("agentMinimumRecommendedVersion", recommendedVersionString);
        // Stays empty when the configured external URL cannot be parsed, so the client receives an
        // empty host instead of the request failing.
        String externalHost = "";
        try {
            URL externalUrl = new URL(SystemConfiguration.getInstance().getExternalURL());
            externalHost = externalUrl.getHost();
        }
        catch (MalformedURLException ignore) {
            // Use default external host
        }
        systemConfiguration.put("externalHost", externalHost);
        
        // Tabs are listed in order of appearance
        if (hasAction(userActions, "Dashboard Tab")) {
            // defaultTab is always null at this point, so the dashboard, when permitted, is both
            // the default and the first entry and needs no leading separator.
            if (defaultTab == null) {
                defaultTab = "\"dashboard\"";
            }
            tabs.append("{ id: \"dashboard\", label: \"" 
                + TranslateUtil.getInstance().getValue("Dashboard") + "\", " +
                    "hash: \"dashboard\" " +
                    "}");

        }
        
        if (hasAction(userActions, "Components Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"components\"";
            }
            else {
                // A non-null defaultTab means an earlier tab is already in the buffer, so a
                // separator is needed before this one.
                tabs.append(", ");
            }
            tabs.append("{ id: \"components\", label: \"" 
                + TranslateUtil.getInstance().getValue("Components") + "\", " +
                    "hash: \"components\" " +
                    "}");
        }

        if (hasAction(userActions, "Applications Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"applications\"";
            }
            else {
                tabs.append(", ");
            }
            tabs.append("{ id: \"applications\", label: \"" 
                + TranslateUtil.getInstance().getValue("Applications") + "\", " +
                    "hash: \"applications\" " +
                    "}");
        }

        if (hasAction(userActions, "Configuration Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"configuration\"";
            }
            else {
                tabs.append(", ");
            }
            tabs.append("{ id: \"configuration\", label: \"" 
                + TranslateUtil.getInstance().getValue("Configuration") + "\", " +
                    "hash: \"configuration\" " +
                    "}");
        }

        if (hasAction(userActions, "Processes Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"processes\"";
            }
            else {
                tabs.append(", ");
            }
            // Unlike the hash-based tabs, this entry names a client view module to load rather
            // than a hash fragment.
            tabs.append("{ id: \"processes\", label: \"" 
                + TranslateUtil.getInstance().getValue("Processes") + "\", " +
                    "view: \"deploy/views/process/processList\" " +
                    "}");
        }

        if (hasAction(userActions, "Resources Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"resources\"";
            }
            else {
                tabs.append(", ");
            }
            tabs.append("{ id: \"resources\", label: \"" 
                + TranslateUtil.getInstance().getValue("Resources") + "\", " +
                    "hash: \"resources\" " +
                    "}");
        }
        
        if (hasAction(userActions, "Deployment Calendar Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"calendar\"";
            }
            else {
                tabs.append(", ");
            }
            tabs.append("{ id: \"calendar\", label: \"" 
                + TranslateUtil.getInstance().getValue("Calendar") + "\", " +
                    "view: \"deploy/views/calendar/calendar\" " +
                    "}");
        }
        
        // The permission is named for work items, but the tab id and default value are approvals.
        if (hasAction(userActions, "Work Items Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"approvals\"";
            }
            else {
                tabs.append(", ");
            }
            tabs.append("{ id: \"approvals\", label: \"" 
                + TranslateUtil.getInstance().getValue("Work Items") + "\", " +
                    "view: \"deploy/views/approval/approvalList\" " +
                    "}");
        }

        if (hasAction(userActions, "Reports Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"reports\"";
            }
            else {
                tabs.append(", ");
            }
            tabs.append("{ id: \"reports\", label: \"" 
                + TranslateUtil.getInstance().getValue("Reports") + "\", " +
                    "hash: \"reports\" " +
                    "}");
        }

        if (hasAction(userActions, "Settings Tab")) {
            if (defaultTab == null) {
                defaultTab = "\"settings\"";
            }
            else {
                tabs.append(", ");
            }
            tabs.append("{ ")
                   .append("id: \"settings\", ")
                   .append("label: \"" + TranslateUtil.getInstance().getValue("Settings") + "\", ")
                   .append("hash: \"settings\" ")
                   .append("}");
        }
        
        // If no tabs (and therefore no default tab) then display a tab called "noPermissions"
        if ((defaultTab == null)
                || (tabs.length() == 0)){
            // Reached when no tab permission matched; both checks agree because defaultTab and the
            // buffer are filled together, so this fallback becomes the only tab and the default.
            defaultTab = "\"noPermissions\"";
            tabs.append("{ ")
                .append("id: \"noPermissions\", ")
                .append("label: \"" + TranslateUtil.getInstance().getValue("Home") + "\", ")
                .append("hash: \"" + "noPermissions" + "\" ")
                .append("}");
        }
        
        // The navigation template's placeholders are filled in with the computed values
        File configurationHeaderFile = new File("../conf/server/ds-navigation.config");
        // The path is relative, so it resolves against the working directory of the server
        // process.
        String navConf = IO.readTextFile(configurationHeaderFile);
        
        // String.replace swaps every occurrence of each placeholder, and the four replacements run
        // in this order on the progressively updated text.
        navConf = navConf.replace("@@DEFAULT_TAB@@", defaultTab);
        navConf = navConf.replace("@@TABS@@", tabs.toString());
        navConf = navConf.replace("@@GLOBAL_PERMISSIONS@@", globalPermissions.toString());
        navConf = navConf.replace("@@SYSTEM_CONFIGURATION@@", systemConfiguration.toString());
        
        return Response.ok(navConf).build();
    }

    /**
     * Linear scan comparing names case-insensitively and stopping at the first match; an empty
     * list gives false, so a tab whose action name is absent is simply omitted.
     */
    private boolean hasAction(List<Action> userActions, String actionName) {
        boolean hasAction = false;
        for (Action userAction : userActions) {
            if (userAction.getName().equalsIgnoreCase(actionName)) {
                hasAction = true;
                break;
            }
        }
        
        return hasAction;
    }
    
}
