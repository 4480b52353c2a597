/*
 * Serves JAX-RS endpoints under /deploy/componentProcess that read, create, update, lock, promote
 * and delete component processes, along with their property definitions and activity graphs, as
 * Jettison JSON. The inherited toJSON calls getBasicJSON, getLinkedJSON, getExtendedJSON and
 * getExportJSON according to the requested output types, and restore turns an id back into a
 * process. Each endpoint fetches the process through a factory from FactoryLookup. It checks
 * permission with assertManageProcesses or the process's own assert methods, and write endpoints
 * compare the client's relative version with the stored one before changing anything. When safe
 * edit is on, edits go to a draft copy guarded by process locks, and drafts reach the live process
 * by promotion.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDef.PropDefType;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLock;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLockFactory;
import com.torrotix.ds.subsys.deploy.inventory.InventoryChange.ChangeType;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.Status.StatusType;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion.ActivityGraphUpgrader;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.ComponentProcessPromotionFactory;
import com.torrotix.ds.subsys.upgrade.vc.DraftProcessCreationFactory;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.rest.plugin.CommandResource;
import com.torrotix.ds.web.rest.process.CopiedActivityResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.ds.web.rest.workflow.ResourceDiscoveryActivityResource;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * This is a RESTful interface to deploy component processes for JSON serialization with javascript
 */
@Path("/deploy/componentProcess")
public class ComponentProcessResource extends AbstractResource<ComponentProcess> {
    /**
     * Used only for trace messages when a submitted version does not match the stored relative
     * version.
     */
    private static final Logger log = Logger.getLogger(ComponentProcessResource.class);

    /**
     * Injected by the JAX-RS runtime only into instances it creates itself. Objects built through
     * getInstance are plain constructions, so this field stays null on them.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Returns a new instance on every call rather than a shared one. Other code can use it to
     * reach the JSON conversion methods outside an HTTP request.
     */
    public static ComponentProcessResource getInstance() {
        return new ComponentProcessResource();
    }

    /**
     * Basic view: flat scalar fields plus data from the persistence record. The "version" value is
     * the relative version that saveActivities, savePropDef, deletePropDef and
     * updateExistingComponentProcess compare against, so clients must send this number back
     * unchanged when they write.
     */
    @Override
    protected JSONObject getBasicJSON(ComponentProcess target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("defaultWorkingDir", target.getDefaultWorkingDir());
        result.put("takesVersion", target.isTakesVersion());
        result.put("inventoryActionType", target.getInventoryActionType());
        result.put("status", target.getStatus());
        result.put("configActionType", target.getConfigActionType());
        result.put("active", target.isActive());
        result.put("versionCount", target.getPersistenceData().getVersionCount());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("commit", target.getPersistenceData().getCommit());
        result.put("path", target.getPersistenceData().getPath());
        result.put("deleted", target.getPersistenceData().isDeleted());
        return result;
    }

    /**
     * Linked view: nests the owning component and the component template in BASIC plus SECURITY
     * form, adds the required role id, and reports whether a process lock exists.
     */
    @Override
    protected JSONObject getLinkedJSON(ComponentProcess target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("component", ComponentResource.getInstance().toJSON(target.getComponent(), JSONOutputType.BASIC, JSONOutputType.SECURITY));
        result.put("componentTemplate", 
                ComponentTemplateResource.getInstance().toJSON(target.getComponentTemplateAsAdmin(),
                JSONOutputType.BASIC, JSONOutputType.SECURITY));
        result.put("requiredRoleId", target.getRequiredRoleId());

        // A null lock means no one holds the process. In that case "lockedBy" and
        // "currentUserIsLockOwner" are left out entirely, so clients must read a missing key as
        // unlocked rather than expect false.
        ProcessLock lock = getProcessLockFactory().getLockForProcessId(target.getId());
        result.put("locked", lock != null);
        if (lock != null) {
            result.put("lockedBy", lock.getUserHoldingLock().getName());
            // Ownership is decided by equals between the request's user from UserLookup and the
            // lock holder. The result depends on how the user class defines equality.
            result.put("currentUserIsLockOwner", UserLookup.getUser().equals(lock.getUserHoldingLock()));
        }
        
        return result;
    }

