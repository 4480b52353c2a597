/*
 * Serves the REST endpoints under "process" for generic persistent processes: listing and reading
 * versions, changelogs, property definitions, HTTP-backed property value lookups, saving process
 * settings and activity graphs, deleting, and moving processes in and out as JSON files. It plugs
 * into SecuredResource by supplying the basic, extended and export JSON builders and
 * getSecuredById, and most read endpoints call the inherited toJSON with a JSONOutputType array to
 * choose which parts appear. Edits to properties and activities first compare a client-sent
 * processVersion with the stored relative version, then change the in-memory process and mark its
 * persistence data dirty; nothing here writes it out directly. Import, upgrade and
 * importProcessForUpgradeType all funnel into importProcessFromJSON, which reads the same keys
 * that getExportJSON writes. The propContext endpoints reach application and component processes
 * through their own factories rather than ProcessFactory.
 */
package com.torrotix.ds.web.rest.process;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.task.domain.activity.AbstractTaskActivity;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.rest.plugin.CommandResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.ds.web.rest.workflow.ResourceDiscoveryActivityResource;
import com.torrotix.ds.web.util.TextareaWrappedException;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Bound to SecuredPersistentProcess, so the inherited security and JSON helpers work on that type;
 * the path "process" prefixes every endpoint below, matching the "rest/process/..." URL that
 * getExtendedJSON builds.
 */
@Path("process")
public class ProcessResource extends SecuredResource<SecuredPersistentProcess> {
    
    /**
     * Shared logger, used for version-mismatch traces in the property endpoints and for full stack
     * traces when import or upgrade fails.
     */
    private static final Logger log = Logger.getLogger(ProcessResource.class);
    
    /**
     * Policy read only by importProcessForUpgradeType: it decides whether an incoming process is
     * rejected, upgraded in place, left alone, or imported under a new unique name, depending on
     * whether its name already exists.
     */
    public enum ProcessUpgradeType {
        FAIL_IF_EXISTS, FAIL_IF_DOESNT_EXIST, UPGRADE_IF_EXISTS, USE_EXISTING_IF_EXISTS, CREATE_NEW_IF_EXISTS;
    }
    
    /**
     * Accepted values of the processType path segment in the two propContext endpoints; a template
     * type uses the same factory lookup as its non-template counterpart, and any other string
     * raises "Unsupported Process Type".
     */
    private static final String APPLICATION_PROCESS_TYPE = "application";
    private static final String APPLICATION_TEMPLATE_PROCESS_TYPE = "applicationTemplate";
    private static final String COMPONENT_PROCESS_TYPE = "component";
    private static final String COMPONENT_TEMPLATE_PROCESS_TYPE = "componentTemplate";
    
    /**
     * Created eagerly when the class loads and returned by getInstance; the class holds only
     * static fields, so sharing one instance carries no per-request state.
     */
    private static ProcessResource instance = new ProcessResource();
    
    public static ProcessResource getInstance() { 
        return instance;
    }
    
