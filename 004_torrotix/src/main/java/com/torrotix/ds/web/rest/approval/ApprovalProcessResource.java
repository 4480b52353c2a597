/*
 * Serves the approval process of an environment or an environment template over REST under
 * /approval/approvalProcess, with one process per owner. Read endpoints find the process by owner
 * id and render it through AbstractResource's toJSON. The extended and export views first convert
 * a root activity that is not a GraphActivity with ActivityGraphUpgrader, so callers always get
 * graph-form JSON. Save and import replace the graph's root activity and only mark the persistence
 * data dirty; they do not save anything here. The HTTP property endpoints find a named task in an
 * environment's process and pass its property sheet definition to PropSheetDefResource.
 */
package com.torrotix.ds.web.rest.approval;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.conversion.ActivityGraphUpgrader;
import com.torrotix.ds.subsys.task.domain.activity.AbstractTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.ComponentApprovalIteratorActivity;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.rest.config.EnvironmentTemplateResource;
import com.torrotix.ds.web.rest.process.CopiedActivityResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;

import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/approval/approvalProcess")
public class ApprovalProcessResource extends AbstractResource<ApprovalProcess> {
    private static final Logger log = Logger.getLogger(ApprovalProcessResource.class);
    /**
     * Shared instance built with new rather than by the JAX-RS container; other resources use it
     * for JSON conversion and import.
     */
    static private ApprovalProcessResource instance = new ApprovalProcessResource();

    public static ApprovalProcessResource getInstance() {
        return instance;
    }

    @Context
    UriInfo uriInfo;