    /**
     * Extended view: property definitions carrying HTTP value-resolution URLs that point back at
     * this resource, the flattened unfilled properties, and the root activity, upgraded to graph
     * form when needed. For drafts it also adds whether a promotion is pending.
     */
    @Override
    protected JSONObject getExtendedJSON(ComponentProcess target) throws Exception {
        JSONObject result = new JSONObject();
        PropSheetDef propSheetDef = target.getPropSheetDef();
        result.put("propSheetDef", PropSheetDefResource.getInstance()
                .toJSON(propSheetDef, new JSONOutputType[] {JSONOutputType.BASIC}));

        result.put("propDefs", PropSheetDefResource.getInstance().getPropDefs(target.getPropSheetDef()));
        
        // This relative URL is served by testHttpPropDefValues. Adding "/" and a property name
        // gives the path served by resolveHttpPropDefValues. For process id abc and property
        // "port", the result is rest/deploy/componentProcess/abc/propDefs/resolveHttpValues/port.
        String testHttpValuesUrl = "rest/deploy/componentProcess/" 
            + target.getId().toString() + "/propDefs/resolveHttpValues";
        
        // Jettison's put returns the object it was called on. This line therefore adds the URL to
        // the propSheetDef object already stored and stores that same object back under the same
        // key.
        result.put("propSheetDef", result.getJSONObject("propSheetDef")
            .put("resolveHttpValuesUrl", testHttpValuesUrl));
        
        // Each prop def entry gets its own URL ending in its name. The client then resolves
        // HTTP-backed values through this process instead of the generic property sheet endpoint.
        for (int i = 0; i < result.getJSONArray("propDefs").length(); i++) {
            JSONObject propDef = result.getJSONArray("propDefs").getJSONObject(i);
            propDef.put("resolveHttpValuesUrl", testHttpValuesUrl + "/" + propDef.getString("name"));
        }

        PropSheetDefTree unfilledProperties = target.getUnfilledProperties();
        JSONArray unfilledPropertiesJson = PropSheetDefTreeResource.getInstance().getFlatPropDefArray(unfilledProperties);

        // An unfilled property is redirected to this process's endpoint only when its URL already
        // points at the generic property/propSheetDef/ path. Entries with no URL, or with any
        // other URL, keep what PropSheetDefTreeResource produced.
        for (int i = 0; i < unfilledPropertiesJson.length(); i++) {
            JSONObject unfilledPropertyJson = unfilledPropertiesJson.getJSONObject(i);
            String resolveHttpValuesUrl;

            resolveHttpValuesUrl = JSONUtilities.getStringFromJsonObject(unfilledPropertyJson, "resolveHttpValuesUrl");
            if (resolveHttpValuesUrl != null && resolveHttpValuesUrl.contains("property/propSheetDef/")) {
                unfilledPropertyJson.put("resolveHttpValuesUrl", testHttpValuesUrl + "/" + unfilledPropertyJson.getString("name"));
            }
        }
        result.put("unfilledProperties", unfilledPropertiesJson);

        // A root that is not a GraphActivity is handed to ActivityGraphUpgrader, which works on
        // the graph object. The root is then read again, because the local reference would still
        // hold the activity from before the upgrade. A null root produces no "rootActivity" key.
        ActivityGraph graph = target.getActivityGraph();
        Activity activity = graph.getRootActivity();
        if (activity != null) {
            if (!(activity instanceof GraphActivity)) {
                new ActivityGraphUpgrader().upgrade(graph);
                activity = graph.getRootActivity();
            }
        
            result.put("rootActivity", ActivityResource.getInstance().toJSON(activity));
        }

        // Promotion status is reported only for drafts. Live processes get no "promotionPending"
        // key at all.
        if (target instanceof DraftComponentProcess) {
            result.put("promotionPending", getComponentProcessPromotionFactory().isPromotionPending(
                (DraftComponentProcess)target));
        }

        return result;
    }

    /**
     * Export view: starts from the basic view and strips identity and version fields so the result
     * can be imported elsewhere. Property definitions use the EXPORT form, and the root activity
     * is serialised with toJSON's second argument set to true.
     */
    @Override
    protected JSONObject getExportJSON(ComponentProcess target) throws Exception {
        JSONObject result = getBasicJSON(target);
        // A null name becomes an empty string, and surrounding whitespace is trimmed. Exported
        // names therefore compare consistently across exports.
        result.put("name", StringUtils.trimToEmpty(target.getName()));
        result.remove("id");
        result.remove("versionCount");
        result.remove("version");
        result.remove("commit");
        result.remove("componentRoleId");
        
        PropSheetDef propSheetDef = target.getPropSheetDef();
        // A process without a prop sheet def is exported with no "propDefs" key. Importers must
        // tolerate its absence.
        if (propSheetDef != null) {
            result.put("propDefs", PropDefResource.getInstance()
                    .toJSON(propSheetDef.getPropDefList(), new JSONOutputType[] {JSONOutputType.EXPORT}));
        }

        // The cast requires the graph to be a VersionedActivityGraph. A graph of any other class
        // makes the export fail with ClassCastException before anything is written to the result.
        VersionedActivityGraph graph = (VersionedActivityGraph) target.getActivityGraph();
        Activity activity = graph.getRootActivity();
        
        if (activity != null) {
            if (!(activity instanceof GraphActivity)) {
                new ActivityGraphUpgrader().upgrade(graph);
                activity = graph.getRootActivity();
            }
        
            result.put("rootActivity", ActivityResource.getInstance().toJSON(activity, true));
        }
        return result;
    }