    /**
     * Looks the factory up through FactoryLookup on every call instead of keeping it in a field.
     */
    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }
    
    /**
     * Builds the summary fields of a process. The "version" value is the relative version that
     * savePropDef, deletePropDef and saveActivities expect back as processVersion, so clients must
     * echo it for edits to pass.
     */
    protected JSONObject getBasicJSON(SecuredPersistentProcess target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("securityResourceId", target.getSecurityResourceId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("path", target.getPersistenceData().getPath());
        result.put("versionCount", target.getPersistenceData().getVersionCount());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("commit", target.getPersistenceData().getCommit());
        
        // saveProcessInternal stores the default resource as an ordinary prop-sheet value, so it
        // is lifted out here to its own top-level key.
        result.put("defaultResourceId", target.getPropSheet().getPropValue("defaultResourceId"));
        
        result.put("properties", PropSheetResource.getInstance().getPropValues(
                target.getPropSheet()));
        
        // notificationSchemeId is added only when set, so clients must treat a missing key as no
        // scheme.
        UUID notificationSchemeId = target.getNotificationSchemeId();
        if (notificationSchemeId != null) {
            result.put("notificationSchemeId", notificationSchemeId.toString());
        }
        
        return result;
    }
    
    /**
     * Adds the editor-facing detail: the root activity tree, the property definitions with their
     * HTTP lookup URLs pointed at this process, the merged unfilled properties of all plugin
     * steps, and extended security data. The rootActivity and unfilledProperties keys are omitted
     * when the graph has no root activity.
     */
    protected JSONObject getExtendedJSON(SecuredPersistentProcess target) throws Exception {
        JSONObject result = new JSONObject();
        
        ActivityGraph graph = target.getActivityGraph();
        Activity activity = graph.getRootActivity();
        
        // activity graph
        
        if (activity != null) {
            result.put("rootActivity", ActivityResource.getInstance().toJSON(activity));
        }
        
        // processProperties
        
        PropSheetDef propSheetDef = target.getPropSheetDef();
        result.put("propSheetDef", PropSheetDefResource.getInstance().toJSON(propSheetDef, 
                new JSONOutputType[] {JSONOutputType.BASIC}));
        result.put("propDefs", PropSheetDefResource.getInstance().getPropDefs(propSheetDef));
        
        // Relative URL of testHttpPropDefValues below; appending "/" plus a property name gives
        // the path of resolveHttpPropDefValues, so value lookups go through this process instead
        // of the generic property-sheet-definition endpoint.
        String testHttpValuesUrl = "rest/process/" + target.getId().toString() + "/propDefs/resolveHttpValues";
        // JSONObject.put returns the same object, so this writes the updated definition back under
        // the same key; the only change is the added resolveHttpValuesUrl.
        result.put("propSheetDef", result.getJSONObject("propSheetDef")
                .put("resolveHttpValuesUrl", testHttpValuesUrl));
        // Edits each prop-def object in place inside the array already stored in result, so
        // "propDefs" does not need to be put again.
        for (int i = 0; i < result.getJSONArray("propDefs").length(); i++) {
            JSONObject propDef = result.getJSONArray("propDefs").getJSONObject(i);
            
            String resolveHttpValuesUrl = JSONUtilities.getStringFromJsonObject(propDef, "resolveHttpValuesUrl");
            // Only URLs that target the generic "property/propSheetDef/" endpoint are rewritten;
            // any other custom URL is kept. Example: a definition named env with such a URL
            // becomes "rest/process/<id>/propDefs/resolveHttpValues/env".
            if (resolveHttpValuesUrl != null
                    && resolveHttpValuesUrl.contains("property/propSheetDef/")) {
                propDef.put("resolveHttpValuesUrl", testHttpValuesUrl + "/" + propDef.getString("name"));
            }
        }
        
        // unfilledProperties
        
        if (activity != null) {
            // Every PluginCommandActivity anywhere under the root is collected, and their
            // unfilled-property trees are hung under one tree named after the root activity with
            // an empty PropSheetDef, so a single flat array covers the whole process.
            // getPropDefsUnFilled returns the same data split per step instead.
            List<Activity> rawPluginChildren = 
                activity.getDescendantsWithClass(new Class[] {PluginCommandActivity.class});
            JSONArray unfilledProperties = new JSONArray();
            PropSheetDefTree pluginActivityPropDefTree = 
                new PropSheetDefTree(activity.getName(), new PropSheetDef());
                for (Activity rawPluginChild : rawPluginChildren) {
                    PluginCommandActivity pluginChild = (PluginCommandActivity) rawPluginChild;
                    pluginActivityPropDefTree.addPropSheetDefTree(pluginChild.getUnfilledProperties());
                }
            // Flattens the combined tree; the loop then copies each entry into a new array before
            // storing it under "unfilledProperties".
            JSONArray properties = PropSheetDefTreeResource.getInstance().getFlatPropDefArray
                (pluginActivityPropDefTree);
            for (int i = 0; i < properties.length(); i++) {
                unfilledProperties.put(properties.getJSONObject(i));
            }
            result.put("unfilledProperties", unfilledProperties);  
        }
        
        // Security details come from the inherited getExtendedSecurityJSON, so this section
        // follows whatever SecuredResource reports for the process.
        result.put("extendedSecurity", getExtendedSecurityJSON(target));
        
        return result;
    }
    

    /**
     * Builds the portable file form written by exportProcess. It carries no id, version or commit,
     * and its keys (name, description, rootActivity, properties, propDefs, teamMappings) are the
     * ones importProcessFromJSON reads back, so an exported file can be imported as a new process
     * or used to upgrade one of the same name.
     */
    protected JSONObject getExportJSON(SecuredPersistentProcess process) throws Exception {
        JSONObject result = new JSONObject();

        result.put("name", process.getName());
        result.put("description", process.getDescription());
        
        ActivityGraph graph = process.getActivityGraph();
        Activity activity = graph.getRootActivity();
        if (activity != null) {
            result.put("rootActivity", ActivityResource.getInstance().toJSON(activity, true));
        }
        
        PropSheet propSheet = process.getPropSheet();
        if (propSheet != null) {
            // Only the "properties" member of the exported prop-sheet JSON is kept; a null prop
            // sheet or prop-sheet definition simply leaves its key out of the file.
            result.put("properties", PropSheetResource.getInstance()
                    .toJSON(propSheet, new JSONOutputType[] {JSONOutputType.EXPORT}).get("properties"));
        }
        
        PropSheetDef propSheetDef = process.getPropSheetDef();
        if (propSheetDef != null) {
            result.put("propDefs", PropDefResource.getInstance().toJSON(propSheetDef.getPropDefList(), 
                    new JSONOutputType[] {JSONOutputType.EXPORT}));
        }
        
        // team mappings
        result.put("teamMappings", getTeamMappings(process));
        
        return result;
    }
    
    /**
     * Asks the inherited toJSON for the BASIC and SECURITY parts of each process returned by
     * ProcessFactory.getAllProcesses.
     */
    @GET
    public JSONArray getAllProcesses() throws Exception {
        return toJSON(ProcessFactory.getInstance().getAllProcesses(), new JSONOutputType[] 
            {JSONOutputType.BASIC, JSONOutputType.SECURITY});
    }
    
    /**
     * Reads one stored version of a process by id and version number and asks for ALL output
     * parts.
     */
    @GET
    @Path("/{processId}/{version}")
    public JSONObject getProcess(@PathParam("processId") UUID processId, @PathParam("version") Integer version) 
            throws Exception {
        SecuredPersistentProcess process = ProcessFactory.getInstance().getProcess(processId, version);
        return toJSON(process, new JSONOutputType[] {JSONOutputType.ALL});
    }
    
    /**
     * Builds the step palette as one JSON array: a Finish entry, a "Utility Steps" folder of
     * built-in steps, then the plugin command tree, copied activities and resource discovery
     * activities, each group appended after the last. Display names go through TranslateUtil,
     * while "path" values use fixed English segments, so paths stay the same across locales.
     */
    @GET
    @Path("activityTree")
    @Produces("application/json")
    public JSONArray getProcessActivityTree() throws Exception {
        JSONArray result = new JSONArray();

        JSONObject endTask = new JSONObject();
        endTask.put("type", "finish");
        endTask.put("name", TranslateUtil.getInstance().getValue("Finish"));
        // A fresh random id is generated on each request, so the Finish entry's id differs between
        // calls and should not be relied on across them.
        endTask.put("id", UUID.randomUUID().toString());
        result.put(endTask);

        String utilityBase = "/Utility Steps";
        JSONArray utilitySteps = new JSONArray();

        JSONObject utilityFolder = new JSONObject();
        utilityFolder.put("name", TranslateUtil.getInstance().getValue("Utility Steps"));
        utilityFolder.put("type", "folder");
        // The children array is attached before it is filled; the later utilitySteps.put calls
        // still show up in the folder because the folder holds the same array object.
        utilityFolder.put("children", utilitySteps);
        utilityFolder.put("path", utilityBase);
        result.put(utilityFolder);

        JSONObject acquireLock = new JSONObject();
        acquireLock.put("type", "acquireLock");
        acquireLock.put("name", TranslateUtil.getInstance().getValue("Acquire Lock"));
        acquireLock.put("path", utilityBase + "/" + "Acquire Lock");
        utilitySteps.put(acquireLock);

        JSONObject releaseLock = new JSONObject();
        releaseLock.put("type", "releaseLock");
        releaseLock.put("name", TranslateUtil.getInstance().getValue("Release Lock"));
        releaseLock.put("path", utilityBase + "/" + "Release Lock");
        utilitySteps.put(releaseLock);

        JSONObject setStatusTask = new JSONObject();
        setStatusTask.put("type", "setStatus");
        setStatusTask.put("name", TranslateUtil.getInstance().getValue("Set Status"));
        setStatusTask.put("path", utilityBase + "/" + "Set Status");
        utilitySteps.put(setStatusTask);

        JSONObject switchTask = new JSONObject();
        switchTask.put("type", "switch");
        switchTask.put("name", TranslateUtil.getInstance().getValue("Switch"));
        // The path segment here is "Switch Task" while the displayed name is "Switch", so paths
        // are not derived from display names.
        switchTask.put("path", utilityBase + "/" + "Switch Task");
        utilitySteps.put(switchTask);

        JSONObject joinTask = new JSONObject();
        joinTask.put("type", "join");
        joinTask.put("name", TranslateUtil.getInstance().getValue("Join"));
        joinTask.put("path", utilityBase + "/" + "Join");
        utilitySteps.put(joinTask);

        JSONObject noteTask = new JSONObject();
        noteTask.put("type", "note");
        noteTask.put("name", TranslateUtil.getInstance().getValue("Note"));
        noteTask.put("path", utilityBase + "/" + "Note");
        utilitySteps.put(noteTask);

        JSONObject manualTask = new JSONObject();
        manualTask.put("type", "manualTask");
        manualTask.put("name", TranslateUtil.getInstance().getValue("Manual Task"));
        manualTask.put("path", utilityBase + "/" + "Manual Task");
        utilitySteps.put(manualTask);

        JSONObject genericProcessTask = new JSONObject();
        genericProcessTask.put("type", "runProcess");
        genericProcessTask.put("name", TranslateUtil.getInstance().getValue("Run Generic Process"));
        genericProcessTask.put("path", utilityBase + "/" + "Run Generic Process");
        utilitySteps.put(genericProcessTask);

        // Add plugin steps
        JSONArray allPluginSteps = CommandResource.getInstance().getPluginCommandTree();
        // Top-level entries of the plugin tree are copied one by one, so plugin groups sit beside
        // the Utility Steps folder rather than nested in one node.
        for (int i = 0; i < allPluginSteps.length(); i++) {
            result.put(allPluginSteps.get(i));
        }
        
        // Add copied activities
        CopiedActivityResource.getInstance().addCopiedActivitiesToJSON(result,
                Collections.singleton("plugin"), Collections.<String>emptySet());
        
        // Add resource discovery activities
        ResourceDiscoveryActivityResource.getInstance().addResourceDiscoveryActivitiesToJSON(result);

        return result;
    }
    
    /**
     * Builds one entry per commit of the process, with the committer, time and comment.
     */
    @GET
    @Path("{processId}/changelog")
    @Produces("application/json")
    public JSONArray getProcessChangelog(@PathParam("processId") UUID processId) throws Exception {
        SecuredPersistentProcess process = ProcessFactory.getInstance().getProcess(processId);
        
        JSONArray result = new JSONArray();
        List<Commit> commits = VCUtil.getInstance().getSession().getCommitsForPersistent(process);
        // "version" comes from this 1-based counter over the order in which
        // getCommitsForPersistent returns the commits, not from a stored value; with three commits
        // the entries get versions 1, 2 and 3.
        long counter = 0;
        for (Commit commit : commits) {
            counter++;
            
            long commitId = commit.getId();
            String committer = commit.getUser();
            // The committer's display name is used when the user factory finds a matching user;
            // otherwise the raw stored user name is shown, so commits by users it does not know
            // still show a name.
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
     * Returns the requests recorded against the process with BASIC and LINKED parts; a new
     * ProcessRequestResource is constructed on each call rather than reusing a shared instance.
     */
    @Deprecated
    @GET
    @Path("{processId}/requests")
    @Produces("application/json")
    public JSONArray getProcessRequests(@PathParam("processId") UUID processId) throws Exception {
        
        SecuredPersistentProcess process = ProcessFactory.getInstance().getProcess(processId);
        List<ProcessRequest> requests = ProcessRequestFactory.getInstance().getProcessRequestsForProcess(process);
        return new ProcessRequestResource().toJSON(requests, new JSONOutputType[] {JSONOutputType.BASIC, JSONOutputType.LINKED});
    }
    
    /**
     * Returns the property definitions of one stored version, without the resolveHttpValuesUrl
     * rewriting that getExtendedJSON applies.
     */
    @GET
    @Path("{processId}/{version}/propDefs")
    @Produces("application/json")
    public JSONArray getPropDefs(@PathParam("processId") UUID processId, 
            @PathParam("version") Integer version) throws Exception {
        
        SecuredPersistentProcess process = ProcessFactory.getInstance().getProcess(processId, version);
        return PropSheetDefResource.getInstance().getPropDefs(process.getPropSheetDef());
    }
    
    /**
     * Unlike getExtendedJSON, which merges all plugin steps into one list, this returns one object
     * per PluginCommandActivity, each holding that step's flat unfilledProperties array. A process
     * without a root activity yields an empty array.
     */
    @GET
    @Path("{processId}/{version}/unfilled")
    @Produces("application/json")
    public JSONArray getPropDefsUnFilled(@PathParam("processId") UUID processId, 
            @PathParam("version") Integer version) throws Exception {
        
        JSONArray result = new JSONArray();
        SecuredPersistentProcess process = ProcessFactory.getInstance().getProcess(processId, version);
        Activity rootActivity = process.getActivityGraph().getRootActivity();

        if (rootActivity != null) {
            List<Activity> rawPluginChildren = 
                rootActivity.getDescendantsWithClass(new Class[] {PluginCommandActivity.class});

            for (Activity rawPluginChild : rawPluginChildren) {

                PluginCommandActivity pluginChild = (PluginCommandActivity) rawPluginChild;
                JSONObject unfilled = new JSONObject();
                unfilled.put("unfilledProperties", 
                                PropSheetDefTreeResource.getInstance().getFlatPropDefArray
                                (pluginChild.getUnfilledProperties()));
                result.put(unfilled);
            }
        }
        
        return result;
    }
    
    /**
     * Adds or updates one property definition by name. The caller needs the "Manage Properties"
     * action and must send the relative version it loaded as processVersion; a mismatched version,
     * for example 4 when the stored version is now 5, stops the change with a translatable error
     * before anything is touched.
     */
    @PUT
    @Path("{processId}/propDefs")
    public JSONObject savePropDef(@PathParam("processId") UUID processId, String input) 
            throws Exception {
        
        SecuredPersistentProcess process = ProcessFactory.getInstance().getProcess(processId);
        process.assertAction("Manage Properties");
        
        JSONObject submittedJson = new JSONObject(input);
        
        // The submitted version is compared by value with the process's current relative version;
        // only an exact match lets the edit continue.
        int processVersion = JSONUtilities.getIntegerFromJsonObject(submittedJson, "processVersion");
        if (processVersion != process.getPersistenceData().getRelativeVersion()) {
            log.trace("Version mismatch: " + processVersion + ", " 
                    + process.getPersistenceData().getRelativeVersion());
            throw new TranslatableException("Property not added. This process has been "
                    + "modified since you opened it." + " " 
                    + "Refresh the page before making changes.");
        }
        
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String typeString = JSONUtilities.getStringFromJsonObject(submittedJson, "type");
        
        PropSheetDef group = process.getPropSheetDef();
        // An existing definition keeps its type, because the submitted "type" is read only when no
        // definition of that name exists; PropDefType.valueOf throws IllegalArgumentException for
        // an unknown type name.
        PropDef propDef = group.getPropDef(name);
        if (propDef == null) {
            PropDef.PropDefType type = PropDef.PropDefType.valueOf(typeString);
            propDef = group.createPropDef(type, name);
        }
        
        // Submitted values are applied first, and the response JSON is built with an empty
        // output-type array before the process is flagged dirty.
        PropDefResource.getInstance().setValuesFromJSON(propDef, submittedJson);
        JSONObject result = toJSON(process, new JSONOutputType[] {});
        process.getPersistenceData().setDirty(true);
        return result;
    }
    
    /**
     * Removes a property definition by name. The ".+" pattern lets the name span several path
     * segments, so names containing "/" reach this method whole. The processVersion header gets
     * the same mismatch check as savePropDef, and a name with no definition changes nothing but
     * still marks the process dirty.
     */
    @DELETE
    @Path("/{processId}/propDefs/{propertyName:.+}")
    public void deletePropDef(@PathParam("processId") UUID processId, 
            @HeaderParam("processVersion") int processVersion, 
            @PathParam("propertyName") String propertyName)
                    throws Exception {
        
        SecuredPersistentProcess process = ProcessFactory.getInstance().getProcess(processId);
        process.assertAction("Manage Properties");
        
        // Check that version hasn't changed since GET
        if (processVersion != process.getPersistenceData().getRelativeVersion()) {
            log.trace("Version mismatch: " + processVersion + ", " 
                    + process.getPersistenceData().getRelativeVersion());
            throw new TranslatableException("Property not removed. This process has been "
                    + "modified since you opened it." + " " 
                    + "Refresh the page before making changes.");
        }
        
        PropSheetDef group = process.getPropSheetDef();
        PropDef propDef = group.getPropDef(propertyName);
        if (propDef != null) {
            group.removePropDef(propDef);
        }
        
        process.getPersistenceData().setDirty(true);
    }
    
    /**
     * Runs an HTTP value lookup using settings passed as query parameters (URL, credentials,
     * format and JSON paths) against this process's property definitions; this is the relative URL
     * that getExtendedJSON advertises on the propSheetDef.
     */
    @GET
    @Path("/{processId}/propDefs/resolveHttpValues")
    public JSONArray testHttpPropDefValues(
            @PathParam("processId") UUID processId, 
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
        
        SecuredPersistentProcess process = ProcessFactory.getInstance().getProcess(processId);
        
        PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef()); 
        return PropSheetDefResource.getInstance().testDefaultHttpValues(
                propSheetDef, labelFilter, range, response, httpUrl, 
                httpUsername, httpFormat, httpBasePath, httpValuePath, httpLabelPath, httpPassword, propDefName);
    }
    
    /**
     * Resolves values for one named definition, passing only the name, label filter, Range header
     * and servlet response to PropSheetDefResource; no HTTP settings come from the query here.
     */
    @GET
    @Path("/{processId}/propDefs/resolveHttpValues/{propDefName}")
    public JSONArray resolveHttpPropDefValues(
            @PathParam("processId") UUID processId, 
            @PathParam("propDefName") String propDefName,
            @QueryParam("label") String labelFilter,
            @HeaderParam("Range") String range, 
            @Context HttpServletResponse response) 
            throws Exception {
        
        SecuredPersistentProcess process = ProcessFactory.getInstance().getProcess(processId);
        
        PropSheetDefParam propSheetDef = new PropSheetDefParam(process.getPropSheetDef()); 
        return PropSheetDefResource.getInstance().resolveHttpValues(
                propSheetDef, propDefName, labelFilter, range, response);
    }
    
    /**
     * Same lookup as testHttpPropDefValues, but against the property definitions of one named
     * step. The literal activity name "undefined", a process with no root activity, or no step of
     * that name all fall back to the lookup that needs no property sheet. The id is tried against
     * ProcessFactory, then application processes, then component processes, and only an id none of
     * them finds raises "The process id is invalid".
     */
    @GET
    @Path("/{processId}/{activityName}/propDefs/resolveHttpValues")
    public JSONArray testManualTaskHttpPropDefValues(
            @PathParam("processId") UUID processId, 
            @PathParam("activityName") String activityName,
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
        
        if (activityName.equals("undefined")) {
            return PropSheetDefResource.getInstance().testDefaultHttpValuesNoPropSheet(
                    labelFilter, range, response, httpUrl, httpUsername, httpFormat, httpBasePath, 
                    httpValuePath, httpLabelPath, httpPassword);
        }
        
        PersistentProcess process = ProcessFactory.getInstance().getProcess(processId);
        
        if (process == null) {
            process = getApplicationProcessFactory().getApplicationProcessForId(processId);
        }
        if (process == null) {
            process = ComponentProcessFactory.getInstance().getComponentProcessForId(processId);
        }
        if (process == null) {
            throw new TranslatableException("The process id is invalid");
        }
        
        if (process.getActivityGraph().getRootActivity() == null) {
            return PropSheetDefResource.getInstance().testDefaultHttpValuesNoPropSheet(
                    labelFilter, range, response, httpUrl, httpUsername, httpFormat, httpBasePath, 
                    httpValuePath, httpLabelPath, httpPassword);
        }
        
        // The named descendant is cast to AbstractTaskActivity, so a step with that name but
        // another activity type throws ClassCastException instead of falling back.
        AbstractTaskActivity manualTask = (AbstractTaskActivity) 
                process.getActivityGraph().getRootActivity().getDescendantWithName(activityName);
        if (manualTask == null) {
            return PropSheetDefResource.getInstance().testDefaultHttpValuesNoPropSheet(
                    labelFilter, range, response, httpUrl, httpUsername, httpFormat, httpBasePath, 
                    httpValuePath, httpLabelPath, httpPassword);
        }
        
        PropSheetDefParam propSheetDef = new PropSheetDefParam(manualTask.getPropSheetDef()); 
        return PropSheetDefResource.getInstance().testDefaultHttpValues(
                propSheetDef, labelFilter, range, response, httpUrl, 
                httpUsername, httpFormat, httpBasePath, httpValuePath, httpLabelPath, httpPassword, 
                propDefName);
    }
    
    /**
     * Resolves values for one definition of a named step. The process is found by asking the
     * version-control session for latest persistents whose process metadata "id" equals processId;
     * exactly one match is required, and zero or several matches raise "The process id is
     * invalid".
     */
    @GET
    @Path("/{processId}/{activityName}/propDefs/resolveHttpValues/{propDefName}")
    public JSONArray resolveManualTaskHttpPropDefValues(
            @PathParam("processId") UUID processId, 
            @PathParam("activityName") String activityName, 
            @PathParam("propDefName") String propDefName,
            @QueryParam("label") String labelFilter,
            @HeaderParam("Range") String range, 
            @Context HttpServletResponse response) 
            throws Exception {
        
        List<Persistent> latestPersistents = VCUtil.getInstance().getSession().
                getLatestPersistentsWithAllMetadata(new RecordMetadataCondition(
                        ProcessMetadataGenerator.class, 
                        "id", 
                        processId.toString(), 
                        RecordMetadataCondition.MetadataComparison.EQ));
        if (latestPersistents.size() == 1) {
            PersistentProcess process = (PersistentProcess) latestPersistents.get(0);
            AbstractTaskActivity manualTask = (AbstractTaskActivity) 
                    process.getActivityGraph().getRootActivity().getDescendantWithName(activityName);
            if (manualTask == null) {
                // Unlike testManualTaskHttpPropDefValues, a missing step here is an error rather
                // than a fallback to the no-property-sheet lookup.
                throw new TranslatableException("The activity name is invalid");
            }
            PropSheetDefParam propSheetDef = new PropSheetDefParam(manualTask.getPropSheetDef()); 
            return PropSheetDefResource.getInstance().resolveHttpValues(
                    propSheetDef, propDefName, labelFilter, range, response);
        }
        else {
            throw new TranslatableException("The process id is invalid");
        }
    }
    
    /**
     * Saves from a JSON body through saveProcessInternal and returns the BASIC and LINKED parts of
     * the resulting process.
     */
    @PUT
    @Produces("application/json")
    public JSONObject saveProcess(String input)
            throws Exception {
        
        SecuredPersistentProcess process = saveProcessInternal(input);
        return toJSON(process, new JSONOutputType[] {JSONOutputType.BASIC, JSONOutputType.LINKED});
    }

    /**
     * Creates, copies or updates a process from JSON and returns it. With no "existingId" a new
     * security resource is made under the given name and team mappings are attached to that
     * resource before the process exists; a "copyId" then clones that process, otherwise an empty
     * one is created. With an existingId the process is renamed and its team mappings saved. The
     * steps after the branch apply to both paths.
     */
    public SecuredPersistentProcess saveProcessInternal(String input) throws Exception {

        JSONObject submittedJson = new JSONObject(input);
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String notificationSchemeId = JSONUtilities.getStringFromJsonObject(submittedJson, "notificationSchemeId");
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        JSONObject properties = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");
        
        SecuredPersistentProcess result;
        if (existingId == null) {
            UUID copyId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "copyId");
            
            SecurityResource resource = FactoryLookup.getProcessFactory().
                createResourceForSecured(SecuredPersistentProcess.class, name);
            
            createTeamMappings(resource, teamMappings);
            
            if (copyId != null) {
                SecuredPersistentProcess copy = ProcessFactory.getInstance().getProcess(copyId);
                result = ProcessFactory.getInstance().copySecuredPersistentProcess(name, copy, resource);
            }
            else {
                result = ProcessFactory.getInstance().createSecuredPersistentProcess(name, resource);
            }
        }
        else {
            result = ProcessFactory.getInstance().getProcess(existingId);
            result.setName(name);
            saveTeamMappings(result, teamMappings);
        }

        result.setDescription(description);
        
        result.setNotificationSchemeForId(notificationSchemeId);
        
        // processProperties
        result.getPropSheet().clear();
        // The prop sheet was cleared just before, so any property missing from "properties" is
        // removed, and every submitted value is stored as a string. Example: submitting {"a":"1"}
        // over a sheet holding a and b leaves only a, plus contextType and defaultResourceId set
        // below.
        Iterator<?> keys = properties.keys();
        while (keys.hasNext()) {
            String propertyName = (String) keys.next();
            String value = JSONUtilities.getStringFromJsonObject(properties, propertyName);
            result.getPropSheet().setPropValue(propertyName, value);
        }
        
        // force-set context type to Resource
        result.getPropSheet().setPropValue("contextType", "Resource");

        // Written after the property loop, so this overrides any "defaultResourceId" sent inside
        // "properties"; when the top-level key is absent the value is set to null.
        UUID defaultResourceId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "defaultResourceId");
        if (defaultResourceId != null) {
            // The returned value is discarded; the call runs before the id is stored, so any
            // exception it throws stops the save before defaultResourceId is written.
            new ResourceParam(defaultResourceId.toString()).getValue();
            result.getPropSheet().setPropValue("defaultResourceId", defaultResourceId.toString());
        }
        else {
            result.getPropSheet().setPropValue("defaultResourceId", null);
        }
        
        return result;
    }
    
    @DELETE
    @Path("{processId}")
    public void deleteProcess(@PathParam("processId") UUID processId) {
        // Loads the latest process for the id and calls its own delete method.
        SecuredPersistentProcess process = ProcessFactory.getInstance().getProcess(processId);
        process.delete();
    }
    
    /**
     * Replaces the root of the activity graph from the submitted JSON. It needs "Edit Basic
     * Settings", and unlike the property endpoints a mismatched processVersion header yields an
     * HTTP 409 response rather than an exception, so clients must check the status code. The
     * optional "comment" is handed to ProcessFactory as the comment for the version-control
     * commit.
     */
    @PUT
    @Path("{processId}/activities")
    @Produces("application/json")
    public Response saveActivities(@PathParam("processId") UUID processId, 
            @HeaderParam("processVersion") int processVersion, String input)
                    throws Exception {
        
        SecuredPersistentProcess process = ProcessFactory.getInstance().getProcess(processId);
        process.assertAction("Edit Basic Settings");
        
        Response response;
        
        if (process.getPersistenceData().getRelativeVersion() != processVersion) {
            response = Response.status(Response.Status.CONFLICT).build();
        }
        else {
            JSONObject submittedJson = new JSONObject(input);
            
            String comment = null;
            try {
                // getString throws when "comment" is absent; the exception is swallowed, so a
                // missing comment leaves the value null.
                comment = submittedJson.getString("comment");
            } catch (Exception e) { }
            
            ActivityGraph existingActivityGraph = process.getActivityGraph();
            // The existing graph is passed to fromJSON alongside the JSON; the new root is then
            // set on that same graph object, and the process marked dirty.
            Activity rootActivity = ActivityResource.getInstance().fromJSON(submittedJson, existingActivityGraph);
            process.getActivityGraph().setRootActivity(rootActivity);
            process.getPersistenceData().setDirty(true);
            ProcessFactory.getInstance().setTransactionCommentForVCCommit(comment);

            response = Response.status(Response.Status.OK).build();
        }

        return response;
    }
    
    @GET
    @Path("/{processId}/export")
    @Produces("application/json")
    public Response exportProcess(@PathParam("processId") UUID processId)
            throws Exception {
        
        // Uses the EXPORT output type, the same shape that importProcess and upgradeProcess
        // accept.
        SecuredPersistentProcess process = ProcessFactory.getInstance().getProcess(processId);
        JSONObject result = toJSON(process, new JSONOutputType[] {JSONOutputType.EXPORT});
        // Pretty-printed with an indent of 4 spaces before being sent as the download body.
        String stringResult = result.toString(4);
        // The name is URL-encoded for both the plain filename and the RFC 5987 filename*
        // parameter; URLEncoder turns spaces into "+", so a process named "Deploy App" downloads
        // as "Deploy+App.json". The cache headers ask clients not to reuse a stored copy.
        Response.ResponseBuilder builder = Response.ok(stringResult)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment; filename=\"" 
                        + URLEncoder.encode(result.getString("name"), "UTF-8") + ".json\"; filename*=UTF-8''" 
                        + URLEncoder.encode(result.getString("name") + ".json", "UTF-8"));
        
        return builder.build();
    }
    
    /**
     * Imports a new process from an uploaded JSON file read as a string from the "file" part.
     * Success returns the BASIC JSON with status "ok" inside a textarea element; on failure the
     * status is "failed", the error text falls back to the exception's toString when it has no
     * message, and that JSON travels in a TextareaWrappedException. An existing process with the
     * same name is an error.
     */
    @POST
    @Path("/import")
    @Consumes("multipart/form-data")
    @Produces("text/html")
    public String importProcess(
            @FormDataParam("file") String input,
            @FormDataParam("file") FormDataContentDisposition fileDetail)
                    throws Exception {
        
        JSONObject result = new JSONObject();
        try {
            JSONObject submittedJson = new JSONObject(input);
            SecuredPersistentProcess process = importProcessFromJSON(submittedJson, false);
            result = toJSON(process, new JSONOutputType[] {JSONOutputType.BASIC});
            result.put("status", "ok");
        } 
        catch (Exception e) {
            result.put("status", "failed");
            if (e.getMessage() == null) {
                result.put("error", "An exception ( " +e.toString() + " ) occured");
            }
            else {
                result.put("error", e.getMessage());
            }
            log.error(e.getMessage(), e);
            // Wrap json failure message in <textarea>
            throw new TextareaWrappedException(result.toString(), e);
        }
        return "<textarea>" + result + "</textarea>";
    }
    
    /**
     * Same flow as importProcess but passes isUpgrade true, so the named process must already
     * exist and is updated in place instead of created.
     */
    @POST
    @Path("/upgrade")
    @Consumes("multipart/form-data")
    @Produces("text/html")
    public String upgradeProcess(
            @FormDataParam("file") String input,
            @FormDataParam("file") FormDataContentDisposition fileDetail)
                    throws Exception {
        
        JSONObject result = new JSONObject();
        try {
            JSONObject submittedJson = new JSONObject(input);
            SecuredPersistentProcess process = importProcessFromJSON(submittedJson, true);
            result = toJSON(process, new JSONOutputType[] {JSONOutputType.BASIC});
            result.put("status", "ok");
        } 
        catch (Exception e) {
            result.put("status", "failed");
            if (e.getMessage() == null) {
                result.put("error", "An exception ( " +e.toString() + " ) occured");
            }
            else {
                result.put("error", e.getMessage());
            }
            log.error(e.getMessage(), e);
            // Wrap json failure message in <textarea>
            throw new TextareaWrappedException(result.toString(), e);
        }
        return "<textarea>" + result + "</textarea>";
    }
    
    /**
     * Applies an exported process JSON. The name decides the target: import fails if the name is
     * taken, upgrade fails if it is not, and only import creates a new security resource and
     * process. Then the description, property definitions, property values and a new activity
     * graph built from "rootActivity" are applied in that order.
     */
    public SecuredPersistentProcess importProcessFromJSON(JSONObject submittedJson, 
            boolean isUpgrade) throws Exception, JSONException {
        
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        // Lookup is by name, since the export form carries no id.
        SecuredPersistentProcess process = ProcessFactory.getInstance().getProcess(name);
        if (process != null && !isUpgrade) {
            throw new TranslatableException("Process with name %s already exists!", name);
        }
        
        if (process == null && isUpgrade) {
            throw new TranslatableException("Process with name %s does not exist!", name);
        }

        if (!isUpgrade) {
        SecurityResource resource = FactoryLookup.getProcessFactory().
                createResourceForSecured(SecuredPersistentProcess.class, name);
        
        process = ProcessFactory.getInstance().createSecuredPersistentProcess(name, resource);
        }
        process.setDescription(description);
        
        //Restore the property definitions
        PropSheetDef sheetDef = process.getPropSheetDef();
        JSONArray propDefJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "propDefs");
        importPropertyDefs(sheetDef, propDefJson, isUpgrade);
        
        //Restore the property values
        PropSheet propSheet = process.getPropSheet();
        JSONArray propJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "properties");
        importProperties(propSheet, propJson);
        
        //Restore the root activity
        Activity activity = ActivityResource.getInstance().
                fromJSON(JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "rootActivity"));
        // A new VersionedActivityGraph wraps the imported root, so on upgrade the previous graph
        // object is replaced wholesale rather than edited.
        VersionedActivityGraph graph = new VersionedActivityGraph(activity);
        process.setActivityGraph(graph);
        
        // optJSONArray returns null rather than throwing when the key is missing, so a file
        // without "teamMappings" leaves the current mappings as they are.
        JSONArray teams = submittedJson.optJSONArray("teamMappings");
        if (teams != null) {
            saveTeamMappings(process, teams);
        }
        
        return process;
    }
    
    private void importProperties(PropSheet propSheet, JSONArray propJson) throws Exception {
        PropSheetResource.getInstance().importProperties(propSheet, propJson);
    }


    private void importPropertyDefs(PropSheetDef sheetDef, JSONArray propDefJson, boolean isUpgrade) 
            throws JSONException {
        PropDefResource.getInstance().importPropertyDefs(sheetDef, propDefJson, isUpgrade);
    }

    /**
     * Lets SecuredResource resolve an id to the secured process through ProcessFactory.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        return ProcessFactory.getInstance().getProcess(id);
    }
    
    /**
     * The following method can be used to retrieve all context property names for a given process.  
     * If a processType is included in the URL that doesn't represent one of the supported process 
     * types (application, applicationTemplate, component, componentTemplate) an exception will be 
     * thrown.
     * 
     * An 'array' in this context is a JSONArray of JSONObjects.  Each JSONObject in the array will 
     * have 1 key, "name", whose value is the property name (as a String).
     * 
     * @param processType i.e., the type of process from which context properties should be retrieved 
     *                    (will be 1 of 4 possible string values)
     * @param processId ID of the process in which context properties exist
     * @return an array, in the form described above
     */
    @GET
    @Path("{processType}/{processId}/propContext")
    @Produces("application/json")
    public JSONArray getFullPropertyContextForProcess(@PathParam("processType") String processType, 
            @PathParam("processId") UUID processId, @QueryParam("name") String filterString) 
            throws Exception {
        
        JSONArray result = new JSONArray();
        Set<String> uniqueNames = new HashSet<String>();
        List<String> propertyNames = new ArrayList<String>();
        
        PropertyContext propContext = null;
        PersistentProcess process = null;
        // Template and non-template types share one lookup, and the cast relies on the factory
        // returning the matching process class.
        if (APPLICATION_PROCESS_TYPE.equals(processType) || APPLICATION_TEMPLATE_PROCESS_TYPE.equals(processType)) {
            process = getApplicationProcessFactory().
                    getApplicationProcessForId(processId);
            propContext = PropertyContextHelper.getInstance().
                    mapPropertyContextForApplicationProcessAutocomplete((ApplicationProcess) process);
        }
        else if (COMPONENT_PROCESS_TYPE.equals(processType) || COMPONENT_TEMPLATE_PROCESS_TYPE.equals(processType)) {
            process = ComponentProcessFactory.getInstance().
                    getComponentProcessForId(processId);
            propContext = PropertyContextHelper.getInstance().
                    mapPropertyContextForComponentProcessAutocomplete((ComponentProcess) process);
        }
        else {
            throw new TranslatableException("Unsupported Process Type: " + processType);
        }
        
        if (propContext != null) {
           
            // Keys of the resolution map are copied through a set into a list and sorted, so names
            // come back in alphabetical order; if no context was produced the result stays an
            // empty array.
            uniqueNames.addAll(propContext.getPropertyResolutionMap().keySet());
            
            propertyNames.addAll(uniqueNames);
            Collections.sort(propertyNames);
            
            result = buildPropertyNameArray(propertyNames);
        }

        return result;
    }
    
    /**
     * The following method can be used to retrieve all context property name prefixes for a given 
     * process.  If a processType is included in the URL that doesn't represent one of the supported 
     * process types (application, applicationTemplate, component, componentTemplate) an exception 
     * will be thrown.
     * 
     * An 'array' in this context is a JSONArray of JSONObjects.  Each JSONObject in the array will 
     * have 1 key, "name", whose value is the property prefix (as a String).
     * 
     * @return an array, in the form described above
     */
    @GET
    @Path("{processType}/{processId}/propContextPrefixes")
    @Produces("application/json")
    public JSONArray getFullPropertyContextPrefixesForProcess(@PathParam("processType") String 
            processType, @PathParam("processId") UUID processId, @QueryParam("name") 
            String filterString) throws Exception {
        
        List<String> prefixes = new ArrayList<String>();
        PersistentProcess process = null;
        if (APPLICATION_PROCESS_TYPE.equals(processType) || APPLICATION_TEMPLATE_PROCESS_TYPE.equals(processType)) {
            process = getApplicationProcessFactory().
                    getApplicationProcessForId(processId);
            prefixes = PropertyContextHelper.getInstance().
                    getContextPrefixesForApplicationProcess((ApplicationProcess) process);
        }
        else if (COMPONENT_PROCESS_TYPE.equals(processType) || COMPONENT_TEMPLATE_PROCESS_TYPE.equals(processType)) {
            process = ComponentProcessFactory.getInstance().
                    getComponentProcessForId(processId);
            // Prefixes are returned in the order PropertyContextHelper gives them, unsorted,
            // unlike the names in getFullPropertyContextForProcess.
            prefixes = PropertyContextHelper.getInstance().
                    getContextPrefixesForComponentProcess((ComponentProcess) process);
        }
        else {
            throw new TranslatableException("Unsupported Process Type: " + processType);
        }

        return buildPropertyNameArray(prefixes);
    }
    
    /**
     * Wraps each string in an object with a single "name" key, keeping list order; for example
     * ["a","b"] becomes [{"name":"a"},{"name":"b"}], and an empty list gives [].
     */
    protected JSONArray buildPropertyNameArray(List<String> propNames) throws JSONException {
        
        JSONArray result = new JSONArray();
        
        for (String prop : propNames) {
            JSONObject nameJson = new JSONObject();
            nameJson.put("name", prop);
            result.put(nameJson);
        }

        return result;
    }
    
    /**
     * Imports processJson according to upgradeType and returns the process now stored under the
     * final name, found again by name rather than taken from importProcessFromJSON. The existence
     * check runs once, by name, before any branch.
     */
    public SecuredPersistentProcess importProcessForUpgradeType(ProcessUpgradeType upgradeType, 
            JSONObject processJson, JSONObject parentJson) throws Exception, JSONException {
        
        String procName = JSONUtilities.getStringFromJsonObject(processJson, "name");
        SecuredPersistentProcess proc = ProcessFactory.getInstance().getProcess(procName);
        String newProcName = procName;
        switch (upgradeType) {
            // Behaves like a plain import, with the existence error raised here before
            // importProcessFromJSON would raise its own.
            case FAIL_IF_EXISTS:
                if (proc != null) {
                    throw new TranslatableException("Process '%s' exists!", procName);
                }
                importProcessFromJSON(processJson, false);
                break;
            // Behaves like an upgrade, failing early when no process has the name.
            case FAIL_IF_DOESNT_EXIST:
                if (proc == null) {
                    throw new TranslatableException("Process '%s' doesn't exists!", procName);
                }
                importProcessFromJSON(processJson, true);
                break;
            // When the name is taken, the new name is the old one with a random UUID appended
            // directly (for example "Deploy" followed by the 36 UUID characters); it is written
            // into processJson and passed with the old name and parentJson to
            // JSONUtilities.changeValue under the key "processName". A free name imports
            // unchanged.
            case CREATE_NEW_IF_EXISTS:
                if (proc != null) {
                    newProcName = procName + UUID.randomUUID().toString();
                    processJson.put("name", newProcName);
                    JSONUtilities.changeValue("processName", procName, newProcName, parentJson);
                }
                importProcessFromJSON(processJson, false);
                break;
            // Upgrades in place when the name exists and otherwise imports as new, so this case
            // never fails on existence.
            case UPGRADE_IF_EXISTS:
                if (proc != null) {
                    importProcessFromJSON(processJson, true);
                }
                else {
                    importProcessFromJSON(processJson, false);
                }
                break;
            // An existing process is left untouched and the incoming definition is not applied;
            // the final lookup returns the existing one.
            case USE_EXISTING_IF_EXISTS:
                if (proc == null) {
                    importProcessFromJSON(processJson, false);
                }
                break;
            default:
                throw new TranslatableException("Got a unknown upgrade type: " + upgradeType);
        }
        
        // newProcName differs from procName only in the CREATE_NEW_IF_EXISTS case, so there the
        // caller gets the process under its new name.
        return ProcessFactory.getInstance().getProcess(newProcName);
    }
}
