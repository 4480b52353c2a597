/*
 * Exposes component processes to command-line clients over JAX-RS under /componentProcess. A GET
 * looks a process up by component and name and returns its basic JSON, and a PUT builds a new
 * process from a submitted JSON document. Creation runs in two phases. First the scalar fields are
 * copied into a fresh JSON object and saved through ComponentProcessResource. Then the submitted
 * rootActivity is parsed into the saved process's activity graph and set as its root. If the
 * second phase throws, the just-saved process is deleted before the error is rethrown, and a
 * static JSON template built at class load shows the expected input shape.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.rest.config.ComponentProcessResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * ComponentProcess's REST resource
 */
@Path("/componentProcess")
@Summary("Resources for working with component processes.")
public class ComponentProcessCLIResource {
    
    /**
     * Used only to record a failed cleanup delete in createComponentProcess, where the original
     * failure is still the one thrown.
     */
    private static final Logger log = Logger.getLogger(ComponentProcessCLIResource.class);

    public ComponentProcessCLIResource() {
    }

    /**
     * Resolves the component from its name-or-ID query parameter, then asks the factory for the
     * process with the given name, passing that component along with the name. The result is
     * rendered with BASIC output through the shared ComponentProcessResource instance.
     */
    @GET
    @Path("/info")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Get information about a component process")
    @Description("This command returns a JSON representation of a component process.")
    public JSONObject getComponentProcess(
            @Required @Description("Name or ID of the component") @QueryParam("component") ComponentParam componentParam,
            @Required @Description("Name or ID of the component process") @QueryParam("componentProcess")
            String componentProcessName)
            throws Exception {
        Component component = componentParam.getValue();
        // The factory receives both the component and the name, so the name is looked up against
        // that specific component.
        ComponentProcess comProc = getComponentProcessFactory().getComponentProcessForName(component,
                componentProcessName);
        return ComponentProcessResource.getInstance().toJSON(comProc, JSONOutputType.BASIC);
    }

    /**
     * Expects a JSON body shaped like COMPONENT_PROCESS_JSON_TEMPLATE, which the Template
     * annotation names, and returns the full JSON of the created process.
     */
    @PUT
    @Path("/create")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Create a new component process")
    @Template("COMPONENT_PROCESS_JSON_TEMPLATE")
    public JSONObject createComponentProcess(String input)
            throws Exception {
        // Collects only the whitelisted scalar fields that are sent to the save; rootActivity and
        // other template keys such as configActionType, active and propDefs are not copied into
        // it.
        JSONObject compProc = new JSONObject();

        // Get activity items out of the JSON
        JSONObject submittedJson = new JSONObject(input);
        // The rootActivity check runs before anything is saved, so a request without it fails
        // without creating a process.
        JSONObject rootActivityJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "rootActivity");
        if (rootActivityJson == null) {
            throw new RuntimeException("Must provide 'rootActivity' for creating a component process.");
        }

        String componentId = JSONUtilities.getStringFromJsonObject(submittedJson, "component");
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String defWorkDir = JSONUtilities.getStringFromJsonObject(submittedJson, "defaultWorkingDir");
        Boolean takesVersion = JSONUtilities.getBooleanFromJsonObject(submittedJson, "takesVersion");
        String status = JSONUtilities.getStringFromJsonObject(submittedJson, "status");
        String invActType = JSONUtilities.getStringFromJsonObject(submittedJson, "inventoryActionType");

        // Check for required items
        if (componentId == null || "".equals(componentId)) {
            throw new RuntimeException("Component id (or name) required.");
        }
        if (name == null || "".equals(name)) {
            throw new RuntimeException("Name is required for the component process.");
        }

        // The input's component field may hold a name or an ID. ComponentParam resolves it, and
        // the resolved component's ID is what gets stored, so a name such as "web" is saved as
        // that component's ID.
        Component component = new ComponentParam(componentId).getValue();
        
        compProc.put("componentId", component.getId()).put("name", name).put("description", description).put(
                "defaultWorkingDir", defWorkDir).put("takesVersion", takesVersion).put("inventoryActionType",
                invActType).put("status", status);

        // The process is saved before its activities are built, because the activity graph used
        // below comes from this saved object.
        ComponentProcess componentProcess =
                ComponentProcessResource.getInstance().saveComponentProcessInternal(compProc.toString());

        try {
            // fromJSON receives the existing graph, so the parsed activities are built against the
            // saved process's own graph rather than a new one.
            ActivityGraph existingActivityGraph = componentProcess.getActivityGraph();
            Activity rootActivity = ActivityResource.getInstance().fromJSON(rootActivityJson,
                    existingActivityGraph);
            componentProcess.getActivityGraph().setRootActivity(rootActivity);
            // Flags the process's persistence data as modified after the root activity is replaced
            // on the graph.
            componentProcess.getPersistenceData().setDirty(true);
        }
        catch (Exception e){
            // Undoes the first phase so that a failed activity parse does not leave behind a saved
            // process without its activities.
            try{
                ComponentProcessResource.getInstance().deleteComponentProcess(componentProcess.getId());
            }
            catch (Exception innerE){
                // A delete failure is only logged, so the exception from the activity phase, not
                // the cleanup error, reaches the caller.
                log.error("Failed to delete component process after failing to create process activities.",
                        innerE);
            }
            // Wrapping lets checked exceptions from fromJSON leave the method as an unchecked one,
            // with the original kept as the cause.
            throw new RuntimeException(e);
        }

