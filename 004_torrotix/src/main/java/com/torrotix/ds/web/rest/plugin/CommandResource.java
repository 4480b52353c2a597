/*
 * Serves automation plugin commands as JSON: a paged list restricted to each plugin's newest live
 * version, a single command looked up by id or by plugin name, version and command name, and a
 * folder tree built from plugin tags. The basic JSON nests the owning plugin's JSON, and the
 * extended JSON lists the command's property definitions. The tree endpoint first groups commands
 * into a map from folder path to children, then walks that map recursively from "/" to emit sorted
 * nested nodes.
 */
package com.torrotix.ds.web.rest.plugin;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.web.util.DeployTableFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

@Path("/plugin/command")
public class CommandResource extends AbstractResource<Command> {
    /**
     * Creates a new instance on every call rather than returning a shared one;
     * AutomationPluginResource uses it to render command lists.
     */
    public static CommandResource getInstance() {
        return new CommandResource();
    }

    @Override
    protected JSONObject getBasicJSON(Command command) throws Exception {

        JSONObject result = new JSONObject();

        result.put("id", command.getId());
        result.put("name", command.getName());
        result.put("description", command.getDescription());
        // Reuses the plugin resource's basic JSON so commands carry the same plugin fields as the
        // plugin endpoints.
        result.put("plugin", new AutomationPluginResource().toJSON(command.getPlugin()));

        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(Command command) throws JSONException {

        JSONObject result = new JSONObject();

        JSONArray propertiesJsonArray = new JSONArray();
        PropSheetDef propSheetDef = command.getPropSheetDef();
        // Each property definition becomes one object holding its default value as "value", so
        // clients can prefill forms.
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            JSONObject propertyJsonObject = new JSONObject();

            propertyJsonObject.put("name", propDef.getName());
            propertyJsonObject.put("label", propDef.getLabel());
            propertyJsonObject.put("type", propDef.getType());
            propertyJsonObject.put("value", propDef.getDefaultValue());
            propertyJsonObject.put("required", propDef.isRequired());
            propertyJsonObject.put("description", propDef.getDescription());
            propertyJsonObject.put("hidden", propDef.isHidden());

            // The array is always present, and stays empty for types without allowed values, so
            // clients need no null check.
            JSONArray allowedValuesJsonArray = new JSONArray();
            if (propDef.getType().hasAllowedValues()) {
                for (PropDefAllowedValue value : propDef.getAllowedValues()) {
                    JSONObject allowedValueJsonObject = new JSONObject();
                    allowedValueJsonObject.put("label", value.getLabel());
                    allowedValueJsonObject.put("value", value.getValue());
                    allowedValuesJsonArray.put(allowedValueJsonObject);
                }
            }
            propertyJsonObject.put("allowedValues", allowedValuesJsonArray);
            propertiesJsonArray.put(propertyJsonObject);
        }
        result.put("properties", propertiesJsonArray);

        return result;
    }

    @GET
    @Produces({"application/json"})
    public Response getPluginCommands(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        DeployTableFilter<Command> filter = new DeployTableFilter<Command>(uriInfo, request, Command.class);
        Criteria criteria = filter.createCriteria();
        // The alias lets the subquery below refer to the owning plugin's pluginId and
        // pluginVersion.
        criteria.createAlias("automationPlugin", "automationPlugin");
        
        // A correlated subquery returns, for the same pluginId, the highest pluginVersion among
        // rows with ghostedDate 0. For example, with versions 3, 4 and 5 where 5 is ghosted, the
        // maximum is 4, so only commands of version 4 are listed.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(AutomationPlugin.class, "plugin");
        detachedCriteria.setProjection(Projections.max("pluginVersion"));
        detachedCriteria.add(Restrictions.eqProperty("automationPlugin.pluginId", "plugin.pluginId"));
        detachedCriteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Subqueries.propertyIn("automationPlugin.pluginVersion", detachedCriteria));
        
