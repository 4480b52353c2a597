/*
 * Manages a per-user clipboard of copied workflow steps. A PUT carries a step id, the id and
 * version of its owning process, and a process type. restoreActivity loads that process by type
 * and finds the step in its activity graph, and the factory then creates a labelled CopiedActivity
 * from it. Get, list and delete endpoints work on the stored copies. The public
 * addCopiedActivitiesToJSON appends a translated "Clipboard" folder to an activity tree JSON,
 * holding only the current user's copies whose process type is allowed and whose step types match
 * types already in the tree or explicitly accepted.
 */
package com.torrotix.ds.web.rest.process;

import static com.torrotix.commons.webext.util.JSONUtilities.getIntegerFromJsonObject;
import static com.torrotix.commons.webext.util.JSONUtilities.getJsonArrayFromJsonObject;
import static com.torrotix.commons.webext.util.JSONUtilities.getStringFromJsonObject;
import static com.torrotix.commons.webext.util.JSONUtilities.getUUIDFromJsonObject;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.activity.CopiedActivity;
import com.torrotix.ds.subsys.process.activity.CopiedActivityFactory;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
import com.torrotix.ds.web.rest.workflow.ActivityResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("copiedStep")
public class CopiedActivityResource extends AbstractResource<CopiedActivity> {
    
    private static final Logger log = Logger.getLogger(CopiedActivityResource.class);
    /**
     * Single shared instance returned by getInstance; addCopiedActivitiesToJSON also serializes
     * through it.
     */
    private static CopiedActivityResource instance = new CopiedActivityResource();
    /**
     * One key serves three roles: the field read from the submitted JSON, the property stored on
     * the restored activity, and the field written in each copy's basic JSON.
     */
    public static final String PROCESS_TYPE = "processType";


    public static CopiedActivityResource getInstance() {
        return instance;
    }
    
    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    /**
     * The activity JSON itself is flagged copy=true and given copyId, so a consumer holding only
     * the nested activity object can still tell that it is a copy and which one. processType is
     * read back from the activity property that restoreActivity sets before the copy is created.
     */
    @Override
    protected JSONObject getBasicJSON(CopiedActivity copiedActivity) throws Exception {
        JSONObject result = new JSONObject();

        Activity activity = copiedActivity.getActivity();

        // Mark the activity JSON itself as a copy, carrying the copy's id
        JSONObject activityJSON = ActivityResource.getInstance().toJSON(activity);
        activityJSON.put("copyId", copiedActivity.getId());
        activityJSON.put("copy", true);
        
        result.put("id", copiedActivity.getId());
        result.put("userId", copiedActivity.getUserId());
        result.put("label", copiedActivity.getLabel());
        result.put("activity", activityJSON);
        result.put("copy", true);
        result.put("processType", activity.getProperty(PROCESS_TYPE));
        return result;
    }
    
    /**
     * Returns one stored copy by id in full form; a malformed stepId makes UUID.fromString throw
     * IllegalArgumentException.
     */
    @GET
    @Path("/{stepId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getCopiedActivity(
            @PathParam("stepId") String stepId)
            throws Exception {

        CopiedActivity copiedActivity = getCopiedActivityFactory().getCopiedActivityForId(UUID.fromString(stepId));
        
        return toJSON(copiedActivity, JSONOutputType.ALL);
    }
    
    /**
     * Returns every copy the factory holds for the current user, each in full form.
     */
    @GET
    @Path("user/{userId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getCopiedActivitiesForUser(
            @PathParam("userId") String userId)
            throws Exception {
        
        List<CopiedActivity> copiedActivityList = 
                getCopiedActivityFactory().getAllCopiedActivitiesForCurrentUser();
        
        return toJSON(copiedActivityList, JSONOutputType.ALL);
    }
    