        // No output type is passed here, unlike the BASIC output used by getComponentProcess.
        return ComponentProcessResource.getInstance().toJSON(componentProcess);
    }

    /**
     * Looks the factory up on each call instead of caching it in a field.
     */
    private ComponentProcessFactory getComponentProcessFactory(){
        return FactoryLookup.getComponentProcessFactory();
    }

    /**
     * The default JSON template for a component process.
     *
     * Includes the process fields and an example activity definition:
     * name: (required) The component process name.
     * component: (required) The component id of which the process will belong to.
     * description: A description of the component process.
     * defaultWorkingDir: A default working directory used during execution.
     * takesVersion: true/false flag defining whether or not a component version is required for using the process.
     * inventoryActionType: Defines which action to take on an inventory record.
     * status: Defines if the component process is active or inactive.
     * configActionType: Defines the action to take on a config property.
     * active: Defines whether or not the process is active.
     * rootActivity: An activity data object to describe the process.
     */
    public static final JSONObject COMPONENT_PROCESS_JSON_TEMPLATE;
    
    static {
        // Every put can throw the checked JSONException, so the whole template is built inside one
        // try block.
        try {
            // The three ALWAYS edges chain the steps as First step, then Second step, then FINISH.
            // The edge into First step is the only one without a "from" key.
            JSONObject firstEdge = new JSONObject().put("to", "First step").put("type", "ALWAYS").put("value", "");
            JSONObject secondEdge = new JSONObject().put("to", "Second step").put("from", "First step").put("type","ALWAYS").put("value", "");
            JSONObject finishEdge = new JSONObject().put("to", "FINISH").put("from", "Second step").put("type","ALWAYS").put("value", "");
            JSONArray edges = new JSONArray().put(firstEdge).put(secondEdge).put(finishEdge);
            
            // Each offset is keyed by an activity name that must match a child's name below. The x
            // and y positions are given as strings.
            JSONObject firstOffset = new JSONObject().put("name", "First step").put("x", "-65").put("y", "90");
            JSONObject secondOffset = new JSONObject().put("name", "Second step").put("x", "-70").put("y", "210");
            JSONObject finishOffset = new JSONObject().put("name", "FINISH").put("x", "-60").put("y", "450");
            JSONArray offsets = new JSONArray().put(firstOffset).put(secondOffset).put(finishOffset);
            
            // Properties for the Download Artifacts plugin step; the ${p:...} values are kept as
            // literal text in the template.
            JSONObject firstChildProperties = new JSONObject().put("directoryOffset", ".").put("artifactSetBaseDir", "").put("fileIncludePatterns", "**\\/*").put("fileExcludePatterns", "").put("syncMode", true).put(
                "fullVerification", true).put("setFileExecuteBits", false).put("verifyFileIntegrity", false).put("repositoryUrl", "${p:server.url}\\/vfs").put(
                "repositoryId", "${p:component\\/code_station\\/repository}").put("label", "${p:version.name}").put("serverUrl", "${p:server.url}").put(
                "compId", "${p:component.id}").put("resId", "${p:resource.id}");
            // The first child is a plugin step whose name, "First step", ties it to the edges and
            // offsets above. It has no children of its own.
            JSONObject firstChild = new JSONObject().put("allowFailure", false).put("useImpersonation", false).put("showHIdden", false).put("impersonationUseSudo", false).put(
                "commandName", "Download Artifacts").put("pluginName", "Torrotix Versioned File Storage").put("pluginVersion", 16).put("type", "plugin").put("name", "First step").put("children", new JSONArray()).put("properties", firstChildProperties);
            JSONObject secondChildProperties = new JSONObject().put("directoryOffset", ".").put("shellInterpreter", "").put("scriptBody", "echo \\\"Hello World\\\"").put("runAsDaemon", false).put("outputFile", "");
            JSONObject secondChild = new JSONObject().put("allowFailure", false).put("useImpersonation", false).put("showHIdden", false).put("impersonationUseSudo", false).put("commandName", "Shell").put("pluginName", "Shell").put("pluginVersion" , 3).put("type", "plugin").put("name", "Second step").put("children", new JSONArray()).put("properties", secondChildProperties);
            // The finish activity has no plugin or properties, only its type, name and an empty
            // children array.
            JSONObject finishChild = new JSONObject().put("type", "finish").put("name", "FINISH").put("children", new JSONArray());
            JSONArray children = new JSONArray().put(firstChild).put(secondChild).put(finishChild);
            
            // Wraps the three children, the edges and the offsets into a single graph activity
            // that becomes the template's rootActivity.
            JSONObject rootActivity = new JSONObject().put("type", "graph").put("name", "GRAPH").put("edges", edges).put("offsets", offsets).put("children", children);
            
            // Most values here are guidance text for the user to replace. takesVersion, for
            // example, holds instructions instead of the boolean that createComponentProcess
            // reads.
            COMPONENT_PROCESS_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Name of the component process")
                    .put("component", "Component ID")
                    .put("description", "Description. This template includes three steps: Download Artifacts, Run Groovy, and Run Shell.")
                    .put("defaultWorkingDir", "${p:resource\\/work.dir}\\/${p:component.name}")
                    .put("takesVersion", "Specify true for a deployment or rollback process; specficy false for an operational (no version needed) process")
                    .put("inventoryActionType", "ADD")
                    .put("status", "Active")
                    .put("configActionType", "ADD")
                    .put("active", "true")
                    .put("propDefs", new JSONArray())
                    .put("rootActivity", rootActivity);
        } catch (JSONException e) {
            // Rethrowing here makes a template build failure abort class initialization.
            throw new RuntimeException(e);
        }
    }
    
}