    /**
     * Converts an id back to a process for the base class. Only UUID ids are accepted; any other
     * type raises IllegalArgumentException naming the class it received.
     */
    @Override
    public ComponentProcess restore(Object id) {
        if (id instanceof UUID) {
            return getComponentProcessFactory().getComponentProcessForId((UUID) id);
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    /*
     * To fetch a historical version of the component process, the componentProcessId and 
     * version need to be provided.
     */
    @GET
    @Path("/{componentProcessId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getComponentProcess(
            @PathParam("componentProcessId") UUID componentProcessId,
            @PathParam("version") Integer version) throws Exception {
        // The version path segment selects that stored version instead of the current one.
        // JSONOutputType.ALL asks the inherited toJSON for the full set of views.
        ComponentProcess componentProcess = getComponentProcessFactory()
                .getComponentProcessForId(componentProcessId, version);
        return toJSON(componentProcess, JSONOutputType.ALL);
    }

    /**
     * Same as getComponentProcess, but reads the draft copy. It fails with
     * UnsupportedOperationException when the Features safe edit flag is off. The system-level safe
     * edit setting is not consulted here.
     */
    @GET
    @Path("/draft/{componentProcessId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getDraftComponentProcess(
            @PathParam("componentProcessId") UUID componentProcessId,
            @PathParam("version") Integer version) throws Exception {
        if (!Features.isSafeEditEnabled()) {
            throw new UnsupportedOperationException("This feature is not yet implemented");
        }

        ComponentProcess componentProcess = getComponentProcessFactory()
                .getDraftComponentProcessForId(componentProcessId, version);
        return toJSON(componentProcess, JSONOutputType.ALL);
    }

    /***
     * Fetches the tree of utility steps and plugin commands.
     * 
     * @return tree of available steps
     * @throws Exception
     */
    @GET
    @Path("/activityTree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentProcessActivityTree() throws Exception {
        // Delegates with a null id. A null id skips the process lookup and leaves the Manual Task
        // entry out of the tree.
        return getComponentProcessActivityTree(null);
    }
    
    /*
     * Returns the activity tree for the given componentProcessId
     * 
     * @param componentProcessId
     * @return
     * @throws Exception
     */
    @GET
    @Path("/{componentProcessId}/activityTree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentProcessActivityTree(
            @PathParam("componentProcessId") UUID componentProcessId) throws Exception {
        // Builds the step palette as a JSON array. It holds a Finish entry at the top level, a
        // "Utility Steps" folder whose children are the built-in step types, and the plugin
        // command tree spread at the top level. Copied activities and resource-discovery
        // activities are then appended by their own resources.
        if (componentProcessId != null) {
            // Look the process up through the factory; the result itself is not used.
            getComponentProcessFactory().getComponentProcessForId(componentProcessId);
        }

        JSONArray result = new JSONArray();
        
        JSONObject endTask = new JSONObject();
        endTask.put("type", "finish");
        endTask.put("name", TranslateUtil.getInstance().getValue("Finish"));
        // A new random id is generated on every call, so the Finish entry's id differs between
        // requests. Clients should recognise it by its "type".
        endTask.put("id", UUID.randomUUID().toString());
        result.put(endTask);
        
        JSONArray utilitySteps = new JSONArray();
        JSONObject utilityFolder = new JSONObject();
        // Names go through TranslateUtil, while "path" values are fixed English strings, so paths
        // stay the same in every locale. The Switch entry's path ends in "Switch Task" even though
        // its name is "Switch".
        utilityFolder.put("name", TranslateUtil.getInstance().getValue("Utility Steps"));
        utilityFolder.put("type", "folder");
        utilityFolder.put("children", utilitySteps);
        utilityFolder.put("path", "/Utility Steps");
        result.put(utilityFolder);
        
        JSONObject acquireLock = new JSONObject();
        acquireLock.put("type", "acquireLock");
        acquireLock.put("name", TranslateUtil.getInstance().getValue("Acquire Lock"));
        acquireLock.put("path", "/Utility Steps/Acquire Lock");
        utilitySteps.put(acquireLock);

        JSONObject releaseLock = new JSONObject();
        releaseLock.put("type", "releaseLock");
        releaseLock.put("name", TranslateUtil.getInstance().getValue("Release Lock"));
        releaseLock.put("path", "/Utility Steps/Release Lock");
        utilitySteps.put(releaseLock);

        JSONObject setStatusTask = new JSONObject();
        setStatusTask.put("type", "setStatus");
        setStatusTask.put("name", TranslateUtil.getInstance().getValue("Set Status"));
        setStatusTask.put("path", "/Utility Steps/Set Status");
        utilitySteps.put(setStatusTask);
        
        JSONObject switchTask = new JSONObject();
        switchTask.put("type", "switch");
        switchTask.put("name", TranslateUtil.getInstance().getValue("Switch"));
        switchTask.put("path", "/Utility Steps/Switch Task");
        utilitySteps.put(switchTask);
        
        JSONObject joinTask = new JSONObject();
        joinTask.put("type", "join");
        joinTask.put("name", TranslateUtil.getInstance().getValue("Join"));
        joinTask.put("path", "/Utility Steps/Join");
        utilitySteps.put(joinTask);

        JSONObject noteTask = new JSONObject();
        noteTask.put("type", "note");
        noteTask.put("name", TranslateUtil.getInstance().getValue("Note"));
        noteTask.put("path", "/Utility Steps/Note");
        utilitySteps.put(noteTask);
        
        if (componentProcessId != null) {
            // The component manual task is only offered when a component process is given.
            JSONObject manualTask = new JSONObject();
            manualTask.put("type", "componentManualTask");
            manualTask.put("name", TranslateUtil.getInstance().getValue("Manual Task"));
            manualTask.put("path", "/Utility Steps/Manual Task");
            utilitySteps.put(manualTask);
        }
        
        JSONObject addInventory = new JSONObject();
        addInventory.put("type", "addResourceInventory");
        addInventory.put("name", TranslateUtil.getInstance().getValue("Add Inventory Status"));
        addInventory.put("path", "/Utility Steps/Add Inventory Status");
        utilitySteps.put(addInventory);
        
        JSONObject removeInventory = new JSONObject();
        removeInventory.put("type", "removeResourceInventory");
        removeInventory.put("name", TranslateUtil.getInstance().getValue("Remove Inventory Status"));
        removeInventory.put("path", "/Utility Steps/Remove Inventory Status");
        utilitySteps.put(removeInventory);

        JSONObject componentProcessTask = new JSONObject();
        componentProcessTask.put("type", "componentProcess");
        componentProcessTask.put("name", TranslateUtil.getInstance()
                .getValue("Run Component Process"));
        componentProcessTask.put("path", "/Utility Steps/Run Component Process");
        utilitySteps.put(componentProcessTask);

        JSONObject genericProcessTask = new JSONObject();
        genericProcessTask.put("type", "runProcess");
        genericProcessTask.put("name", TranslateUtil.getInstance()
                .getValue("Run Generic Process"));
        genericProcessTask.put("path", "/Utility Steps/Run Generic Process");
        utilitySteps.put(genericProcessTask);
        
        // Plugin entries are copied one by one into the root array rather than nested. Each
        // top-level plugin node therefore sits beside the Utility Steps folder.
        JSONArray allPluginSteps = CommandResource.getInstance().getPluginCommandTree();

        // Add the plugin steps to the menu in the root
        for (int i = 0; i < allPluginSteps.length(); i++) {
            result.put(allPluginSteps.get(i));
        }
        
        // Add copied activities
        HashSet<String> additionalAcceptableStepTypes = new HashSet<String>();
        // These extra step types, together with the "APPLICATION" singleton, are passed to
        // CopiedActivityResource to decide which copied activities join the tree.
        additionalAcceptableStepTypes.add("plugin");
        additionalAcceptableStepTypes.add("componentProcess");
        
        CopiedActivityResource.getInstance().addCopiedActivitiesToJSON(result, 
            additionalAcceptableStepTypes, Collections.singleton("APPLICATION"));
        
        // Add resource discovery activities
        ResourceDiscoveryActivityResource.getInstance().addResourceDiscoveryActivitiesToJSON(result);

        return result;
    }
 
    @GET
    @Path("/{componentProcessId}/changelog")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentProcessChangelog(@PathParam("componentProcessId") UUID componentProcessId)
            throws Exception {
        // Version numbers here are positions in the list getCommits returns, counted from 1, not a
        // stored field. With three commits the entries get versions 1, 2 and 3, in that list's
        // order.
        ComponentProcess componentProcess = getComponentProcessFactory()
                .getComponentProcessForId(componentProcessId);
        JSONArray result = new JSONArray();
        List<Commit> commits = getComponentProcessFactory().getCommits(componentProcess);
        long counter = 0;
        for (Commit commit : commits) {
            counter++;
            long commitId = commit.getId();
            String committer = commit.getUser();
            // The commit stores only a user name. If the user factory finds a matching user, its
            // display name is shown; otherwise the raw name from the commit is used.
            SecurityUser user = SecurityConfiguration.getUserFactory().getUserByName(committer);
            long commitTime = commit.getTime();
            String comment = commit.getComment();
            JSONObject historyEntry = new JSONObject();
            historyEntry.put("version", counter);
            historyEntry.put("commitId", commitId);
            if (user != null) {
                historyEntry.put("committer", user.getDisplayName());
            } else {
                historyEntry.put("committer", committer);
            }
            historyEntry.put("commitTime", commitTime);
            historyEntry.put("comment", comment);
            result.put(historyEntry);
        }

        return result;
    }

    /**
     * Deactivate a componentProcess with the given id. 
     * 
     * @param componentProcessId
     * @return - returns an empty JSONObject
     * @throws Exception
     */
    @PUT
    @Path("/{componentProcessId}/inactivate")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject inactivateComponentProcess(
            @PathParam("componentProcessId") UUID componentProcessId)
            throws Exception {
        // Checks Manage Processes on the owning template or component, then flips the active flag.
        // No version comparison is made, so the client's copy is not checked for staleness.
        ComponentProcess componentProcess = getComponentProcessFactory()
                .getComponentProcessForId(componentProcessId);

        assertManageProcesses(componentProcess);

        componentProcess.setActive(false);

        return new JSONObject();
    }
    
    /**
     * Activate a componentProcess with the given id. 
     * 
     * @param componentProcessId
     * @return - returns an empty JSONObject
     * @throws Exception
     */
    @PUT
    @Path("/{componentProcessId}/activate")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject activateComponentProcess(
            @PathParam("componentProcessId") UUID componentProcessId)
            throws Exception {
        // Mirror of inactivateComponentProcess: the same lookup and permission check, then active
        // is set to true.
        ComponentProcess componentProcess = getComponentProcessFactory()
                .getComponentProcessForId(componentProcessId);

        assertManageProcesses(componentProcess);

        componentProcess.setActive(true);

        return new JSONObject();
    }
    
    
    /***
     * Save activities for the given component process
     * @param componentProcessId component process ID of the activities to save
     * @param input component process activities to save in JSON notation
     * @throws Exception 
     */
    @PUT
    @Path("/{componentProcessId}/saveActivities")
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveActivities(
            @PathParam("componentProcessId") UUID componentProcessId,
            @HeaderParam("componentProcessVersion") int componentProcessVersion,
            String input) throws Exception {
        
        // Drafts are edited only when both the Features flag and the system configuration enable
        // safe edit. The draft path also refuses the edit if another user holds the lock.
        // Otherwise the live process is edited directly, without a lock check.
        ComponentProcess componentProcess = null;
        if (Features.isSafeEditEnabled() && SystemConfiguration.getInstance().isSafeEditEnabled()) {
            componentProcess = getComponentProcessFactory().getDraftComponentProcessForId(
                    componentProcessId);
            assertNotBlockedByLock(componentProcess);
        } else {
            componentProcess = getComponentProcessFactory()
                    .getComponentProcessForId(componentProcessId);
        }

        assertManageProcesses(componentProcess);
        Response response;

        // A stale version is reported as HTTP 409 with an empty body, and nothing is saved.
        // savePropDef and updateExistingComponentProcess throw TranslatableException instead.
        // Example: the header says 4 while the stored relative version is 5, so the result is 409.
        if (componentProcess.getPersistenceData().getRelativeVersion() != componentProcessVersion) {
            response = Response.status(Response.Status.CONFLICT).build();
        }
        else {
            // The whole parsed body goes to the factory. "comment" is read separately with
            // optString, so a body without it does not throw.
            JSONObject submittedJson = new JSONObject(input);
    
            String comment = submittedJson.optString("comment");
            
            getComponentProcessFactory().saveActivities(componentProcess, submittedJson, comment);
            
            response = Response.status(Response.Status.OK).build();
        }

        return response;
    }

    /**
     * create or update a componentProcess
     * 
     * @param input - values of the componentProcess in JSON format
     * @return - the new componentProcess's values in JSON
     * @throws Exception
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveComponentProcess(String input) throws Exception {
        // The response carries only the BASIC and LINKED views. Prop defs and activities are not
        // included, so the client must fetch the extended view separately.
        ComponentProcess componentProcess = saveComponentProcessInternal(input);
        return toJSON(componentProcess, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }

    /**
     * Parses the body and creates a process when "existingId" is absent. When "existingId" is
     * present, it updates that process, using "componentProcessVersion" for the stale-edit check.
     * componentId is resolved right away, while componentTemplateId is only used on the create
     * path.
     */
    public ComponentProcess saveComponentProcessInternal(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        // Figure out if we are going to save a process for a Component or a ComponentTemplate.
        UUID componentId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "componentId");
        Component component = null;
        if (componentId != null) {
            component = getComponentFactory().getComponentForId(componentId);
        }

        UUID componentTemplateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "componentTemplateId");

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String defaultWorkingDir = JSONUtilities.getStringFromJsonObject(submittedJson, "defaultWorkingDir");
        Boolean takesVersion = JSONUtilities.getBooleanFromJsonObject(submittedJson, "takesVersion");       
        String typeString = JSONUtilities.getStringFromJsonObject(submittedJson, "inventoryActionType");       
        String status = JSONUtilities.getStringFromJsonObject(submittedJson, "status");
        String configTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "configActionType");
        String requiredRoleId = JSONUtilities.getStringFromJsonObject(submittedJson, "requiredRoleId");