    /**
     * Expects a JSON body with label, activityId, ownerId, ownerVersion and processType. If no
     * step can be restored, because the id is missing, the process type is not recognized, or the
     * step is not in the process, a TranslatableException is thrown and no copy is created.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject copyActivityStep(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        String label = getStringFromJsonObject(submittedJson, "label");
        Activity activity = restoreActivity(submittedJson);
        if (activity == null) {
            throw new TranslatableException("The step to copy was not found");
        }
        
        CopiedActivity copiedActivity = getCopiedActivityFactory().createCopiedActivity(activity, label);
        return toJSON(copiedActivity, JSONOutputType.ALL);
    }
    
    @DELETE
    @Path("/{copiedActivityId}")
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteCopiedActivity(@PathParam("copiedActivityId") UUID copiedActivityId) {
        // Lookup copied activity object
        CopiedActivity ca = getCopiedActivityFactory().getCopiedActivityForId(copiedActivityId);
        // Delete it
        getCopiedActivityFactory().deleteCopiedActivity(ca);
    }

    /**
     * Finds the submitted step inside the process version that owns it, with the process chosen by
     * processType. Returns null when activityId is missing, when processType matches none of the
     * five known values, or when no process or step is found.
     */
    private Activity restoreActivity(JSONObject submittedJson) {
        Activity result = null;
        
        UUID activityId = getUUIDFromJsonObject(submittedJson, "activityId");
        UUID ownerId = getUUIDFromJsonObject(submittedJson, "ownerId");
        Integer ownerVersion = getIntegerFromJsonObject(submittedJson, "ownerVersion");
        String processType = getStringFromJsonObject(submittedJson, PROCESS_TYPE);
        
        log.debug(String.format("Restoring activity with activityId: %s, ownerId: %s, processType: %s", activityId, 
                 ownerId, processType));

        // Without an activityId no process is loaded at all.
        if (activityId != null) {
            PersistentProcess process = null;
            
            if (StringUtils.equals(processType, "APPLICATION")) {
                process = getApplicationProcessFactory().getApplicationProcessForId(ownerId, ownerVersion);
            } else if (StringUtils.equals(processType, "COMPONENT")) {
                process = getComponentProcessFactory().getComponentProcessForId(ownerId, ownerVersion);
            } else if (StringUtils.equals(processType, "COMPONENTDRAFT")) {
                // Draft component processes can only be copied from when the safe-edit feature is
                // on; otherwise the request fails with UnsupportedOperationException.
                if (!Features.isSafeEditEnabled()) {
                    throw new UnsupportedOperationException("This feature is not yet implemented");
                }
                process = getComponentProcessFactory().getDraftComponentProcessForId(ownerId, ownerVersion);
            } else if (StringUtils.equals(processType, "GENERIC")) {
                process = getProcessFactory().getProcess(ownerId, ownerVersion);
            } else if (StringUtils.equals(processType, "APPROVAL")) {
                // Here the ownerId is the environment's ID. Fetch the environment's approval process; if its
                // version differs from the owner version, look up the requested version by path.
                Environment environment = getEnvironmentFactory().getEnvironmentForId(ownerId);
                process = getApprovalProcessFactory().getApprovalProcessForEnvironment(environment);
                // Example: the environment's current approval process is at version 5 and
                // ownerVersion is 3, so the version-3 process is fetched by the current one's
                // path; with ownerVersion 5 the current process is kept.
                if (!(process.getPersistenceData().getVersionCount() == ownerVersion)) {
                    process = getApprovalProcessFactory().getApprovalProcessForPath(process.getPersistenceData().getPath(), 
                                    ownerVersion);
                }
            }
            
            if (process != null) {
                // Searches the activity graph, starting from its root, for the step with
                // activityId.
                result = process.getActivityGraph().getRootActivity().getDescendantWithId(activityId);
                // Tag the restored activity with its process type
                if (result != null) {
                    // Stored on the activity so that getBasicJSON can later report which kind of
                    // process the copy came from.
                    result.setProperty(PROCESS_TYPE, processType);
                }
            }
        }
        
        return result;
    }

    /**
     * Convenience form with no extra acceptable step types and no excluded process types, so only
     * types already present in the tree count.
     */
    public void addCopiedActivitiesToJSON(JSONArray activityTreeJSON)
            throws Exception {
        addCopiedActivitiesToJSON(activityTreeJSON, 
                Collections.<String>emptySet(), Collections.<String>emptySet());
    }
    
