/*
 * Serializes a pattern stack execution activity and, for its traces, turns the stack execution
 * record's JSON list of stack resources into a tree of display nodes. traceToJSON finds the record
 * through a trace property, runs as the record's requesting user, and hands the parsed resource
 * array to createResourceTree. createResourceTree sorts each resource into configuration,
 * server-related or other, and recurses into nested resource lists. Server-related resources are
 * tied to a server name by following requiredBy links, then placed under per-server nodes inside a
 * Servers group, and configuration resources go under a Configuration group. populateGroupJson
 * rolls child state, result and dates up into each group node. SoftwareDeploy UCD resources are
 * expanded into a chain of component nodes built from the component process requests whose
 * resource.name matches the resource.
 */
package com.torrotix.ds.pattern.activity;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ULBlueprint;
import com.torrotix.ds.domain.integration.pattern.model.ULandscaperFactory;
import com.torrotix.ds.pattern.automation.StackExecutionRecord;
import com.torrotix.ds.pattern.automation.StackExecutionRecordFactory;
import com.torrotix.ds.pattern.config.PatternApplicationProcess;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.web.rest.config.ComponentProcessResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.rest.workflow.AbstractActivityResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Holds no instance fields, only static constants, so every call builds fresh JSON and instances
 * are interchangeable.
 */
