/*
 * Provides command-line REST endpoints that create generic processes from JSON and that add or
 * remove a process's team mappings. Creation runs in two stages. First it builds a reduced process
 * JSON (name, description, properties carrying workingDir, team mappings and an optional
 * notification scheme ID) and saves it through ProcessResource. Then it converts the submitted
 * rootActivity into an Activity built against the saved process's activity graph. If the second
 * stage throws, the just-saved process is deleted and the error is rethrown. Team mapping calls
 * resolve their query parameters and delegate to SecuritySchemaHelper.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.web.param.deploy.ProcessParam;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.rest.team.TeamParam;

import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/process")
@Summary("Resources for editing and creating generic processes.")
public class ProcessCLIResource {

    public static final JSONObject PROCESS_JSON_TEMPLATE;
    static {
        try {
            // Unlike the other two edges, this one has no "from" key. It only names "First step"
            // as its target.
            JSONObject firstEdge = new JSONObject()
            .put("to", "First step").put("type", "ALWAYS").put("value", "");

            JSONObject secondEdge = new JSONObject()
            .put("to", "Second step").put("from", "First step").put("type", "ALWAYS").put("value", "");

            JSONObject finishEdge = new JSONObject()
            .put("to", "FINISH").put("from", "Second step").put("type", "ALWAYS").put("value", "");

            JSONArray edges = new JSONArray().put(firstEdge).put(secondEdge).put(finishEdge);

            // Each offset gives x and y coordinates as strings for one named node. The names match
            // the "name" values of the children below.
            JSONObject firstOffset = new JSONObject().put("name", "First step").put("x", "-65").put("y", "90");

            JSONObject secondOffset = new JSONObject().put("name", "Second step").put("x", "-70").put("y", "210");

            JSONObject finishOffset = new JSONObject().put("name", "FINISH").put("x", "-60").put("y", "450");
            
            JSONArray offsets = new JSONArray().put(firstOffset).put(secondOffset).put(finishOffset);
            
            JSONObject firstChildProperties = new JSONObject()
            .put("directoryOffset", ".")
            .put("artifactSetBaseDir", "")
            .put("fileIncludePatterns", "**\\/*")
            .put("fileExcludePatterns", "")
            .put("syncMode", true)
            .put("fullVerification", true)
            .put("setFileExecuteBits", false)
            .put("verifyFileIntegrity", false)
            .put("repositoryUrl", "${p:server.url}\\/vfs")
            .put("repositoryId", "${p:component\\/code_station\\/repository}")
            .put("label", "${p:version.name}")
            .put("serverUrl", "${p:server.url}")
            .put("compId", "${p:component.id}")
            .put("resId", "${p:resource.id}");
            
            // A plugin step that names its plugin, command and plugin version. Its name "First
            // step" is the same string used by the edges and offsets.
            JSONObject firstChild = new JSONObject()
            .put("allowFailure", false)
            .put("useImpersonation", false)
            .put("showHIdden", false)
            .put("impersonationUseSudo", false)
            .put("commandName", "Download Artifacts")
            .put("pluginName", "Torrotix Versioned File Storage")
            .put("pluginVersion", 16)
            .put("type", "plugin")
            .put("name", "First step")
            .put("children", new JSONArray())
            .put("properties", firstChildProperties);
            
            JSONObject secondChildProperties = new JSONObject()
            .put("directoryOffset", ".")
            .put("shellInterpreter", "")
            .put("scriptBody", "echo \\\"Hello World\\\"")
            .put("runAsDaemon", false).put("outputFile", "");

            // Second plugin step, a Shell command. Its properties (above) carry a script body with
            // escaped quotes.
            JSONObject secondChild = new JSONObject()
            .put("allowFailure", false)
            .put("useImpersonation", false)
            .put("showHIdden", false)
            .put("impersonationUseSudo", false)
            .put("commandName", "Shell")
            .put("pluginName", "Shell")
            .put("pluginVersion", 3)
            .put("type", "plugin")
            .put("name", "Second step")
            .put("children", new JSONArray())
            .put("properties", secondChildProperties);
            
            // The finish node carries only a type, a name and an empty children array, with none
            // of the plugin fields.
            JSONObject finishChild = new JSONObject()
            .put("type", "finish")
            .put("name", "FINISH")
            .put("children", new JSONArray());

            JSONArray children = new JSONArray().put(firstChild).put(secondChild).put(finishChild);

            // The root node of type "graph" gathers the edges, the offsets and all three children.
            // It becomes the template's "rootActivity" value.
            JSONObject rootActivity = new JSONObject()
            .put("type", "graph")
            .put("name", "GRAPH")
            .put("edges", edges)
            .put("offsets", offsets)
            .put("children", children);

            PROCESS_JSON_TEMPLATE = new JSONObject()
            .put("name", "Process name or ID")
            .put("description", "Description. This template includes three steps: Download Artifacts, Run Groovy, and Run Shell.")
            .put("workingDir", "${p:resource\\/work.dir}\\/${p:process.name}")
            .put("properties", new JSONObject().put("Property name", "Property value (Optional)"))
            .put("notificationScheme", "Name of notification scheme")
            .put("rootActivity", rootActivity);
        }
        catch (JSONException e) {
            // Wrapped for the same reason as in other static initializers: the checked
            // JSONException cannot escape a static block.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns a fresh instance on every call, since the class holds no per-instance state.
     */
    public static ProcessCLIResource getInstance() {
        return new ProcessCLIResource();
    }

    /**
     * Create a generic process with a JSON query.
     */
    @PUT
    @Path("/create")
    @Produces({"application/json"})
    @Summary("Create a generic process")
    @Template("PROCESS_JSON_TEMPLATE")
    public JSONObject createGenericProcess(String input) throws Exception {
        // proc is the body passed to saveProcessInternal. rootActivity is kept out of it and
        // attached only after the process exists.
        JSONObject proc = new JSONObject();
        JSONObject submittedJson = new JSONObject(input);
        
        final JSONObject rootActivityJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "rootActivity");
        // Checked before anything is saved, so a body without a graph fails without creating a
        // process.
        if (rootActivityJson == null) {
        	throw new RuntimeException("Must provide 'rootActivity' for creating a process.");
        }

        final String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        final String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        final String workingDir = JSONUtilities.getStringFromJsonObject(submittedJson, "workingDir");
        JSONObject properties = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");
        
        final String notificationSchemeName = JSONUtilities.getStringFromJsonObject(submittedJson, "notificationScheme");
        // The scheme is looked up by the supplied name. When the lookup returns null, no
        // notificationSchemeId is added and creation continues.
        final NotificationScheme notificationScheme = getNotificationFactory().getNotificationSchemeForName(notificationSchemeName);
        
        // Team mappings are copied into proc exactly as given, even when the key is absent.
        final JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");

        if (notificationScheme != null) {
            proc.put("notificationSchemeId", notificationScheme.getId());
        }
        
        // Name and working directory are validated before the first save. Example: {"name":"",
        // ...} throws before any process is stored.
        if (name == null || "".equals(name)) {
            throw new RuntimeException("Name is required for the process.");
        }
        
        if (workingDir == null || "".equals(workingDir)) {
          throw new RuntimeException("Working Directory is required for the process.");
        } 
        // Defaults to an empty object so that workingDir always has a properties object to be
        // stored in.
        if (properties == null) {
            properties = new JSONObject();
        }
        
        // workingDir is written into properties and replaces any caller property of that name.
        // Example: properties {"a":"1"} with workingDir "/w" becomes {"a":"1","workingDir":"/w"}.
        proc.put("name", name).put("description", description).put("properties", properties.put("workingDir", workingDir)).put("teamMappings", teamMappings);

        // From this point the process is persisted, which is why later failures must remove it.
        SecuredPersistentProcess process = ProcessResource.getInstance().saveProcessInternal(proc.toString()); 

        try {
            // fromJSON receives the saved process's graph, so the new activities are built against
            // it. They are then set as the root, and the process's persistence data is flagged
            // dirty.
            final ActivityGraph existingActivityGraph = process.getActivityGraph();
            Activity rootActivity = ActivityResource.getInstance().fromJSON(rootActivityJson, existingActivityGraph);
            process.getActivityGraph().setRootActivity(rootActivity);
            process.getPersistenceData().setDirty(true);
        } catch (Exception e) {
            // Any failure while building or attaching the graph deletes the process saved above,
            // then rethrows the cause wrapped in a RuntimeException.
            ProcessResource.getInstance().deleteProcess(process.getId());
            throw new RuntimeException(e);
        }
        
        // The result is the saved process as rendered by ProcessResource, including the newly
        // attached graph.
        return ProcessResource.getInstance().toJSON(process);
    }

    @PUT
    @Path("/teams")
    @Summary("Add a process to a team")
    public void addProcessToTeam(
        @Required
        @Description("Name or ID of the process")
        @QueryParam("process") ProcessParam processParam,
        @Required
        @Description("Name or ID of the team")
        @QueryParam("team") TeamParam teamParam,
        @Description("Name of the type to use. Leave blank if you are using the type \"Standard Process\".")
        @QueryParam("type") String typeName){

        // The process and team come from their resolved parameter objects. An omitted "type" query
        // parameter arrives here as null and is passed on unchanged.
        SecuritySchemaHelper.getInstance().addTeamMapping(
            processParam.getValue(), 
            teamParam.getValue(), typeName);
    }
    

    @DELETE
    @Path("/teams")
    @Summary("Remove a process from a team")
    public void removeProcessFromTeam(
        @Required
        @Description("Name or ID of the process.")
        @QueryParam("process") ProcessParam processParam,
        @Required
        @Description("Name or ID of the team.")
        @QueryParam("team") TeamParam teamParam,
        @Description("Name of the security type to use; the default is Standard Process.")
        @QueryParam("type") String typeName){

        // Mirrors addProcessToTeam with the same argument order, so one (process, team, type)
        // triple identifies the mapping to remove.
        SecuritySchemaHelper.getInstance().removeTeamMapping(
            processParam.getValue(), 
            teamParam.getValue(), typeName);
    }

    /**
     * Obtains the notification factory through FactoryLookup each time it is needed rather than
     * holding a reference.
     */
    private NotificationFactory getNotificationFactory(){
        return FactoryLookup.getNotificationFactory();
    }
}
