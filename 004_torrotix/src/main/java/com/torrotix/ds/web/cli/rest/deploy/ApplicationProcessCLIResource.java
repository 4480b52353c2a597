/*
 * Serves the command-line REST endpoints under /applicationProcess for reading, listing and
 * creating application processes and for reporting the properties a process still needs. The read
 * endpoints resolve the application from its parameter, find the process by name through the
 * factory and hand it to the ApplicationProcessResource singleton to turn into JSON. Creation
 * works in two phases: the submitted JSON is checked and saved without its rootActivity, then that
 * activity tree is rebuilt against the saved process's activity graph, validated and attached. A
 * static JSON template, built once when the class loads, shows callers the shape that the create
 * endpoint expects.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.RootActivityValidator;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.SnapshotParam;
import com.torrotix.ds.web.rest.config.ApplicationProcessResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/applicationProcess")
@Summary("Resources for editing and creating application processes.")
public class ApplicationProcessCLIResource {
    
    public static final JSONObject APPLICATION_PROCESS_JSON_TEMPLATE;
    
    static {
        // JSONObject.put declares the checked JSONException, which a static initializer cannot
        // throw, so the whole build sits in one try block.
        try {

            // The entry edge has no "from" and leads into the first step, while the second edge
            // leads from that step to FINISH; both use type ALWAYS with an empty value.
            JSONObject firstEdge = new JSONObject()
                .put("to", "First step name")
                .put("type", "ALWAYS")
                .put("value", "");
            JSONObject finishEdge = new JSONObject()
                .put("to", "FINISH")
                .put("from", "First step name")
                .put("type", "ALWAYS")
                .put("value", "");
            JSONArray edges = new JSONArray()
                .put(firstEdge)
                .put(finishEdge);
            
            // Layout offsets are keyed by step name and must match the names used in the edges and
            // children; the coordinates are stored as strings.
            JSONObject firstOffset = new JSONObject()
                .put("name", "First step name")
                .put("x", "-35")
                .put("y", "210");
            JSONObject finishOffset = new JSONObject()
                .put("name", "FINISH")
                .put("x", "0")
                .put("y", "420");
            JSONArray offsets = new JSONArray()
                .put(firstOffset)
                .put(finishOffset);
                
            // The innermost step is the componentProcess that does the deploying. It sits under an
            // inventoryVersionDiff check, which sits under the componentEnvironmentIterator, so
            // the nesting runs three levels deep.
            JSONObject firstSubSubChild = new JSONObject()
                .put("componentName", "Component name")
                .put("componentProcessName", "Component process name")
                .put("allowFailure", false)
                .put("properties", new JSONObject())
                .put("type", "componentProcess")
                .put("name", "First step name")
                .put("children", new JSONArray());
            
            JSONArray firstSubSubChildren = new JSONArray()
                .put(firstSubSubChild);
            
            JSONObject firstSubChild = new JSONObject()
                .put("componentName", "Component name")
                .put("status", "Active")
                .put("type", "inventoryVersionDiff")
                .put("name", "inventoryVersionCheck")
                .put("children", firstSubSubChildren);
            
            JSONArray firstSubChildren = new JSONArray()
                .put(firstSubChild);
            
            // This iterator's flags and maxIteration are given as strings ("false", "-1"), whereas
            // allowFailure on the innermost step is a real boolean.
            JSONObject firstChild = new JSONObject()
                .put("componentName", "Component name")
                .put("failFast", "false")
                .put("runOnlyOnFirst", "false")
                .put("maxIteration", "-1")
                .put("type", "componentEnvironmentIterator")
                .put("name", "First step name")
                .put("children", firstSubChildren);
            
            // The finish step is a leaf with no children, and its name "FINISH" is the name the
            // second edge points to.
            JSONObject finishChild = new JSONObject()
                .put("type", "finish")
                .put("name", "FINISH")
                .put("children", new JSONArray());
            
            JSONArray children = new JSONArray()
                .put(firstChild)
                .put(finishChild);
            
            // The graph's own propDefs and versionPresets are empty arrays. The process-level
            // property definitions are placed separately on the top-level object below.
            JSONObject rootActivity = new JSONObject()
                .put("type", "graph")
                .put("name", "GRAPH")
                .put("edges", edges)
                .put("offsets", offsets)
                .put("children", children)
                .put("propDefs", new JSONArray())
                .put("versionPresets", new JSONArray());
            
            // The property definition and the property value use the same name, "Property name",
            // so the sample value lines up with the sample definition.
            JSONObject propDefJson = new JSONObject()
                .put("name", "Property name")
                .put("label", "Property label")
                .put("type", "TEXT");
            JSONArray propDefs = new JSONArray();
            
            propDefs.put(propDefJson);

            JSONObject propertyJson = new JSONObject()
                .put("name", "Property name")
                .put("description", "Description")
                .put("secure", true)
                .put("value", "Property value");
            JSONArray properties = new JSONArray();
            properties.put(propertyJson);
            
            // The top-level keys are the ones createApplicationProcess reads. The optional keys
            // existingId and versionPresets are left out, and "application" may hold either a name
            // or an ID.
            APPLICATION_PROCESS_JSON_TEMPLATE = new JSONObject()
                .put("name", "Application process name")
                .put("application", "Application ID")
                .put("description", "Description. This template includes one step, which deploys a component.")
                .put("inventoryManagementType", "The inventory management for the process request, such as AUTOMATIC")
                .put("offlineAgentHandling", "PRE_EXECUTION_CHECK")
                .put("requiredRoleId", "Required Role Name or ID")
                .put("propDefs", propDefs)
                .put("properties", properties)
                .put("rootActivity", rootActivity);
        }
        catch (JSONException e) {
            // A failure here makes class initialization fail, so the resource cannot be loaded at
            // all.
            throw new RuntimeException(e);
        }
    }
    
    private ApplicationProcessFactory getApplicationProcessFactory() {
        // The factory is looked up on every call rather than held in a field.
        return FactoryLookup.getApplicationProcessFactory();
    }

    // -------------------------------------------------------------------------
    // get application process from an application
    // -------------------------------------------------------------------------
    @GET
    @Path("/info")
    @Produces("application/json")
    @Summary("Get information about an application process")
    @Description("Returns a JSON representation of an application process.")
    public JSONObject getApplicationProcess(
        @Required
        @Description("Name or ID of the application")
        @QueryParam("application") ApplicationParam applicationParam,
        @Required
        @Description("Name of the process")
        @QueryParam("applicationProcess") String applicationProcessName
    ) throws Exception {
        // ApplicationParam resolves either a name or an ID to the Application.
        Application application = applicationParam.getValue();
        // The process is found by name within that application only, so the same name under
        // another application is never matched.
        ApplicationProcess appProc = getApplicationProcessFactory().getApplicationProcessForName(application, applicationProcessName);
        
        // Uses the BASIC output type, whereas createApplicationProcess returns toJSON's default
        // form.
        return ApplicationProcessResource.getInstance().toJSON(appProc, JSONOutputType.BASIC);
    }
    
    // -------------------------------------------------------------------------
    // get all application processes from an application
    // -------------------------------------------------------------------------
    @GET
    @Produces("application/json")
    @Summary("Get all application processes of an application")
    @Description("Returns a JSON representation of all application processes for a specific application.")
    public JSONArray getAllApplicationProcessesForApplication(
        @Required
        @Description("Name or ID of the application")
        @QueryParam("application") ApplicationParam applicationParam
    ) throws Exception {
        // Everything, including how the application parameter is resolved, is done by
        // ApplicationProcessResource.
        return ApplicationProcessResource.getInstance().getAllApplicationProcessesForApplication(applicationParam);
    }
    
    /**
     * 
     * @param input defines the application process JSON including a root activity.
     *         The root activity JSON is additionally validated.
     * @return created application process
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
    @PUT
    @Path("/create")
    @Produces("application/json")
    @Summary("Create an application process")
    @Template("APPLICATION_PROCESS_JSON_TEMPLATE")
    public JSONObject createApplicationProcess(String input) throws Exception {
        //Remove the root activity from the original request before creating
        //the application process otherwise, it will get overwritten on save.
        JSONObject appProc = new JSONObject();
        // Malformed input makes this constructor throw JSONException before anything is read or
        // saved.
        JSONObject submittedJson = new JSONObject(input);
        // The root activity is kept aside here and is never copied into appProc.
        JSONObject rootActivityJson = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "rootActivity");
        
        // rootActivity is checked first, so a request without it fails before any other field is
        // looked at.
        if (rootActivityJson == null) {
            throw new RuntimeException("Must provide 'rootActivity' for creating an application process."); 
        }
        
        // Pull values from the submitted JSON
        String applicationId = JSONUtilities.getStringFromJsonObject(submittedJson, "application");
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        // existingId is the only optional string; it is copied into appProc only when it is
        // non-empty.
        String existingId = JSONUtilities.getStringFromJsonObject(submittedJson, "existingId");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String invMagType = JSONUtilities.getStringFromJsonObject(submittedJson, "inventoryManagementType");
        String offlineAgentHandling = JSONUtilities.getStringFromJsonObject(submittedJson, "offlineAgentHandling");
        String requiredRoleId = JSONUtilities.getStringFromJsonObject(submittedJson, "requiredRoleId");
        
        // These arrays are passed through unchanged into the save JSON, whatever they hold.
        JSONArray propDefs = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "propDefs");
        JSONArray properties = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "properties");
        JSONArray versionPresets = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "versionPresets");

        // Validate inputs
        if (!StringUtils.isEmpty(existingId)) {
            appProc.put("existingId", existingId);
        }
        // StringUtils.isEmpty treats both null and "" as missing, but a value of only spaces
        // passes.
        if (StringUtils.isEmpty(applicationId)) {
            throw new RuntimeException("Application id (or name) required.");
        }
        if (StringUtils.isEmpty(name)) {
            throw new RuntimeException("Name is required.");
        }
        if (StringUtils.isEmpty(invMagType)) {
            throw new RuntimeException("An inventory management type is required for creating an application process.");
        }
        if (StringUtils.isEmpty(offlineAgentHandling)) {
            throw new RuntimeException("It is required to specify how this process should" +
            		                   "react to offline agents.");
        }
        
        // Lookup the application
        Application application = new ApplicationParam(applicationId).getValue();
        
        // Set values for save
        appProc.put("applicationId", application.getId())
               .put("name",name)
               .put("description", description)
               .put("inventoryManagementType", invMagType)
               .put("offlineAgentHandling", offlineAgentHandling)
               .put("requiredRoleId", requiredRoleId)
               .put("propDefs", propDefs)
               .put("properties", properties)
               .put("versionPresets", versionPresets); 
               
        // The process is saved first so that it has an activity graph; fromJSON below needs that
        // graph to attach the rebuilt activities to.
        ApplicationProcess applicationProcess = ApplicationProcessResource
                                                    .getInstance()
                                                    .saveApplicationProcessInternal(appProc.toString());
        
        //At this point, the application process has been saved, now read & store the root activity JSON.
        ActivityGraph existingActivityGraph = applicationProcess.getActivityGraph();
        
        // Turns the kept rootActivity JSON into an Activity tree tied to the saved process's
        // graph.
        Activity rootActivity = ActivityResource
                .getInstance()
                .fromJSON(rootActivityJson, existingActivityGraph);
        
        //Validate the activity tree
        new RootActivityValidator(rootActivity).assertValid();
            
        //Apply the reconstructed root activity
        applicationProcess.getActivityGraph().setRootActivity(rootActivity);
        // Marks the persistence data as changed after the new root activity is set, so the new
        // root is treated as an unsaved change.
        applicationProcess.getPersistenceData().setDirty(true);
        
        // Returns the process with its newly attached root activity, using toJSON's default
        // output.
        return ApplicationProcessResource.getInstance().toJSON(applicationProcess);
    }
    
    // -------------------------------------------------------------------------
    // list of properties that must be bound
    // -------------------------------------------------------------------------
    @GET
    @Path("/unfilledProperties")
    @Produces("application/json")
    @Summary("List properties that must be specified for a process")
    @Description("If a snapshot name or ID is specified, results include any component process steps which "
                + "have some properties marked to receive values later for a specific version based on "
                + "the snapshot.")
    public JSONArray getApplicationProcessUnfilledProperties(
        @Required
        @Description("Name or ID of the application")
        @QueryParam("application") ApplicationParam applicationParam,
        @Required
        @Description("Name of the application process")
        @QueryParam("processName") String applicationProcessName,
        @Description("Name or ID of the snapshot")
        @QueryParam("snapshot") SnapshotParam snapshotParam
    ) throws Exception {
        // Every path below either assigns result or throws, so null is never returned.
        JSONArray result = null;
        Application application = applicationParam.getValue();
        // The lookup is the same one used by getApplicationProcess, by name within the resolved
        // application.
        ApplicationProcess appProc = getApplicationProcessFactory().getApplicationProcessForName(application, applicationProcessName);
        // A missing process becomes an HTTP 404 with a plain-text message naming the requested
        // process.
        if (appProc == null) {
            throw new WebApplicationException(
                Response.status(Response.Status.NOT_FOUND)
                        .entity("Could not find application process for name " + applicationProcessName)
                        .type("text/plain")
                        .build());
        }
        // Only the process ID is passed on; the lookups that follow are done by ID.
        UUID processId = appProc.getId();
        // The snapshot is optional. When it is given, the snapshot's application is set before the
        // lookup, so that the snapshot is tied to the same application as the process.
        if (snapshotParam != null) {
            // get properties of the unfilled tree given the snapshot
            // setting the application on the snapshot
            snapshotParam.setApplication(application);
            // With a snapshot, the results are limited by that snapshot's versions, as the
            // endpoint's description says.
            result = ApplicationProcessResource.getInstance().getUnfilledProperties(processId, snapshotParam);
        }
        else {
            // get unfilled properties of all steps
            result = ApplicationProcessResource.getInstance().getUnfilledProperties(processId, applicationParam);
        }
        
        // The array comes straight from whichever branch ran above, with no further filtering.
        return result;
    }
}