public class PatternStackExecutionActivityResource extends
    AbstractActivityResource<PatternStackExecutionActivity> {
    private static final Logger log = Logger.getLogger(PatternStackExecutionActivityResource.class);
    /**
     * Stack resource type strings, compared exactly with String.equals against each resource's
     * type value.
     */
    private static final String OS_HEAT_SOFTWARE_CONFIG = "OS::Heat::SoftwareConfig";
    private static final String IBM_URBAN_CODE_RESOURCE_TREE = "IBM::TorroTix::ResourceTree";
    private static final String OS_NOVA_SERVER = "OS::Nova::Server";
    private static final String OS_HEAT_MULTIPART_MIME = "OS::Heat::MultipartMime";
    private static final String OS_NEUTRON_PORT = "OS::Neutron::Port";
    private static final String OS_CINDER_VOLUME_ATTACHMENT = "OS::Cinder::VolumeAttachment";
    private static final String IBM_URBAN_CODE_SOFTWARE_CONFIG_UCD = "IBM::TorroTix::SoftwareConfig::UCD";
    private static final String IBM_URBAN_CODE_SOFTWARE_DEPLOY_UCD = "IBM::TorroTix::SoftwareDeploy::UCD";
    private static final String OS_NEUTRON_FLOATING_IP = "OS::Neutron::FloatingIP";
    /**
     * Types gathered under the Configuration group node.
     */
    private static final String[] CONFIGURATION_RESOURCES = { IBM_URBAN_CODE_RESOURCE_TREE, OS_HEAT_SOFTWARE_CONFIG };
    /**
     * Types treated as server-related. Only OS_NOVA_SERVER among them becomes a server node; the
     * others are attached to a server when one can be resolved and are otherwise listed at the top
     * level.
     */
    private static final String[] SERVER_RESOURCES = { IBM_URBAN_CODE_SOFTWARE_DEPLOY_UCD, IBM_URBAN_CODE_SOFTWARE_CONFIG_UCD, OS_CINDER_VOLUME_ATTACHMENT, OS_NEUTRON_PORT, OS_HEAT_MULTIPART_MIME, OS_NEUTRON_FLOATING_IP, OS_NOVA_SERVER };
    /**
     * Fixed id for the Servers group node, so that group carries the same id in every rendered
     * trace.
     */
    private static final String SERVER_RESOURCE_GROUP_ID = "f66d7461-7d88-42c1-a814-01663590cced";
    /**
     * Fixed id for the Configuration group node, used the same way as the Servers group id.
     */
    private static final String CONFIGURATION_RESOURCE_GROUP_ID = "b32ff26e-66b0-49ba-ba7c-b5d677727535";


    /**
     * Returns a new instance on each call; since the class holds no instance state, callers may
     * create as many as they like.
     */
    public static PatternStackExecutionActivityResource getInstance() {
        return new PatternStackExecutionActivityResource();
    }



    /**
     * Only the name is read from the JSON and the existing activity graph is ignored, so both
     * fromJSON forms build the same activity.
     */
    @Override
    protected PatternStackExecutionActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        return new PatternStackExecutionActivity(name);
    }



    @Override
    protected PatternStackExecutionActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // Delegates with a null graph, which the two-argument form does not read.
        return fromJSON(activityJsonObject, null);
    }



    @Override
    protected String getSimpleType() {
        return "patternStackExecution";
    }



    @Override
    protected JSONObject getBasicJSON(PatternStackExecutionActivity target) throws Exception {
        // Writes only the name and the patternActivity flag; trace details such as children are
        // added separately by traceToJSON.
        JSONObject result = new JSONObject();
        result.put("name", target.getName());
        result.put("patternActivity", true);
        return result;
    }



    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        // Starts from the base trace JSON. When a stack execution record with resource data
        // exists, it adds a children array built from that data; otherwise the base JSON is
        // returned as is.
        JSONObject json = super.traceToJSON(activityTrace);
        // The current user is saved so the finally block can restore it after lookups that run as
        // the record's user.
        final SecurityUser user = UserLookup.getUser();
        try {
            // Null when the trace has no record id property; an id that is not a UUID makes
            // UUID.fromString throw IllegalArgumentException out of this method.
            StackExecutionRecord record = getStackExecutionRecord(activityTrace);
            if (record != null) {
                String resourceData = record.getResourceData();
                // Switches to the user of the record's application process request before the
                // blueprint and component lookups below; the switch happens even when there is no
                // resource data.
                UserLookup.setUser(record.getApplicationProcessRequest().getUser());
                // Null or empty resource data leaves the JSON without a children key.
                if (resourceData != null && resourceData.length() > 0) {
                    // May be null, because getBlueprintDocument logs any failure and returns null.
                    JSONObject blueprint = getBlueprintDocument(record);
                    // The resource data must parse as a JSON array; otherwise the Jettison
                    // JSONArray constructor throws JSONException out of traceToJSON.
                    JSONArray resources = new JSONArray(resourceData);
                    createResourceTree(activityTrace, json, record, resources, blueprint);
                }
            }
        }
        finally {
            // Restores the original user on every exit path, including exceptions from parsing or
            // lookups.
            UserLookup.setUser(user);
        }
        return json;
    }



    /**
     * Builds the node list for one level of resources and stores it under json's children key. The
     * order is the Configuration group first, then other resources in input order, then the
     * Servers group. A group is added only when it has members, so an array holding only other
     * resources yields a flat list.
     */
    private void createResourceTree(ActivityTrace activityTrace, JSONObject json, StackExecutionRecord record, JSONArray resources, JSONObject blueprint) throws JSONException, Exception {
        JSONArray childrenJson = new JSONArray();
        JSONArray configurationResources = new JSONArray();
        JSONArray otherResources = new JSONArray();
        JSONArray serverResources = new JSONArray();
        // Maps a server name to the nodes of that server and of the resources resolved to it. The
        // server's own node is stored here too, because getServerResourceName returns a server's
        // own name.
        Map<String, JSONArray> serverResourcesMap = new HashMap<String, JSONArray>();

        for (int x = 0; x < resources.length(); x++) {
            JSONObject resource = resources.getJSONObject(x);
            // The node is built before classification, so every resource gets a node whatever
            // bucket it ends up in.
            JSONObject childJson = createChildTraceFromResource(activityTrace, resource, record, blueprint);
            // optString gives an empty string for a missing type, which matches no group, so such
            // a resource lands in otherResources.
            String type = resource.optString("type");
            if (isConfigurationResourceGroup(type)) {
                configurationResources.put(childJson);
            }
            else if (isServerResourceGroup(type)) {
                // The lookup searches only this level's array, so requiredBy names that point into
                // another nesting level do not resolve.
                String serverResourceName = getServerResourceName(resource, resources);
                if (serverResourceName != null) {
                    JSONArray serverArray = serverResourcesMap.get(serverResourceName);
                    if (serverArray == null) {
                        serverArray = new JSONArray();
                        serverResourcesMap.put(serverResourceName, serverArray);
                    }
                    serverArray.put(childJson);
                }
                else {
                    // A server-related resource whose requiredBy chain reaches no OS::Nova::Server
                    // stays at the top level with the other resources.
                    otherResources.put(childJson);
                }
                // Servers are also listed on their own so createServerGroup can emit one node per
                // server in input order; each server therefore appears both here and in the map.
                if (isServerResource(type)) {
                    serverResources.put(childJson);
                }
            }
            else {
                otherResources.put(childJson);
            }


            // Nested resources are processed recursively with no blueprint, and the nested call
            // writes the children key of childJson, so grouping is applied separately at each
            // level.
            JSONArray childResources = JSONUtilities.getJsonArrayFromJsonObject(resource, "resources");
            if (childResources != null) {
                JSONObject childBlueprint = null;
                createResourceTree(activityTrace, childJson, record, childResources, childBlueprint);
            }
        }

        // Groups are built only after every node at this level exists, because the roll-up reads
        // each child's state, result and dates.
        if (configurationResources.length() > 0) {
            JSONObject configurationGroup = createConfigurationGroup(configurationResources, activityTrace);
            childrenJson.put(configurationGroup);
        }
        for (int x = 0; x < otherResources.length(); x++) {
            childrenJson.put(otherResources.get(x));
        }
        // The check is on serverResources, not on the map: resources resolved to a server are
        // emitted only through their server's node inside this group.
        if (serverResources.length() > 0) {
            JSONObject serverGroup = createServerGroup(serverResourcesMap, serverResources, activityTrace);
            childrenJson.put(serverGroup);
        }
        json.put("children", childrenJson);
    }



    /**
     *  Create a group of all of the Server Resources under a parent named 'Servers'
     *
     * @throws JSONException
     */
    private JSONObject createServerGroup(
            Map<String, JSONArray> serverResourcesMap, JSONArray serverResources, ActivityTrace activityTrace) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", SERVER_RESOURCE_GROUP_ID);
        json.put("patternActivity", true);
        json.put("type", "patternResource");
        json.put("resourceType", "serverResourceGroup");
        json.put("name", "Servers");
        JSONArray childJsonArray = new JSONArray();
        // Iterates the listed servers, not the map keys, so the order of server nodes follows the
        // order of servers in the resource array.
        for (int x = 0; x < serverResources.length(); x++) {
            JSONObject serverResource = serverResources.getJSONObject(x);
            String name = serverResource.optString("name");
            // Never null for a listed server, since the server's own node was stored under its
            // name; the array holds that node plus the resources resolved to it.
            JSONArray jsonArray = serverResourcesMap.get(name);

            JSONObject serverJson = new JSONObject();
            // The server name is used as the node id as well as its display name.
            serverJson.put("id", name);
            serverJson.put("patternActivity", true);
            serverJson.put("type", "patternResource");
            serverJson.put("resourceType", "server");
            serverJson.put("name", name);
            // Rolls the server's resources up into this server node first, so the outer group can
            // aggregate the per-server values.
            populateGroupJson(jsonArray, activityTrace, serverJson);
            childJsonArray.put(serverJson);
        }

        // Aggregates the per-server nodes, whose state, result and dates were set just above, so
        // the Servers group reflects all servers.
        populateGroupJson(childJsonArray, activityTrace, json);
        return json;
    }



    /**
     * Wraps the configuration resource nodes under one fixed-id node named Configuration, with
     * state, result and dates rolled up from them.
     */
    private JSONObject createConfigurationGroup(JSONArray configurationResources, ActivityTrace activityTrace) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", CONFIGURATION_RESOURCE_GROUP_ID);
        json.put("patternActivity", true);
        json.put("type", "patternResource");
        json.put("resourceType", "configurationResourceGroup");
        json.put("name", "Configuration");
        populateGroupJson(configurationResources, activityTrace, json);
        return json;
    }



    /**
     * Sets json's state, result, startDate, endDate, duration and workflowTraceId from the nodes
     * in resources, then stores that same array as json's children. The child nodes must already
     * carry their own state and result, since only those fields and the dates are read.
     */
    private void populateGroupJson(JSONArray resources, ActivityTrace activityTrace, JSONObject json) throws JSONException {
        ExecutionStatus state = null;
        ExecutionResult result = null;
        long startTime = 0;
        long endTime = 0;

        for (int x = 0; x < resources.length(); x++) {
            JSONObject resource = resources.getJSONObject(x);
            // Empty or missing state values are skipped. The first non-empty one seeds the
            // aggregate and must be an ExecutionStatus constant name, or valueOf throws
            // IllegalArgumentException.
            String st = resource.optString("state");
            if (st != null && st.length() > 0) {
                if (state == null) {
                    state = ExecutionStatus.valueOf(st);
                }
                else if (ExecutionStatus.FAULTING.toString().equals(st)) {
                    state = ExecutionStatus.FAULTING;
                }
                else if (ExecutionStatus.CANCELING.toString().equals(st)) {
                    state = ExecutionStatus.CANCELING;
                }
                else if ((state != ExecutionStatus.CANCELING && state != ExecutionStatus.FAULTING) && ExecutionStatus.EXECUTING.toString().equals(st)) {
                    state = ExecutionStatus.EXECUTING;
                }
                else if ((state != ExecutionStatus.CANCELING && state != ExecutionStatus.FAULTING && state != ExecutionStatus.EXECUTING) && ExecutionStatus.INITIALIZED.toString().equals(st)) {
                    if (state == ExecutionStatus.CLOSED) {
                        state = ExecutionStatus.EXECUTING;
                    }
                    else {
                        state = ExecutionStatus.INITIALIZED;
                    }
                }
                else if (state == ExecutionStatus.INITIALIZED && ExecutionStatus.CLOSED.toString().equals(st)) {
                    state = ExecutionStatus.EXECUTING;
                }
            }
            // Results use the same precedence. FAULTED and CANCELED replace any value, NONE beats
            // the rest, and SUCCEEDED mixed with UNINITIALIZED in either order becomes NONE. For
            // example SUCCEEDED, SUCCEEDED gives SUCCEEDED, but SUCCEEDED, UNINITIALIZED gives
            // NONE.
            String childResult = resource.optString("result");
            if (childResult != null && childResult.length() > 0) {
                if (result == null) {
                    result = ExecutionResult.valueOf(childResult);
                }
                else if (ExecutionResult.FAULTED.toString().equals(childResult)) {
                    result = ExecutionResult.FAULTED;
                }
                else if (ExecutionResult.CANCELED.toString().equals(childResult)) {
                    result = ExecutionResult.CANCELED;
                }
                else if (result != ExecutionResult.CANCELED && result != ExecutionResult.FAULTED && ExecutionResult.NONE.toString().equals(childResult)) {
                    result = ExecutionResult.NONE;
                }
                else if ((result != ExecutionResult.CANCELED && result != ExecutionResult.FAULTED && result != ExecutionResult.NONE) && ExecutionResult.UNINITIALIZED.toString().equals(childResult)) {
                    if (result == ExecutionResult.SUCCEEDED) {
                        result = ExecutionResult.NONE;
                    }
                    else {
                        result = ExecutionResult.UNINITIALIZED;
                    }
                }
                else if (result == ExecutionResult.UNINITIALIZED && ExecutionResult.SUCCEEDED.toString().equals(childResult)) {
                    result = ExecutionResult.NONE;
                }
            }

            // Zero means no date, and the group start is the earliest non-zero child startDate.
            // For example, starts of 0, 500 and 300 give 300: a zero aggregate takes the next
            // value, and later values replace it only when they are smaller and non-zero.
            long start = resource.optLong("startDate", 0l);
            if (startTime == 0l) {
                startTime = start;
            }
            else if (start != 0l && startTime > start) {
                startTime = start;
            }
            // The group end is the latest non-zero child endDate, tracked the same way except that
            // larger values win.
            long end = resource.optLong("endDate", 0l);
            if (endTime == 0l) {
                endTime = end;
            }
            else if (end != 0l && endTime < end) {
                endTime = end;
            }
        }
        // A group whose children all lack a state gets an empty state string, and a group with no
        // child result defaults to NONE.
        json.put("state", state == null ? "" : state.name());
        if (result == null) {
            result = ExecutionResult.NONE;
        }
        json.put("result", result.toString());
        // Missing dates fall back to the current time. For example, a group with start 300 and no
        // end dates ends now, and its duration runs from 300 to now.
        if (startTime == 0l) {
            startTime = new Date().getTime();
        }
        if (endTime == 0l) {
            endTime = new Date().getTime();
        }
        json.put("startDate", startTime);
        json.put("endDate", endTime);
        json.put("duration", endTime - startTime);
        // The paused flag is written only when the trace has no parent activity.
        if (activityTrace.getParent() == null) {
            json.put("paused", activityTrace.getWorkflowTrace().isPaused());
        }
        json.put("workflowTraceId", activityTrace.getWorkflowTrace().getId());
        // Stores the given array itself, so the nodes already in it become this group's children
        // without copying.
        json.put("children", resources);
    }



    /**
     * Only OS::Nova::Server counts as a server; a null type returns false.
     */
    private boolean isServerResource(String type) {
        return OS_NOVA_SERVER.equals(type);
    }



    /**
     * Finds the server a resource belongs to by searching jsonArray, the resources of the same
     * level, and returns the server's name or null. A server returns its own name. Some types get
     * a direct search, and a fallback then follows the resource's requiredBy names recursively.
     */
    private String getServerResourceName(JSONObject resource, JSONArray jsonArray) throws JSONException {
        String type = resource.optString("type");
        if (isServerResource(type)) {
            return resource.optString("name");
        }

        // SoftwareDeploy UCD resources and volume attachments match the first server whose
        // requiredBy list contains this resource's name.
        if (IBM_URBAN_CODE_SOFTWARE_DEPLOY_UCD.equals(type) || OS_CINDER_VOLUME_ATTACHMENT.equals(type)) {
            String name = resource.optString("name");
            for (int x = 0; x < jsonArray.length(); x++) {
                JSONObject json = jsonArray.getJSONObject(x);
                String serverType = json.optString("type");
                if (isServerResource(serverType)) {
                    JSONArray requiredBy = json.optJSONArray("requiredBy");
                    if (requiredBy != null && requiredBy.length() > 0) {
                        for (int y = 0; y < requiredBy.length(); y++) {
                            String requiredByName = requiredBy.optString(y);
                            if (name.equals(requiredByName)) {
                                return json.optString("name");
                            }
                        }
                    }
                }
            }
        }
        else if (OS_NEUTRON_FLOATING_IP.equals(type)) {
            // For a floating IP the array is scanned for Neutron ports. The first requiredBy entry
            // of any port that names an OS::Nova::Server in the array gives the result.
            for (int x = 0; x < jsonArray.length(); x++) {
                JSONObject json = jsonArray.getJSONObject(x);
                String portType = json.optString("type");
                if (OS_NEUTRON_PORT.equals(portType)) {
                    JSONArray requiredBy = json.optJSONArray("requiredBy");
                    if (requiredBy != null && requiredBy.length() > 0) {
                        for (int y = 0; y < requiredBy.length(); y++) {
                            String requiredByName = requiredBy.optString(y);
                            JSONObject serverObject = getResourceFromStackResources(requiredByName, jsonArray);
                            // getString throws JSONException when the looked-up resource has no
                            // type.
                            String requiredByType = serverObject == null ? null : serverObject.getString("type");
                            if (isServerResource(requiredByType)) {
                                return serverObject.optString("name");
                            }
                        }
                    }
                }
            }
        }

        // Reached when the type-specific searches find nothing or the type has none. Each name the
        // resource is required by is resolved in turn, and the first server found wins; for
        // example, a MultipartMime required by server web1 resolves to web1 this way.
        JSONArray requiredBy = resource.optJSONArray("requiredBy");
        if (requiredBy != null) {
            for (int x = 0; x < requiredBy.length(); x++) {
                String resourceName = requiredBy.optString(x);
                JSONObject parentObject = getResourceFromStackResources(resourceName, jsonArray);
                String serverResourceName = parentObject == null ? null : getServerResourceName(parentObject, jsonArray);
                if (serverResourceName != null) {
                    return serverResourceName;
                }
            }
        }
        return null;
    }



    /**
     * Linear search that returns the first resource with exactly the given name, or null when none
     * matches.
     */
    private JSONObject getResourceFromStackResources(String resourceName, JSONArray jsonArray) {
        for (int x = 0; x < jsonArray.length(); x++) {
            JSONObject jsonObject = jsonArray.optJSONObject(x);
            String name = jsonObject.optString("name");
            if (name.equals(resourceName)) {
                return jsonObject;
            }
        }
        return null;
    }



    /**
     * True for any of the SERVER_RESOURCES types; a null type never matches.
     */
    private boolean isServerResourceGroup(String type) {
        for (String resourceType : SERVER_RESOURCES) {
            if (resourceType.equals(type)) {
                return true;
            }
        }
        return false;
    }



    /**
     * True only for the two CONFIGURATION_RESOURCES types.
     */
    private boolean isConfigurationResourceGroup(String type) {
        for (String resourceType : CONFIGURATION_RESOURCES) {
            if (resourceType.equals(type)) {
                return true;
            }
        }
        return false;
    }



    /**
     * Loads the blueprint document for the record's pattern application process, through the
     * integration provider named by the blueprint. Any failure, including a process that is not a
     * PatternApplicationProcess, is logged and yields null instead of stopping trace rendering.
     */
    protected JSONObject getBlueprintDocument(StackExecutionRecord record) {
        JSONObject blueprintDocument = null;
        try {
            PatternApplicationProcess applicationProcess = (PatternApplicationProcess) record.getApplicationProcessRequest().getApplicationProcess();
            ULBlueprint blueprint = applicationProcess.getBlueprint();
            PatternIntegrationProvider patternIntegrationProvider = getPatternIntegrationProviderFactory().
                    getIntegrationProviderForId(blueprint.getIntegrationProviderId());
            ULandscaperFactory factory = new ULandscaperFactory(patternIntegrationProvider);
            blueprintDocument = factory.getBlueprintDocument(blueprint.getId(),
                    blueprint.getVersion(), blueprint.getLocation());
        }
        catch (Exception ex) {
            log.error(ex);
        }
        return blueprintDocument;
    }



    /**
     * Returns null when the trace has no record id property; otherwise loads the record for that
     * id from the stack execution record factory.
     */
    protected StackExecutionRecord getStackExecutionRecord(ActivityTrace activityTrace) {
        StackExecutionRecord record = null;
        String recordIdString = activityTrace.getPropertyValue(
                PatternStackExecutionActivity.STACK_EXEC_RECORD_ID);
        if (recordIdString != null) {
            UUID recordId = UUID.fromString(recordIdString);
            record = getStackExecutionRecordFactory().getStackExecutionRecord(recordId);
        }
        return record;
    }


    /**
     * Builds the display node for one stack resource: ids, type, name, state and result mapped
     * from its resourceStatus, timing and fault details. The same node is the starting point for
     * the component nodes built for SoftwareDeploy UCD resources.
     */
    private JSONObject createBaseChildTraceFromResource(ActivityTrace activityTrace, JSONObject resource, StackExecutionRecord record) throws Exception {
        JSONObject json = new JSONObject();
        json.put("stackId", record.getStackId());
        // The provider id is written only when the record has a provider.
        PatternIntegrationProvider integrationProvider = record.getProvider();
        if (integrationProvider != null) {
            json.put("integrationProviderId", integrationProvider.getId().toString());
        }
        String physicalResourceId = JSONUtilities.getStringFromJsonObject(resource, "physicalResourceId");
        if (physicalResourceId != null) {
            json.put("physicalResourceId", physicalResourceId);
        }

        json.put("patternActivity", true);
        json.put("id", resource.optString("id"));
        json.put("type", "patternResource");
        json.put("resourceType", resource.optString("type"));
        String name = resource.optString("name");
        json.put("displayName", name);
        json.put("name", name);

        // State and result both come from the same resourceStatus string; for example
        // CREATE_COMPLETE gives CLOSED and SUCCEEDED.
        ExecutionStatus state = getStatus(resource);
        json.put("state", state == null ? "" : state.name());
        ExecutionResult result = getExecutionResult(resource);
        if (result == null) {
            result = ExecutionResult.NONE;
        }
        json.put("result", result.toString());

        // The start time falls back from the resource's startTime to its updateTime, then to the
        // trace start, and finally to the current time.
        Long startTime = JSONUtilities.getLongFromJsonObject(resource, "startTime");
        if (startTime == null) {
            startTime = JSONUtilities.getLongFromJsonObject(resource, "updateTime");
            if (startTime == null) {
                Date date = activityTrace.getStartedOn();
                if (date != null) {
                    startTime = date.getTime();
                }
            }
        }
        if (startTime == null) {
            startTime = new Date().getTime();
        }
        json.put("startDate", startTime.longValue());
        // With no endTime the node ends now, so an unfinished resource's duration grows each time
        // it is rendered.
        Long endTime = JSONUtilities.getLongFromJsonObject(resource, "endTime");
        if (endTime == null) {
            endTime = new Date().getTime();
        }
        json.put("endDate", endTime.longValue());
        json.put("duration", endTime.longValue() - startTime.longValue());
        if (activityTrace.getParent() == null) {
            json.put("paused", activityTrace.getWorkflowTrace().isPaused());
        }
        json.put("workflowTraceId", activityTrace.getWorkflowTrace().getId());

        // Taken from the trace, not the resource, so every resource node of one trace carries the
        // same value.
        json.put("notNeeded", activityTrace.getPropertyValue("activity.not.needed"));
        String failureCaught = activityTrace.getPropertyValue("_SYS_FAILURE_CAUGHT");
        // Fault details are added only when the resource failed and the trace has a
        // _SYS_FAILURE_CAUGHT property, whatever that property's value is.
        if (result == ExecutionResult.FAULTED && failureCaught != null) {
            json.put("failureCaught", true);
            String errorMessage = activityTrace.getPropertyValue("error");
            if (errorMessage != null) {
                json.put("error", errorMessage);
            }
            // The resource's own status reason is preferred over the trace-level fault message;
            // the fault type and trace always come from the trace.
            String faultMessage = JSONUtilities.getStringFromJsonObject(resource, "resourceStatusReason");
            if (faultMessage == null || faultMessage.length() == 0) {
                faultMessage = activityTrace.getPropertyValue("activity.fault.message");
            }
            String faultType = activityTrace.getPropertyValue("activity.fault.type");
            if (faultMessage != null || faultType != null) {
                JSONObject fault = new JSONObject();
                String faultTrace = activityTrace.getPropertyValue("activity.fault.trace");
                fault.put("message", faultMessage);
                fault.put("type", faultType);
                fault.put("trace", faultTrace);
                json.put("fault", fault);
            }
        }
        return json;
    }


    /**
     * Only IBM::TorroTix::SoftwareDeploy::UCD resources are expanded into component process
     * nodes; every other type gets the plain resource node.
     */
    private JSONObject createChildTraceFromResource(ActivityTrace activityTrace, JSONObject resource,
                                                    StackExecutionRecord record, JSONObject blueprint) throws Exception {
        JSONObject result = null;
        final String resourceType = resource.optString("type");
        if (resourceType.equals(IBM_URBAN_CODE_SOFTWARE_DEPLOY_UCD)) {
            result = createComponentProcessTrace(activityTrace, resource, record, blueprint);
        }
        else {
            result = createBaseChildTraceFromResource(activityTrace, resource, record);
        }
        return result;
    }


    /**
     * Builds the node for a SoftwareDeploy UCD resource by matching it to the component process
     * requests of the parent activity's application process request. With matches, the result is a
     * componentEnvironmentIterator node holding one subtree per match; without them, it is the
     * plain resource node retyped as componentEnvironmentIterator.
     */
    private JSONObject createComponentProcessTrace(ActivityTrace activityTrace, JSONObject resource,
                                                   StackExecutionRecord record, JSONObject blueprint) throws Exception {
        JSONObject baseChildTrace = createBaseChildTraceFromResource(activityTrace, resource, record);

        // Get Resource Name
        final String resourceName = resource.optString("name");

        // Get application process request for this trace
        String appProcessRequestId = activityTrace.getParent().getPropertyValue("activity.app.request.id");
        // The request id is read from the parent trace, so this path needs a parent activity trace
        // whose activity.app.request.id holds a UUID string.
        UUID id = UUID.fromString(appProcessRequestId);
        ApplicationProcessRequest appProcessRequest = getDeployRuntimeFactory().getApplicationProcessRequest(id);

        // Every component process request of that application request is a candidate; the loop
        // below filters them by resource name.
        List<ComponentProcessRequest> componentProcessRequests =
                getDeployRuntimeFactory().getComponentProcessRequestForApplicationProcessRequest(appProcessRequest);

        ComponentProcessRequest componentProcessRequest = null;
        // These four lists are filled together, so index i in each one refers to the same matching
        // request.
        List<ComponentProcessRequest> listOfCpr = new ArrayList<>();
        List<Component> listOfComp = new ArrayList<>();
        List<Version> listOfVersion = new ArrayList<>();
        List<ComponentProcess> listOfCProc = new ArrayList<>();


        // Try and find the correct component process request
        if (componentProcessRequests != null) {
            for (ComponentProcessRequest aComponentProcessRequest : componentProcessRequests) {
                String resourceNameProperty = "resource.name";
                Map<String, String> resolvedProps = aComponentProcessRequest.getContext().getResolvedProperties(resourceNameProperty);
                if (resolvedProps != null) {
                    String componentProcessRequestResourceName = resolvedProps.get(resourceNameProperty);
                    // Spaces in the resolved resource.name become underscores before the exact
                    // comparison, so a request for Web Server matches resource Web_Server.
                    if (resourceName.equals(componentProcessRequestResourceName.replaceAll(" ", "_"))) {
                        componentProcessRequest = aComponentProcessRequest;
                        listOfCpr.add(aComponentProcessRequest);
                        listOfComp.add(componentProcessRequest.getComponent());
                        listOfVersion.add(componentProcessRequest.getComponentVersion());
                        listOfCProc.add(componentProcessRequest.getComponentProcess());

                    }
                }
            }
        }

        JSONObject json = null;
        JSONObject finalJson = null;


        if (!listOfComp.isEmpty()) {
            // patternActivity is removed before any copy is made, so the container and every node
            // derived from it lack the flag, while the no-match path keeps it.
            baseChildTrace.remove("patternActivity");
            // Copies are made by a round trip through a string, so each node is independent and
            // later puts on one do not show up in another.
            finalJson = new JSONObject(baseChildTrace.toString());

            for (int i =0; i < listOfComp.size(); i++) {
                json = new JSONObject(baseChildTrace.toString());
                json.put("component", new ComponentResource().toJSON(listOfComp.get(i)));

                // fall back to the component name when no display name is set
                if (!json.has("displayName")) {
                    json.put("displayName", listOfComp.get(i).getName());
                }

                // Each match gets the chain componentEnvironmentIterator, then
                // inventoryVersionDiff, then componentProcess, and every node in it starts from
                // the same base node.
                JSONObject inventoryVersionDiffActivityTrace =
                        getInventoryVersionDiffActivityTrace(baseChildTrace, activityTrace, resource, record,
                                listOfCpr.get(i), listOfComp.get(i), listOfVersion.get(i), listOfCProc.get(i));
                json.put("children", new JSONArray().put(inventoryVersionDiffActivityTrace));
                json.put("type", "componentEnvironmentIterator");
                // When the component JSON has a name, that name replaces the resource name as
                // displayName.
                if (json.has("component")) {
                    JSONObject comp = json.getJSONObject("component");
                    if (comp.has("name")) {
                        json.put("displayName", comp.get("name"));
                    }
                }
                // Appends to the container's children, creating the array on the first match.
                if (finalJson.has("children")) {
                    JSONArray jsonArray = finalJson.getJSONArray("children");
                    jsonArray.put(json);
                    finalJson.put("children", jsonArray);
                } else {
                    finalJson.put("children", new JSONArray().put(json));
                }
            }
        } else {
            finalJson = baseChildTrace;
        }
        finalJson.put("type", "componentEnvironmentIterator");
        return finalJson;
    }


    /**
     * Middle node of the chain: a copy of the base node, plus the resource JSON when the request
     * has a resource, with the componentProcess node as its only child.
     */
    private JSONObject getInventoryVersionDiffActivityTrace(JSONObject baseChildTrace, ActivityTrace activityTrace,
                                                            JSONObject resource, StackExecutionRecord record,
                                                            ComponentProcessRequest componentProcessRequest,
                                                            Component component, Version version,
                                                            ComponentProcess componentProcess) throws Exception {
        JSONObject json = new JSONObject(baseChildTrace.toString());

        if (componentProcessRequest != null) {
            if (componentProcessRequest.getResource() != null) {
                JSONObject resourceJson = ResourceResource.getInstance().toJSON(componentProcessRequest.getResource());
                json.put("resource", resourceJson);
                json.put("specialNameType", "resource");
            }
        }
        JSONObject runComponentProcessActivityTrace =
                getRunComponentProcessActivityTrace(baseChildTrace, activityTrace, resource, record,
                        componentProcessRequest, component, version, componentProcess);
        json.put("children", new JSONArray().put(runComponentProcessActivityTrace));
        json.put("type", "inventoryVersionDiff");
        return json;
    }


    /**
     * Leaf node of the chain: a copy of the base node with the request id, the component process,
     * the component, and either the version or, when the version is null, the request's resource.
     */
    private JSONObject getRunComponentProcessActivityTrace(JSONObject baseChildTrace, ActivityTrace activityTrace,
                                                           JSONObject resource, StackExecutionRecord record,
                                                           ComponentProcessRequest componentProcessRequest,
                                                           Component component,
                                                           Version version,
                                                           ComponentProcess componentProcess) throws Exception {
        JSONObject json = new JSONObject(baseChildTrace.toString());

        if (componentProcessRequest != null) {
            String compReqId = componentProcessRequest.getId().toString();
            json.put("componentProcessRequestId", compReqId);
        }

        if (componentProcess != null) {
            JSONObject componentProcessJson = ComponentProcessResource.getInstance().toJSON(componentProcess);
            json.put("componentProcess", componentProcessJson);
            json.put("specialNameType", "componentProcess");
        }

        // The request's resource is added here only when there is no version, so a node with a
        // version carries no resource JSON.
        if (version != null) {
            JSONObject versionJson = VersionResource.getInstance().toJSON(version);
            json.put("version", versionJson);
        }
        else if (componentProcessRequest != null) {
            if (componentProcessRequest.getResource() != null) {
                JSONObject resourceJson = ResourceResource.getInstance().toJSON(componentProcessRequest.getResource());
                json.put("resource", resourceJson);
            }
        }

        if (component != null) {
            JSONObject componentJson = ComponentResource.getInstance().toJSON(component);
            json.put("component", componentJson);
        }

        json.put("type", "componentProcess");
        return json;
    }



    /**
     * Maps a stack resourceStatus string to a result by its suffix. Create or update in progress
     * gives NONE, complete gives SUCCEEDED, failed gives FAULTED, any DELETE_ status gives
     * CANCELED, and anything else gives UNINITIALIZED; for example SUSPEND_COMPLETE matches no
     * branch and gives UNINITIALIZED.
     */
    private ExecutionResult getExecutionResult(JSONObject resource) {
        String resourceStatus = JSONUtilities.getStringFromJsonObject(resource, "resourceStatus");
        if (resourceStatus.endsWith("CREATE_IN_PROGRESS") || resourceStatus.endsWith("UPDATE_IN_PROGRESS")) {
            return ExecutionResult.NONE;
        }
        else if (resourceStatus.endsWith("CREATE_COMPLETE") || resourceStatus.endsWith("UPDATE_COMPLETE")) {
            return ExecutionResult.SUCCEEDED;
        }
        else if (resourceStatus.endsWith("CREATE_FAILED") || resourceStatus.endsWith("UPDATE_FAILED")) {
            return ExecutionResult.FAULTED;
        }
        // any delete state, e.g. DELETE_IN_PROGRESS or DELETE_COMPLETE
        else if (resourceStatus.contains("DELETE_")) {
            return ExecutionResult.CANCELED;
        }
        return ExecutionResult.UNINITIALIZED;
    }



    /**
     * Status counterpart of getExecutionResult with the same branches, giving EXECUTING, CLOSED,
     * FAULTING or CANCELING, and INITIALIZED by default. Each resource therefore gets a matching
     * pair; for example CREATE_FAILED gives FAULTING together with FAULTED.
     */
    private ExecutionStatus getStatus(JSONObject resource) {
        String resourceStatus = JSONUtilities.getStringFromJsonObject(resource, "resourceStatus");
        if (resourceStatus.endsWith("CREATE_IN_PROGRESS") || resourceStatus.endsWith("UPDATE_IN_PROGRESS")) {
            return ExecutionStatus.EXECUTING;
        }
        else if (resourceStatus.endsWith("CREATE_COMPLETE") || resourceStatus.endsWith("UPDATE_COMPLETE")) {
            return ExecutionStatus.CLOSED;
        }
        else if (resourceStatus.endsWith("CREATE_FAILED") || resourceStatus.endsWith("UPDATE_FAILED")) {
            return ExecutionStatus.FAULTING;
        }
        // any delete state, e.g. DELETE_IN_PROGRESS or DELETE_COMPLETE
        else if (resourceStatus.contains("DELETE_")) {
            return ExecutionStatus.CANCELING;
        }
        return ExecutionStatus.INITIALIZED;
    }



    /**
     * Factories are fetched from FactoryLookup on each call rather than kept in fields.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }


    private PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        return FactoryLookup.getPatternIntegrationProviderFactory();
    }

    private StackExecutionRecordFactory getStackExecutionRecordFactory() {
        return FactoryLookup.getStackExecutionRecordFactory();
    }
}