        // ChangeType.valueOf needs an exact enum constant name. An unknown or differently cased
        // value throws IllegalArgumentException before anything is saved. A missing key leaves the
        // type null.
        ChangeType type = null;
        if (typeString != null) {
            type = ChangeType.valueOf(typeString);
        }

        ChangeType configType = null;
        if (configTypeString != null) {
            configType = ChangeType.valueOf(configTypeString);
        }

        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");

        ComponentProcess componentProcess = null;
        if (existingId == null) {
            componentProcess = saveNewComponentProcess(component, componentTemplateId, name,
                description, defaultWorkingDir, takesVersion, requiredRoleId, type, status,
                configType);
        } else {
            // The version read from the body is unboxed to int. updateExistingComponentProcess
            // rejects the save if it differs from the stored relative version.
            int componentProcessVersion = 
                JSONUtilities.getIntegerFromJsonObject(submittedJson, "componentProcessVersion");
            componentProcess = updateExistingComponentProcess(existingId, componentProcessVersion, 
                name, description, defaultWorkingDir, takesVersion, requiredRoleId, type, status,
                configType);
        }

        return componentProcess;
    }

    @GET
    @Path("/{componentProcessId}/{version}/propDefs")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPropDefs(@PathParam("componentProcessId") UUID componentProcessId,
            @PathParam("version") Integer version) throws Exception {
        // Reads the requested version, so prop defs of older versions can be listed. JSONUtilities
        // wraps the array into the HTTP response.
        ComponentProcess componentProcess = getComponentProcessFactory()
                .getComponentProcessForId(componentProcessId, version);
        JSONArray propDefJsonArray = PropSheetDefResource.getInstance().getPropDefs(componentProcess.getPropSheetDef());
        return JSONUtilities.jsonArrayToResponse(propDefJsonArray);
    }

    /***
     * Save a property definition
     * @param componentProcessId component process ID to save
     * @param input property names, types and values to save
     * @throws Exception
     */
    @PUT
    @Path("/{componentProcessId}/savePropDef")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject savePropDef(@PathParam("componentProcessId") UUID componentProcessId,
            String input) throws Exception {
        // Always works on the live process, even when safe edit is on. saveActivities, by
        // contrast, may pick the draft.
        ComponentProcess componentProcess = getComponentProcessFactory()
                .getComponentProcessForId(componentProcessId);

        assertManageProcesses(componentProcess);

        JSONObject submittedJson = new JSONObject(input);

        int componentProcessVersion = 
            JSONUtilities.getIntegerFromJsonObject(submittedJson, "componentProcessVersion");

        // The version is checked after the permission check and before any prop def is touched. A
        // stale client therefore changes nothing.
        if (componentProcessVersion != componentProcess.getPersistenceData().getRelativeVersion()) {
            log.trace("Version mismatch: " + componentProcessVersion + ", "
                + componentProcess.getPersistenceData().getRelativeVersion());
            throw new TranslatableException("Property not added. This process has been modified"
                + " since you opened it. Refresh the page before making changes.");
        }

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String typeString = JSONUtilities.getStringFromJsonObject(submittedJson, "type");
        PropSheetDef group = componentProcess.getPropSheetDef();
        // An existing prop def with this name is updated in place and keeps its type. "type" is
        // parsed only for a new name, and it must then be an exact PropDefType constant name or
        // valueOf throws.
        PropDef propDef = group.getPropDef(name);
        if (propDef == null) {
            PropDefType type = PropDefType.valueOf(typeString);
            propDef = group.createPropDef(type, name);
        }

        PropDefResource.getInstance().setValuesFromJSON(propDef, submittedJson);

        // The returned JSON is built before the dirty flag is set. The change is recorded through
        // setDirty rather than through a factory save call in this method.
        JSONObject result = toJSON(componentProcess);
        componentProcess.getPersistenceData().setDirty(true);
        return result;
    }

    /**
     * The pattern .+ lets the property name contain slashes, so a multi-segment name reaches this
     * method whole. The expected version comes from a header, not from the body.
     */
    @DELETE
    @Path("/{componentProcessId}/deletePropDef/{propertyName:.+}")
    public void deletePropDef(@PathParam("componentProcessId") UUID componentProcessId,
            @HeaderParam("componentProcessVersion") int componentProcessVersion,
            @PathParam("propertyName") String propertyName) throws Exception {
        ComponentProcess componentProcess = getComponentProcessFactory().getComponentProcessForId(
            componentProcessId);

        assertManageProcesses(componentProcess);

        if (componentProcessVersion != componentProcess.getPersistenceData().getRelativeVersion()) {
            log.trace("Version mismatch: " + componentProcessVersion + ", "
                + componentProcess.getPersistenceData().getRelativeVersion());
            throw new TranslatableException("Property not removed. This process has been modified"
                + " since you opened it. Refresh the page before making changes.");
        }

        PropSheetDef group = componentProcess.getPropSheetDef();
        PropDef propDef = group.getPropDef(propertyName);
        // Deleting a name that does not exist is not an error. The process is still flagged dirty
        // afterwards.
        if (propDef != null) {
            group.removePropDef(propDef);
        }

        componentProcess.getPersistenceData().setDirty(true);
    }
    
    /**
     * Resolves HTTP-backed values using settings from the query string: URL, username, password,
     * format and the base, value and label paths. The request, filtering and Range handling are
     * left to PropSheetDefResource. The path segment is named applicationProcessId but is looked
     * up as a component process id.
     */
    @GET
    @Path("/{applicationProcessId}/propDefs/resolveHttpValues")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray testHttpPropDefValues(
            @PathParam("applicationProcessId") UUID processId,
            @QueryParam("label") String labelFilter,
            @HeaderParam("Range") String range,
            @Context HttpServletResponse response,
            @QueryParam("httpUrl") String httpUrl,
            @QueryParam("httpUsername") String httpUsername,
            @QueryParam("httpFormat") String httpFormat,
            @QueryParam("httpBasePath") String httpBasePath,
            @QueryParam("httpValuePath") String httpValuePath,
            @QueryParam("httpLabelPath") String httpLabelPath,
            @QueryParam("httpPassword") String httpPassword,
            @QueryParam("propDefName") String propDefName) throws Exception {
        ComponentProcess process = getComponentProcessFactory().getComponentProcessForId(processId);
        PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef());
        return PropSheetDefResource.getInstance().testDefaultHttpValues(propSheetDef, 
            labelFilter, range, response, httpUrl, httpUsername,
            httpFormat, httpBasePath, httpValuePath, httpLabelPath, httpPassword, propDefName); 
    }
    
    /**
     * Unlike testHttpPropDefValues, no HTTP settings come from the request. Only the prop def
     * name, label filter and Range header are passed to resolveHttpValues, together with the
     * process's prop sheet def.
     */
    @GET
    @Path("/{processId}/propDefs/resolveHttpValues/{propDefName}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray resolveHttpPropDefValues(
            @PathParam("processId") UUID processId,
            @PathParam("propDefName") String propDefName,
            @QueryParam("label") String labelFilter,
            @HeaderParam("Range") String range,
            @Context HttpServletResponse response) throws Exception {
        ComponentProcess process = getComponentProcessFactory().getComponentProcessForId(processId);
        // PropSheetDefParam wraps the process's prop sheet def into the form that the shared
        // PropSheetDefResource methods take.
        PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef());
        return PropSheetDefResource.getInstance().resolveHttpValues(propSheetDef,
                propDefName, labelFilter, range, response);
    }

    /***
     * Saves component process properties from the given JSON object onto the given component process
     * @param submittedJson JSON object with properties to save
     * @param componentProcess component process that will receive properties
     * @throws JSONException 
     * @throws Exception 
     */
    public void updateProcessFromJson(JSONObject submittedJson, ComponentProcess componentProcess,
            boolean isUpgrade)
            throws JSONException, Exception {

        // Applies imported JSON to an existing process in order: scalar fields, any missing
        // inventory status, property definitions, then the root activity. Description, working
        // dir, takesVersion and active are written as read, even when their keys are absent.
        // isUpgrade only affects importPropertyDefs.
        assertManageProcesses(componentProcess);

        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String defaultWorkingDir = JSONUtilities
                .getStringFromJsonObject(submittedJson, "defaultWorkingDir");
        Boolean takesVersion = JSONUtilities.getBooleanFromJsonObject(submittedJson, "takesVersion");
        Boolean active = JSONUtilities.getBooleanFromJsonObject(submittedJson, "active");
        String typeString = JSONUtilities.getStringFromJsonObject(submittedJson, "inventoryActionType");
        String statusName = JSONUtilities.getStringFromJsonObject(submittedJson, "status");
        
        // A non-blank status name with no matching inventory status is created as an INVENTORY
        // status first, so the name stored below exists in the status factory. Null or blank names
        // skip creation but are still stored by setStatus.
        if (statusName != null && statusName.trim().length() > 0) {
            Status status = getStatusFactory().getInventoryStatus(statusName);
            if (status == null) {
                getStatusFactory().createStatus(StatusType.INVENTORY, statusName);
            }
        }

        componentProcess.setDescription(description);
        componentProcess.setDefaultWorkingDir(defaultWorkingDir);
        componentProcess.setTakesVersion(takesVersion);
        componentProcess.setActive(active);

        // Only inventoryActionType is read here; configActionType on the process is left as it
        // was. An unknown type name throws IllegalArgumentException after the scalar fields are
        // already set.
        ChangeType type = null;
        if (typeString != null) {
            type = ChangeType.valueOf(typeString);
        }
        componentProcess.setInventoryActionType(type);
        componentProcess.setStatus(statusName);

        PropSheetDef group = componentProcess.getPropSheetDef();
        JSONArray propDefs = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "propDefs");
        PropDefResource.getInstance().importPropertyDefs(group, propDefs, isUpgrade);

        JSONObject rootActivity = JSONUtilities.getJsonObjectFromJsonObject(submittedJson,
                "rootActivity");
        
        // Activity import failures of type TranslatableException are rethrown with the component
        // and process names when the process has a component, or with a generic message otherwise.
        // Other exception types pass through unchanged.
        try {
            importProcessActivities(componentProcess, rootActivity);
        }
        catch (TranslatableException e) {
            if (componentProcess.getComponent() != null) {
                throw new TranslatableException(
                    "Error importing component with name %s because of error importing " 
                    + "component process %s : %s", e,
                    new Object[] {componentProcess.getComponent().getName(), 
                        componentProcess.getName(), e.getMessage()});
            } 
            else {
                throw new TranslatableException(
                    "Error importing component because of : %s", e,
                    new Object[] {e.getMessage()});
            }
        }
    }

    /**
     * Checks Manage Processes again, then replaces the whole root activity with the one parsed
     * from JSON. Nothing from the previous graph is merged in.
     */
    private void importProcessActivities(ComponentProcess proc,
            JSONObject rootActivityJson) throws Exception {
        assertManageProcesses(proc);
        Activity rootActivity = ActivityResource.getInstance().fromJSON(rootActivityJson);
        proc.getActivityGraph().setRootActivity(rootActivity);
    }

    /**
     * A process with a template is checked against the template; otherwise it is checked against
     * its component. When both are null, no action is asserted. A failed check is expected to end
     * the request with a SecurityException.
     */
    private void assertManageProcesses(ComponentProcess process) throws SecurityException {
        ComponentTemplate template = process.getComponentTemplate();
        if (template != null) {
            template.assertAction("Manage Processes");
        }
        else {
            Component component = process.getComponent();
            if (component != null) {
                component.assertAction("Manage Processes");
            }
        }
    }
    
    @DELETE
    @Path("{componentProcessId}")
    public void deleteComponentProcess(@PathParam("componentProcessId") UUID componentProcessId) {
        // A SecurityException from the lookup or from delete is rewrapped as a
        // TranslatableException with a user-facing message. Other exceptions propagate unchanged.
        try {
            ComponentProcess componentProcess = getComponentProcessFactory()
                    .getComponentProcessForId(componentProcessId);
            componentProcess.delete();
        }
        catch (SecurityException e) {
            throw new TranslatableException("User does not have permission to delete this process.", e,
                    new Object[] {e.getMessage()});
        }
    }

    @GET
    @Path("unique/{applicationId}/{tagId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getUniqueComponentProcessesForComponentsWithTagForApplication(
            @PathParam(value = "applicationId") ApplicationParam applicationParam,
            @PathParam(value = "tagId") String tagId) 
    throws Exception { 
        // Returns one active process per distinct name across the application's components. A
        // tagId of "-1" disables the tag filter; any other value keeps only components carrying
        // that tag.
        Application application = applicationParam.getValue();
        application.assertRead();
        
        Tag tag = null;
        if (!tagId.equals("-1")) {
            // UUID.fromString throws IllegalArgumentException for any tagId that is neither "-1"
            // nor a valid UUID.
            UUID tagUUID = UUID.fromString(tagId);
            tag = getTagFactory().getTagForId(tagUUID);
        }
        
        List<Component> components = application.getComponentList();
        Set<ComponentProcess> processes = new HashSet<ComponentProcess>();
        Set<String> procNames = new HashSet<String>();
        for (Component component : components) {
            // Read permission is asserted for every component before the tag filter runs. A single
            // unreadable component fails the whole request, even one the filter would have
            // skipped.
            component.assertRead();
            if (tag != null && !component.getTags().contains(tag)) {
                continue;
            }
            
            for (ComponentProcess process : component.getActiveComponentProcessList()) {
                // The first component in getComponentList order supplies each name. Example: if A
                // and B both have an active "Deploy" process and A comes first, only A's is kept.
                // The result is a HashSet, so output order is not fixed.
                if (!procNames.contains(process.getName())) {
                    procNames.add(process.getName());
                    processes.add(process);
                }
            }
        }

        return toJSON(processes, JSONOutputType.BASIC);
    }

    @PUT
    @Path("promote/{componentProcessId}/{version}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response submitComponentProcessDraftForPromotion(
            @PathParam(value = "componentProcessId") UUID processId,
            @PathParam(value = "version") int version) {

        // Promotes one specific draft version. When the system requires approval, the draft is
        // submitted to the promotion factory and stays pending; otherwise promoteDraft runs at
        // once. A version of 0 or below returns 400 before any lookup.
        if (!Features.isSafeEditEnabled()) {
            throw new UnsupportedOperationException("This feature is not yet implemented");
        }
        if (version <= 0) {
            return Response.status(Response.Status.BAD_REQUEST).entity(
                    "Must specify a particular version of the process to promote.").build();
        }
        DraftComponentProcess draft = getComponentProcessFactory()
                .getDraftComponentProcessForId(processId, version);

        if (SystemConfiguration.getInstance().isRequireProcessPromotionApproval()) {
            getComponentProcessPromotionFactory().submitDraftForPromotion(draft);
        } else {
            getComponentProcessFactory().promoteDraft(draft);
        }

        return Response.ok().build();
    }

    /***
     * If Safe Edit is enabled inside the application, this method checks to see how many component processes
     * in the system have had draft copies made for them.
     * @return whether the draft creation is complete, with the total, upgraded and unupgraded counts
     * @throws JSONException
     */
    @GET
    @Path("draftCreationProgress")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDraftCreationProgress() throws JSONException {
        // Needs the feature flag and the View Basic System Settings action. Example: 10 records in
        // total with 3 left gives upgraded 7 and complete false. complete becomes true only when 0
        // remain.
        if (!Features.isSafeEditEnabled()) {
            throw new UnsupportedOperationException("This feature is not yet implemented");
        }
        SecuritySchemaHelper.getInstance().assertAction("View Basic System Settings");
        
        Integer total = getDraftProcessCreationFactory().getCountOfAllRecords();
        Integer unupgraded = getDraftProcessCreationFactory().getCountOfRecordsLeftToUpgrade();
        // upgraded is derived from the two counts rather than queried.
        Integer upgraded = total - unupgraded;
        Boolean complete = unupgraded == 0;
        JSONObject json = new JSONObject();
        json.put("complete", complete);
        json.put("total", total);
        json.put("unupgraded", unupgraded);
        json.put("upgraded", upgraded);
        return Response.ok().entity(json).build();
    }

    @PUT
    @Path("lock/{componentProcessId}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response lockComponentProcess(@PathParam(value = "componentProcessId") 
            UUID processId) {

        // Locking and unlocking check edit rights on the process itself with assertEdit, not the
        // Manage Processes action used by the save endpoints. Handling of an existing lock is left
        // to ProcessLockFactory.
        if (!Features.isSafeEditEnabled()) {
            throw new UnsupportedOperationException("This feature is not yet implemented");
        }
        ComponentProcess process = getComponentProcessFactory().getComponentProcessForId(processId);
        process.assertEdit();
        getProcessLockFactory().createProcessLock(process);

        return Response.ok().build();
    }

    @PUT
    @Path("unlock/{componentProcessId}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response unlockComponentProcess(@PathParam(value = "componentProcessId") 
            UUID processId) {

        // Same checks as lockComponentProcess. The lock is removed by process through
        // deleteProcessLock.
        if (!Features.isSafeEditEnabled()) {
            throw new UnsupportedOperationException("This feature is not yet implemented");
        }
        ComponentProcess process = getComponentProcessFactory().getComponentProcessForId(processId);
        process.assertEdit();
        getProcessLockFactory().deleteProcessLock(process);

        return Response.ok().build();
    }

    private ComponentProcess saveNewComponentProcess(Component component, UUID componentTemplateId,
            String name, String description, String defaultWorkingDir, Boolean takesVersion,
            String requiredRoleId, ChangeType type, String status, ChangeType configType)
            throws Exception {

        // Save the component process.
        ComponentProcess componentProcess = null;
        // A given component takes precedence; the template id is consulted only when component is
        // null. A missing template id, or one that matches no template, throws
        // TranslatableException before anything is created.
        if (component != null) {
            componentProcess = getComponentProcessFactory().createComponentProcess(component, name);
        }
        else {
            if (componentTemplateId == null) {
                throw new TranslatableException(
                    "Must specify either a component ID or a component template ID.");
            }

            ComponentTemplate componentTemplate = getComponentTemplateFactory()
                    .getComponentTemplateForId(componentTemplateId);
            if (componentTemplate != null) {
                componentProcess = getComponentProcessFactory().createComponentProcess(componentTemplate, name);
            }
            else {
                throw new TranslatableException(
                    "No component template was found for the specified component template ID.");
            }
        }

        // createComponentProcess receives only the name. The remaining fields are applied
        // afterwards by updateComponentProcess.
        getComponentProcessFactory().updateComponentProcess(componentProcess, name, description,
            defaultWorkingDir, takesVersion, requiredRoleId, type, status, configType);

        // With the Features safe edit flag on, the draft found under the "draft/" prefix of the
        // process path receives the same fields. This keeps the new live process and its draft
        // equal. The system-level setting is not checked here.
        if (Features.isSafeEditEnabled()) {
            ComponentProcess draft = getComponentProcessFactory()
                    .getComponentProcessForPath("draft/" + componentProcess.getProcessPath(), -1);
            getComponentProcessFactory().updateComponentProcess(draft, name, description, 
                    defaultWorkingDir, takesVersion, requiredRoleId, type, status, configType);
        }
        return componentProcess;
    }
    
    private ComponentProcess updateExistingComponentProcess(UUID existingId, int 
            componentProcessVersion, String name, String description, String defaultWorkingDir,
            Boolean takesVersion, String requiredRoleId, ChangeType type, String status,
            ChangeType configType) {

        // Chooses the draft or the live process using the same two safe-edit checks as
        // saveActivities. It then checks permission and version before updating; a stale version
        // throws with a refresh message and nothing is saved.
        ComponentProcess componentProcess = null;
        if (Features.isSafeEditEnabled() && SystemConfiguration.getInstance().isSafeEditEnabled()) {
            componentProcess = getComponentProcessFactory().getDraftComponentProcessForId(
                    existingId);
            assertNotBlockedByLock(componentProcess);
        } else {
            componentProcess = getComponentProcessFactory().getComponentProcessForId(existingId);
        }

        assertManageProcesses(componentProcess);

        if (componentProcessVersion != componentProcess.getPersistenceData().getRelativeVersion()) {
            log.trace("Version mismatch: " + componentProcessVersion + ", "
                + componentProcess.getPersistenceData().getRelativeVersion());
            throw new TranslatableException("Process not saved. This process has been modified"
                + " since you opened it. Refresh the page before making changes.");
        }

        getComponentProcessFactory().updateComponentProcess(componentProcess, name, description,
                defaultWorkingDir, takesVersion, requiredRoleId, type, status, configType);

        return componentProcess;
    }

    /**
     * Throws only when isLockedBySomeoneElse reports true. Called on the draft path of
     * saveActivities and updateExistingComponentProcess.
     */
    private void assertNotBlockedByLock(ComponentProcess process) {
        if (process.isLockedBySomeoneElse()) {
            throw new TranslatableException(
                "Cannot edit process while another user is holding a lock on it");
        }
    }

    /**
     * These getters ask FactoryLookup on every call and cache nothing, so the resource keeps no
     * factory state between requests.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
    
    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
    
    private ComponentTemplateFactory getComponentTemplateFactory() {
        return FactoryLookup.getComponentTemplateFactory();
    }

    private DraftProcessCreationFactory getDraftProcessCreationFactory() {
        return FactoryLookup.getDraftProcessCreationFactory();
    }
    
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private ProcessLockFactory getProcessLockFactory() {
        return FactoryLookup.getProcessLockFactory();
    }

    private ComponentProcessPromotionFactory getComponentProcessPromotionFactory() {
        return FactoryLookup.getComponentProcessPromotionFactory(); 
    }
}