    @Override
    protected JSONObject getBasicJSON(ApprovalProcess target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("version", target.getPersistenceData().getRelativeVersion());
        result.put("commit", target.getPersistenceData().getCommit());
        result.put("environmentId", target.getEnvironmentId());
        result.put("environmentTemplateId", target.getEnvironmentTemplateId());
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(ApprovalProcess approvalProcess) throws Exception {
        JSONObject result = new JSONObject();
        // The cast assumes every approval process graph is a VersionedActivityGraph; any other
        // type throws ClassCastException here.
        VersionedActivityGraph graph = (VersionedActivityGraph) approvalProcess.getActivityGraph();
        Activity activity = graph.getRootActivity();
        if (activity != null) {
            if (!(activity instanceof GraphActivity)) {
                // The upgrade rewrites the graph in place and can replace its root, so the root is
                // read again before serialising.
                new ActivityGraphUpgrader().upgrade(graph);
                activity = graph.getRootActivity();
            }

            result.put("rootActivity", ActivityResource.getInstance().toJSON(activity));
        }

        // Checks the environment first, so a process with both ids set embeds only the
        // environment. The owner is rendered with BASIC and SECURITY output only, not its full
        // detail.
        if (approvalProcess.getEnvironmentId() != null) {
            result.put("environment",
                    EnvironmentResource.getInstance()
                    .toJSON(approvalProcess.getEnvironment(), JSONOutputType.BASIC, JSONOutputType.SECURITY));
        }
        else if (approvalProcess.getEnvironmentTemplateId() != null) {
            result.put("environmentTemplate",
                    EnvironmentTemplateResource.getInstance()
                    .toJSON(approvalProcess.getEnvironmentTemplate(), JSONOutputType.BASIC, JSONOutputType.SECURITY));
        }

        return result;
    }

    @Override
    protected JSONObject getExportJSON(ApprovalProcess target) throws Exception {
        JSONObject result = new JSONObject();

        VersionedActivityGraph graph = (VersionedActivityGraph) target.getActivityGraph();
        Activity activity = graph.getRootActivity();
        if (activity != null) {
            if (!(activity instanceof GraphActivity)) {
                new ActivityGraphUpgrader().upgrade(graph);
                activity = graph.getRootActivity();
            }

            // Differs from the extended view only in the true flag passed to
            // ActivityResource.toJSON.
            result.put("rootActivity", ActivityResource.getInstance().toJSON(activity, true));
        }

        return result;
    }

    @GET
    @Path("/{environmentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApprovalProcess(@PathParam("environmentId") String environmentParam)
    throws Exception {
        UUID id = JSONUtilities.attemptUUIDConversion(environmentParam);
        // Passes writeAccess false, so reading checks no "Manage Approval Processes" permission.
        ApprovalProcess approvalProcess = getApprovalProcessForEnvironmentOwnerId(id, false);

        return toJSON(approvalProcess, JSONOutputType.ALL);
    }

    @GET
    @Path("/{environmentTemplateId}/{version}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApprovalProcess(@PathParam("environmentTemplateId") String environmentTemplateParam,
                                         @PathParam("version") Integer version)
    throws Exception {
        UUID id = JSONUtilities.attemptUUIDConversion(environmentTemplateParam);
        // Looks up a specific template version, not the latest one resolved by the single-segment
        // route.
        EnvironmentTemplate envTemplate = getEnvironmentTemplateFactory().getEnvironmentTemplateByIdAndVersion(id, version);
        ApprovalProcess approvalProcess = null;
        if (envTemplate != null) {
            approvalProcess = getApprovalProcessFactory().getApprovalProcessForEnvironmentTemplate(envTemplate);
        }
        // If no template matches the id and version, approvalProcess is still null and is passed
        // to toJSON as is.
        return toJSON(approvalProcess, JSONOutputType.ALL);
    }

    @GET
    @Path("/approvalTypeTree")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApprovalTypeTree() throws Exception {
        JSONArray result = new JSONArray();

        JSONObject applicationApprovalTask = new JSONObject();
        applicationApprovalTask.put("type", "applicationApprovalTask");
        applicationApprovalTask.put("name", "Application Approval Task");
        applicationApprovalTask.put("path", "/Application Approval Task");
        result.put(applicationApprovalTask);

        JSONObject environmentApprovalTask = new JSONObject();
        environmentApprovalTask.put("type", "environmentApprovalTask");
        environmentApprovalTask.put("name", "Environment Approval Task");
        environmentApprovalTask.put("path", "/Environment Approval Task");
        result.put(environmentApprovalTask);

        JSONObject componentApprovalTask = new JSONObject();
        // The "Component Approval Task" entry uses type componentApprovalIterator, which matches
        // the iterator activity handled in getPropSheetDefParamForApprovalProcess.
        componentApprovalTask.put("type", "componentApprovalIterator");
        componentApprovalTask.put("name", "Component Approval Task");
        componentApprovalTask.put("path", "/Component Approval Task");
        result.put(componentApprovalTask);

        JSONObject endTask = new JSONObject();
        endTask.put("type", "finish");
        endTask.put("name", "Finish");
        endTask.put("path", "/Finish");
        result.put(endTask);

        // Copied activities are appended to the same array after the fixed entries.
        CopiedActivityResource.getInstance().addCopiedActivitiesToJSON(result);
        return result;
    }

    @GET
    @Path("/{environmentId}/{activityName}/propDefs/resolveHttpValues")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray testApprovalTaskHttpPropDefValues(@Context HttpServletResponse response,
                                                       @HeaderParam("Range") String range,
                                                       @PathParam("environmentId") UUID environmentId,
                                                       @PathParam("activityName") String activityName,
                                                       @QueryParam("label") String labelFilter,
                                                       @QueryParam("httpUrl") String httpUrl,
                                                       @QueryParam("httpUsername") String httpUsername,
                                                       @QueryParam("httpFormat") String httpFormat,
                                                       @QueryParam("httpBasePath") String httpBasePath,
                                                       @QueryParam("httpValuePath") String httpValuePath,
                                                       @QueryParam("httpLabelPath") String httpLabelPath,
                                                       @QueryParam("httpPassword") String httpPassword,
                                                       @QueryParam("propDefName") String propDefName)
                                                           throws Exception {
        PropSheetDefParam propSheetDef = getPropSheetDefParamForApprovalProcess(environmentId, activityName);

        // If the named activity is missing or the process has no root, the call still works
        // without a property sheet; that variant takes no propDefName.
        if (propSheetDef == null) {
            return PropSheetDefResource.getInstance().testDefaultHttpValuesNoPropSheet(labelFilter, range, response, httpUrl, httpUsername,
                                                                                       httpFormat, httpBasePath, httpValuePath,
                                                                                       httpLabelPath, httpPassword);
        }

        return PropSheetDefResource.getInstance().testDefaultHttpValues(propSheetDef, labelFilter, range, response, httpUrl, httpUsername,
                                                                        httpFormat, httpBasePath, httpValuePath,
                                                                        httpLabelPath, httpPassword, propDefName);
    }

    @GET
    @Path("/{environmentId}/{activityName}/propDefs/resolveHttpValues/{propDefName}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray resolveApprovalTaskHttpPropDefValues(@Context HttpServletResponse response,
                                                          @HeaderParam("Range") String range,
                                                          @PathParam("environmentId") UUID environmentId,
                                                          @PathParam("activityName") String activityName,
                                                          @PathParam("propDefName") String propDefName,
                                                          @QueryParam("label") String labelFilter)
                                                              throws Exception {
        PropSheetDefParam propSheetDef = getPropSheetDefParamForApprovalProcess(environmentId, activityName);

        if (propSheetDef == null) {
            // Unlike the test endpoint, resolving needs a saved definition, so a missing task is
            // an error here.
            throw new TranslatableException("The process does not contain an approval task");
        }

        return PropSheetDefResource.getInstance().resolveHttpValues(propSheetDef, propDefName, labelFilter, range, response);
    }

    @PUT
    @Path("/{environmentId}/saveActivities")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveActivities(@PathParam("environmentId") String envParam,
                                     String input) throws Exception {
        UUID id = JSONUtilities.attemptUUIDConversion(envParam);
        // writeAccess true makes the owner assert "Manage Approval Processes" before any change.
        ApprovalProcess approvalProcess = getApprovalProcessForEnvironmentOwnerId(id, true);
        VersionedActivityGraph existingActivityGraph = (VersionedActivityGraph) approvalProcess.getActivityGraph();

        JSONObject submittedJson = new JSONObject(input);
        // The existing graph is passed in so the new root is built against the graph it will be
        // attached to.
        Activity rootActivity = ActivityResource.getInstance().fromJSON(submittedJson, existingActivityGraph);
        approvalProcess.getActivityGraph().setRootActivity(rootActivity);

        // Marks the process dirty so the change is saved with the surrounding persistence work;
        // nothing is written here.
        approvalProcess.getPersistenceData().setDirty(true);

        return new JSONObject();
    }

    /**
     * Takes the "rootActivity" object from export JSON and makes it the root of the environment's
     * existing process; unlike the template variant, no process is created if env has none.
     */
    public void importApprovalProcessFromJson(JSONObject json, Environment env, boolean isUpgrade) throws Exception {
        try {
            JSONObject activityJson = JSONUtilities.getJsonObjectFromJsonObject(json,"rootActivity");
            Activity rootActivity = ActivityResource.getInstance().fromJSON(activityJson);
            ApprovalProcess proc = env.getApprovalProcess();

            proc.getActivityGraph().setRootActivity(rootActivity);
            proc.getPersistenceData().setDirty(true);
        }
        catch (TranslatableException e) {
            // Rethrows with the environment name added, keeping the original as the cause.
            throw new TranslatableException("Error importing approval process for environment %s: %s", e, env.getName(), e.getMessage());
        }
    }

    /**
     * Creates the template's process first if it has none, so importing into a new template works.
     * Errors propagate without the owner name added.
     */
    public void importApprovalProcessFromJson(JSONObject json, EnvironmentTemplate envTemplate, boolean isUpgrade) throws Exception {
        JSONObject activityJson = JSONUtilities.getJsonObjectFromJsonObject(json,"rootActivity");
        Activity rootActivity = ActivityResource.getInstance().fromJSON(activityJson);
        ApprovalProcess proc = envTemplate.getApprovalProcess();
        if (proc == null) {
            proc = getApprovalProcessFactory().createApprovalProcess(envTemplate);
        }

        proc.getActivityGraph().setRootActivity(rootActivity);
        proc.getPersistenceData().setDirty(true);
    }

    /**
     * Finds the task named activityName anywhere under an environment's process root and wraps its
     * property sheet definition. It returns null when there is no root or no descendant with that
     * name.
     */
    private PropSheetDefParam getPropSheetDefParamForApprovalProcess(UUID environmentId, String activityName) {
        Environment environment = getEnvironmentFactory().getEnvironmentForId(environmentId);
        ApprovalProcess process = environment.getApprovalProcess();
        Activity rootActivity = process.getActivityGraph().getRootActivity();

        Activity manualTask = null;
        if (rootActivity != null) {
            manualTask = rootActivity.getDescendantWithName(activityName);
        }

        if (manualTask == null) {
            return null;
        }
        else {
            // Compares exact class names, so only ComponentApprovalIteratorActivity itself is
            // unwrapped and a subclass would not be.
            String activityClassName = manualTask.getClass().getName();
            if (activityClassName.equals(ComponentApprovalIteratorActivity.class.getName())) {
                List<Activity> taskList = manualTask.getChildren();
                // The iterator is expected to wrap exactly one task, and that child holds the
                // property sheet. Zero or several children are rejected.
                if (taskList.size() == 1) {
                    manualTask = taskList.get(0);
                }
                else {
                    throw new TranslatableException("There should only be one child of a CompenentApprovalIteratorActivity");
                }
            }

            // Throws ClassCastException if the activity found is not an AbstractTaskActivity.
            return new PropSheetDefParam(((AbstractTaskActivity) manualTask).getPropSheetDef());
        }
    }

    /**
     * Factories come from FactoryLookup on each call, and this class keeps no factory state.
     */
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    private ApprovalProcessFactory getApprovalProcessFactory() {
        return FactoryLookup.getApprovalProcessFactory();
    }

    private EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        return FactoryLookup.getEnvironmentTemplateFactory();
    }

    /**
     * Get an approval process for the environment or environment template with the given id.
     *
     * @param id the id of either an environment or an environment template
     * @param writeAccess whether or not to check for write access
     * @return the approval process of the environment or environment template
     */
    private ApprovalProcess getApprovalProcessForEnvironmentOwnerId(UUID id, boolean writeAccess) {
        // Tries the id as an environment first. An IllegalArgumentException from that lookup or
        // from its permission check makes the code retry the id as an environment template.
        ApprovalProcess approvalProcess = null;
        try {
            Environment environment = getEnvironmentFactory().getEnvironmentForId(id);
            // Permission is asserted only when writeAccess is set, so reads skip it.
            if (environment != null && writeAccess) {
                environment.assertAction("Manage Approval Processes");
            }
            approvalProcess = environment.getApprovalProcess();
        }
        catch (IllegalArgumentException e) {
            if (log.isDebugEnabled()) {
                log.debug("No environment found by ID");
            }

            EnvironmentTemplate envTemplate =
                    FactoryLookup.getEnvironmentTemplateFactory().getEnvironmentTemplateById(id);
            if (envTemplate == null) {
                // Rethrown as IllegalArgumentException naming the id when it matches neither kind
                // of owner.
                throw new IllegalArgumentException("No environment or environment template exists with ID " + id.toString());
            }

            if (writeAccess) {
                envTemplate.assertAction("Manage Approval Processes");
            }

            approvalProcess = envTemplate.getApprovalProcess();
        }

        return approvalProcess;
    }

}