    /**
     * Write all the copied steps matching the acceptable types to activityTreeJSON, in a clipboard folder
     * 
     * @param activityTreeJSON the JSON tree array to write to
     */
    public void addCopiedActivitiesToJSON(JSONArray activityTreeJSON, Set<String> acceptableStepTypes,
            Set<String> unacceptableProcessTypes) throws Exception {
        // A copy is kept when its process type is non-null and not excluded, and some type on its
        // activity's first-child chain is found anywhere in the tree or was passed in
        // acceptableStepTypes. Example: the tree holds types A and B, and a copy's chain holds C
        // then A; retainAll leaves {A}, so the copy is added.
        Set<String> acceptableTypes = new HashSet<String>();
        acceptableTypes.addAll(getAcceptableStepTypes(activityTreeJSON));
        acceptableTypes.addAll(acceptableStepTypes);
        
        JSONArray copiedSteps = new JSONArray();
        // Only the current user's copies are considered.
        List<CopiedActivity> copiedActivities = getCopiedActivityFactory().getAllCopiedActivitiesForCurrentUser();
        
        for (CopiedActivity copiedActivity : copiedActivities) {
            try {
                // Check that the copied activity type matches the acceptable types
                JSONObject copiedStepJson = getInstance().toJSON(copiedActivity, JSONOutputType.BASIC);
                String copiedStepProcessType = getStringFromJsonObject(copiedStepJson, PROCESS_TYPE);

                if (copiedStepProcessType != null
                        && !unacceptableProcessTypes.contains(copiedStepProcessType)) {
                    
                    Set<String> activityTypeSet = getAllTypes(copiedStepJson.getJSONObject("activity"));
                    // retainAll changes the fresh set returned by getAllTypes in place, leaving
                    // only its overlap with the acceptable types.
                    activityTypeSet.retainAll(acceptableTypes);
                    
                    if (!activityTypeSet.isEmpty()) {
                        copiedSteps.put(copiedStepJson);
                    }
                }
            }
            catch (SecurityException e) {
                // A copy whose serialization throws SecurityException is deleted permanently, and
                // the loop goes on with the remaining copies.
                log.warn("Security on a copied activity has changed and is no longer accessible. Deleting the copy. " 
                        + "(" + e.getMessage() + ")");
                if (log.isDebugEnabled()) {
                    log.debug("Full stack trace:", e);
                }
                getCopiedActivityFactory().deleteCopiedActivity(copiedActivity);
            }
        }

        // The folder is appended only when at least one copy passed, so an empty or fully filtered
        // clipboard adds nothing to the tree.
        if (copiedSteps.length() > 0) {
            // Name and path both use the translated word; a translation of "Clipboard" gives the
            // name "Clipboard" and the path "/Clipboard".
            String copyBase = "/" + TranslateUtil.getInstance().getValue("Clipboard"); 
            JSONObject copiedFolder = new JSONObject();
            copiedFolder.put("name", TranslateUtil.getInstance().getValue("Clipboard"));
            copiedFolder.put("type", "folder");
            copiedFolder.put("children", copiedSteps);
            copiedFolder.put("path", copyBase);
            activityTreeJSON.put(copiedFolder);
        }
    }

    /**
     * Parse the full activityTreeJSON into the list of type ids that will be acceptable within the given JSON tree 
     * 
     * @param activityTree activity tree root 
     * @return acceptableTypes list of acceptable type ids
     * @throws JSONException on error reading the tree
     */
    public List<String> getAcceptableStepTypes(JSONArray activityTree) throws JSONException {
        // Collects types depth-first over every node. Duplicates are screened only within one
        // level, so a type seen at two levels can appear twice, which the HashSet in
        // addCopiedActivitiesToJSON absorbs. Example: [{type:A, children:[{type:A}]}] yields [A,
        // A].
        List<String> result = new ArrayList<String>();
        
        for (int i = 0; i < activityTree.length(); i++) {
            JSONObject step = activityTree.getJSONObject(i);
            
            // Read type and add to the list if present
            String type = getStringFromJsonObject(step, "type");
            // Nodes with a missing or empty type are skipped, but their children are still
            // visited.
            if (!StringUtils.isEmpty(type) && !result.contains(type)) {
                result.add(type);
            }
            
            // Read children, add them to list and recurse as necessary
            JSONArray stepChildren = getJsonArrayFromJsonObject(step, "children"); 
            if (stepChildren != null && stepChildren.length() > 0) {
                result.addAll(getAcceptableStepTypes(stepChildren));
            }
        }
        
        return result;
    }
    
    /**
     * Collects the type names along the first-child chain of the activity
     */
    public Set<String> getAllTypes(JSONObject activityJSON) throws JSONException {
        // Only the first child at each level is followed and its siblings are ignored. Example:
        // {type:X, children:[{type:Y}, {type:W}]} gives {X, Y}.
        Set<String> activityTypeSet = new HashSet<String>();

        JSONObject parent = activityJSON;
        while (parent != null) {
            activityTypeSet.add(getStringFromJsonObject(parent, "type"));
            
            JSONArray children = getJsonArrayFromJsonObject(parent, "children"); 
            if (children != null && children.length() > 0) {
                parent = children.getJSONObject(0);
            }
            else {
                parent = null;
            }
        }
        
        return activityTypeSet;
    }
    
    /**
     * These factory getters resolve through FactoryLookup on every call.
     */
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }
    
    private CopiedActivityFactory getCopiedActivityFactory() {
        return FactoryLookup.getCopiedActivityFactory();
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    private ApprovalProcessFactory getApprovalProcessFactory() {
        return FactoryLookup.getApprovalProcessFactory();
    }
    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
}