        return toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }

    @GET
    @Path("/{id}")
    @Produces({"application/json"})
    public JSONObject getPluginCommand(@PathParam("id") UUID id) throws Exception {
        Command command = getAutomationPluginFactory().getCommandForId(id);
        // Requests both BASIC and EXTENDED output, so the single-command view includes the
        // property definitions.
        return toJSON(command, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    @GET
    @Path("/commandByName/{pluginName}/{pluginVersion}/{commandName}")
    @Produces({"application/json"})
    public JSONObject getPluginCommandByName(@PathParam("pluginName") String pluginName, @PathParam("pluginVersion") Long pluginVersion, @PathParam("commandName") String commandName) throws Exception {
        // Resolves one exact plugin version by name, then the command by name within it.
        AutomationPlugin plugin = getAutomationPluginFactory().getPluginVersionForName(pluginName, pluginVersion);
        Command command = plugin.getCommandByName(commandName);
        return toJSON(command, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    @GET
    @Path("/tree")
    @Produces({"application/json"})
    public JSONArray getPluginCommandTree() throws Exception {
        // Maps each folder path, such as "/Source/Git", to its children: commands as JSONObjects
        // and subfolders as their full path Strings. The root "/" is seeded so top-level folders
        // have a parent.
        HashMap<String, ArrayList<Object>> tagsToChildren = new HashMap<String, ArrayList<Object>>();
        tagsToChildren.put("/", new ArrayList<Object>());

        List<Command> commands = getAutomationPluginFactory().getLatestPluginCommands();
        for (Command command : commands) {
            JSONObject commandJsonObject = toJSON(command);
            // The command's id becomes its path, which keeps command leaves distinct from folder
            // paths.
            commandJsonObject.put("path", command.getId().toString());

            // Build up tree structure
            String tag = command.getPlugin().getTag();
            String subTag = command.getSubTag();
            // The plugin tag is split on "/" and the optional subTag becomes one more folder
            // level; for example, tag "Source/Git" with subTag "Clone" gives parts Source, Git,
            // Clone.
            List<String> tagPartList = new ArrayList<String>();
            Collections.addAll(tagPartList, tag.split("/"));
            if (subTag != null) {
                tagPartList.add(subTag);
            }
            String[] tagParts = tagPartList.toArray(new String[0]);

            // Continuing the example, the loop builds "/Source", then "/Source/Git", then
            // "/Source/Git/Clone". The separator is added only after the path grows past the root,
            // which avoids a leading "//".
            String cumulativeTag = "/";
            for (int i = 0; i < tagParts.length; i++) {
                String tagPart = tagParts[i];
                String parentTag = cumulativeTag;
                if (cumulativeTag.length() > 1) {
                    cumulativeTag += "/";
                }
                cumulativeTag += tagPart;

                // Create the node for this tag part
                ArrayList<Object> tagContents = tagsToChildren.get(cumulativeTag);
                // A folder is created the first time any command reaches it, so commands that
                // share a tag share the same folder list.
                if (tagContents == null) {
                    tagContents = new ArrayList<Object>();
                    tagsToChildren.put(cumulativeTag, tagContents);
                }

                // Add this command to the last tag part
                if (tagParts.length == i + 1) {
                    tagContents.add(commandJsonObject);
                }

                // Add this tag part to the parent
                ArrayList<Object> parentChildren = tagsToChildren.get(parentTag);
                if (parentChildren != null) {
                    // Several commands can pass through the same folder, so the link is added only
                    // once to prevent duplicate subtrees.
                    if (!parentChildren.contains(cumulativeTag)) {
                        parentChildren.add(cumulativeTag);
                    }
                }
            }
        }

        // The root node itself is dropped, and its sorted children become the top-level array.
        JSONObject rootObject = createStepTypeStepTreeNode(tagsToChildren, "/");
        return JSONUtilities.getJsonArrayFromJsonObject(rootObject, "children");
    }

    /**
     * Builds one folder node whose name is the segment after the last "/", so the root gets an
     * empty name. String children recurse into subfolders, and JSONObject children are command
     * leaves.
     */
    private JSONObject createStepTypeStepTreeNode(HashMap<String, ArrayList<Object>> tagsToChildren, String searchBase) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("name", searchBase.substring(searchBase.lastIndexOf("/") + 1));
        result.put("type", "folder");
        result.put("path", searchBase);
    
        List<JSONObject> childList = new ArrayList<JSONObject>();
    
        // Every String child was put into the map before being linked to its parent, so this
        // lookup finds a list for every folder reached by recursion.
        ArrayList<Object> rootChildren = tagsToChildren.get(searchBase);
        for (Object child : rootChildren) {
            if (child instanceof JSONObject) {
                childList.add((JSONObject)child);
            }
            else if (child instanceof String) {
                childList.add(createStepTypeStepTreeNode(tagsToChildren, (String)child));
            }
        }
        // Folders and commands are sorted together by their "name" values.
        Collections.sort(childList, new JSONUtilities.JSONObjectStringComparator("name"));
        JSONArray children = new JSONArray();
        for (JSONObject child : childList) {
            children.put(child);
        }
        result.put("children", children);
        
        return result;
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
}
