/*
 * Exposes application process requests to a command-line client as JSON REST endpoints, for
 * submitting a run, repeating one, reading its trace or status, and listing, showing or counting
 * requests. Submission uses JSONResolver to turn the names or IDs in the caller's JSON into
 * entities. It then validates the scheduling and version fields and builds a separate JSON object
 * keyed by IDs, which goes to ApplicationResource.submitProcessRequest. Each version entry passes
 * through verifyAndCreateJsonForComponentVersionEntry, which checks it against a map of the
 * application's versions keyed by ID and by name and produces a component ID and a version
 * selector. The read endpoints delegate to WorkflowTraceResource,
 * ApplicationProcessRequestResource, or factories obtained from FactoryLookup.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.deploy.workflow.trace.FilteredAnalysis;
import com.torrotix.ds.subsys.deploy.workflow.trace.FilteredFailureAnalysis;
import com.torrotix.ds.subsys.deploy.workflow.trace.PluginCommandTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.RunComponentProcessTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.TraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.TraceAnalyzerRegistry;
import com.torrotix.ds.subsys.process.request.ApplicationProcessRequestFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.web.cli.JSONResolver;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ApplicationProcessRequestParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.resource.ResourceRoleParam;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.workflow.WorkflowTraceResource;
import com.torrotix.ds.web.util.Validation;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/applicationProcessRequest")
@Summary("Resources for requesting application processes.")
public class ApplicationProcessRequestCLIResource {

    /**
     * Builds a new instance on every call instead of sharing one, so callers get separate
     * applicationFactory lookups and never share field state.
     */
    public static ApplicationProcessRequestCLIResource getInstance() {

        return new ApplicationProcessRequestCLIResource();
    }

    public static final JSONObject REQUEST_JSON_TEMPLATE;

    static {
        JSONObject obj;

        try {
            obj = new JSONObject()
                    .put("application", "Application name or ID")
                    .put("description", "Description (Optional)")
                    .put("applicationProcess", "Application process name or ID")
                    .put("environment", "Environment name or ID")
                    .put("snapshot", "Snapshot name or ID (Optional)")
                    .put("onlyChanged", "Specify false to force deployment of versions that are already in the inventory (Optional)")
                    .put("description", "Description for the request (Optional)")
                    .put("date", "Date and time to schedule the process for. (Optional) Supports unix timecodes or the format yyyy-mm-dd HH:mm")
                    .put("recurrencePattern", "To make a scheduled process recur, specify 'D' (daily), 'W' (weekly), or 'M' (monthly). (Optional)")
                    .put("properties",
                            new JSONObject().put("Property name", "Property value (Optional)")
                            )
                    .put("versions",
                            new JSONArray().put(
                                    new JSONObject().put("version", "Version name or ID (Repeat as necessary. Not used with snapshots)")
                                    .put("component", "Component name or ID for the version, if you are using version name instead of ID.")

                                    ))
                    .put("post-deploy-put-url", "The URL that the post-deploy-message is PUT to. (Optional)")
                    .put("post-deploy-message", "The body of the PUT message. You can use the variable ${p:finalStatus}, which holds the state of the process. The possible states are:"
                            + "Success, Failure, Approval Rejected, Awaiting Approval, Running, Scheduled, Cancelled, and Unknown. (Optional)");
        }
        catch (JSONException e) {
            // JSONObject.put declares the checked JSONException even for literal keys, and a
            // static initializer cannot throw checked exceptions, so the error is wrapped as
            // unchecked and class loading fails.
            throw new RuntimeException(e);
        }

        // Assigned after the try so the final field is set exactly once, on the only path that
        // completes normally.
        REQUEST_JSON_TEMPLATE = obj;
    }

    /**
     * Resolved once when the instance is created and used only to build the version lookup map for
     * submitted version entries.
     */
    private ApplicationFactory applicationFactory = FactoryLookup.getApplicationFactory();

    @Context
    UriInfo uriInfo;

    /**
     * Returns activity tree of an application process request.
     *
     * @param applicationProcessRequestParam
     */
    @GET
    @Path("/{request}")
    @Produces("application/json")
    @Summary("Get an application process request's activity trace.")
    public JSONObject getApplicationProcessExecution(
            @Required
            @Description("The ID of the application process request.")
            @PathParam("request") ApplicationProcessRequestParam applicationProcessRequestParam)
            throws Exception {

        // getValue resolves the path parameter into a request, and assertRead checks that the
        // caller may read it before any trace is returned.
        ApplicationProcessRequest request = applicationProcessRequestParam.getValue();
        request.assertRead();

        // The trace lookup needs a UUID, so the raw path text is parsed again; UUID.fromString
        // throws IllegalArgumentException if that text is not in UUID form.
        UUID id = UUID.fromString(applicationProcessRequestParam.getOriginalParam());
        return WorkflowTraceResource.getInstance().getApplicationProcessExecution(id);
    }

    /**
     * Submit a deployment request for specified application process and version or
     * environment snapshot.
     * <p>
     * JSON request parameters:
     *
     * <pre>
     * {
     *   application : $APP_NAME | $APP_ID,
     *   applicationProcess : $NAME | $ID,
     *   environment: $NAME | $ID,
     *   onlyChanged: false,
     *   description : $STRING,
     *   date: $TIMESTAMP | "yyyy-MM-dd HH:mm",
     *   recurrencePattern: D | W | M,
     *   versions: [
     *       { version: $VERSION_NAME | $VERSION_ID,
     *         component: [ $COMPONENT_NAME | $COMPONENT_ID ],
     *         role: [ $ROLE ]
     *       }
     *   ],
     *   snapshot: "$SNAPSHOT_NAME" | $SNAPSHOT_ID,
     *   properties: { $KEY : $VALUE ...},
     *   post-deploy-put-url: $URL,
     *   post-deploy-message: $STRING
     * }
     * </pre>
     * @param json
     *
     * @throws Exception if invalid arguments or failed to submit request
     */
    @PUT
    @Path("/request")
    @Produces("application/json")
    @Summary("Run an application process")
    @Description("A version may be set to 'latest' to deploy the latest version of that component.")
    @Template("REQUEST_JSON_TEMPLATE")
    public JSONObject requestApplicationProcess(String json)
            throws Exception {
        // Captured before any parsing or lookups, so the time passed on reflects when the call
        // arrived rather than when the work finished.
        Date requestTime = new Date();
        // submittedJson is only read from; forwardedJson is a separate object built from resolved
        // IDs and checked values, and only it is sent on.
        JSONObject submittedJson = new JSONObject(json);
        JSONObject forwardedJson = new JSONObject();

        // The resolver turns each name-or-ID field into an entity; snapshot is optional and may be
        // null, while the next three are required.
        JSONResolver resolver = new JSONResolver(submittedJson);
        Application application = resolver.getApplication();
        ApplicationProcess applicationProcess = resolver.getApplicationProcess();
        Environment environment = resolver.getEnvironment();
        Snapshot snapshot = resolver.getSnapshot();

        Validation.require(application, "application");
        Validation.require(applicationProcess, "applicationProcess");
        Validation.require(environment, "environment");

        // A missing properties object becomes an empty one, so the post-deploy keys can still be
        // added and a properties key is always forwarded.
        JSONObject props = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "properties");
        if (props == null) {
            props = new JSONObject();
        }

        // Only an explicit false turns this off; a missing key yields null, which is not
        // Boolean.FALSE, so the default is true.
        boolean onlyChanged = !Boolean.FALSE.equals(JSONUtilities.getBooleanFromJsonObject(submittedJson, "onlyChanged"));
        String desc = JSONUtilities.getStringFromJsonObject(submittedJson, "description");

        String postPutUrl = JSONUtilities.getStringFromJsonObject(submittedJson, "post-deploy-put-url");
        String postDeployMessage = JSONUtilities.getStringFromJsonObject(submittedJson, "post-deploy-message");
        // The post-deploy URL and message are forwarded as ordinary request properties under their
        // own key names and replace any entries of the same name in properties.
        if(postPutUrl != null) {
            props.put("post-deploy-put-url", postPutUrl);
        }
        if(postDeployMessage != null) {
            props.put("post-deploy-message", postDeployMessage);
        }

        // Optional scheduling parameters
        String dateString = JSONUtilities.getStringFromJsonObject(submittedJson, "date");
        // Scheduling is applied only when a date is given; a recurrence pattern without a date is
        // neither validated nor forwarded.
        String recurrencePattern = JSONUtilities.getStringFromJsonObject(submittedJson, "recurrencePattern");
        Date date = null;

        if (!StringUtils.isEmpty(dateString)) {
            // Digits such as 60000 are read as milliseconds since the epoch; any other text falls
            // to the pattern parse, which uses the server's default time zone and throws
            // ParseException when the text does not fit yyyy-MM-dd HH:mm.
            try {
                // This is parsed as a unix timecode
                date = new Date(Long.parseLong(dateString));
            }
            catch (NumberFormatException e) {
                // Otherwise, it is parsed with the "yyyy-MM-dd HH:mm" pattern
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateString);
            }

            // D, W or M is accepted in any case and stored in upper case, so "w" is forwarded as
            // "W"; any other non-empty value stops the request with IllegalArgumentException.
            if (!StringUtils.isEmpty(recurrencePattern)) {
                if (!(recurrencePattern.equalsIgnoreCase("D") ||
                        recurrencePattern.equalsIgnoreCase("W") ||
                        recurrencePattern.equalsIgnoreCase("M"))) {
                    throw new IllegalArgumentException("Invalid recurrence pattern: " + recurrencePattern);
                }
                recurrencePattern = recurrencePattern.toUpperCase();
            }
        }
        // Populate JSON for ApplicationResource.
        forwardedJson.put("description", desc);
        forwardedJson.put("onlyChanged", onlyChanged);
        // From here on the forwarded body holds IDs, not names, for the environment, process and
        // snapshot; snapshotId is added only when a snapshot was resolved.
        forwardedJson.put("environmentId", environment.getId());
        forwardedJson.put("applicationProcessId", applicationProcess.getId());
        if (snapshot != null) {
            forwardedJson.put("snapshotId", snapshot.getId());
        }
        forwardedJson.put("properties", props);
        // The date is forwarded as epoch milliseconds, and recurring is set only when a pattern
        // was also given, which has already been validated above.
        if (date != null) {
            forwardedJson.put("date", date.getTime());
            if (!StringUtils.isEmpty(recurrencePattern)) {
                forwardedJson.put("recurring", true);
                forwardedJson.put("recurrencePattern", recurrencePattern);
            }
        }

        JSONArray forwardedVersions = new JSONArray();
        // When versions is absent, an empty array is still forwarded under the versions key.
        JSONArray submittedVersions = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "versions");

        if(submittedVersions != null) {
            // Built once for all entries and looked up in the helper by UUID for version IDs and
            // by the raw string for version names; a name's list is then searched for the
            // requested component.
            HashMap<Object,List<Version>> versionLookupMap = applicationFactory.getVersionsByIdAndNameForApplication(application);

            for(int i = 0; i < submittedVersions.length(); i++){
                JSONObject versionEntry = submittedVersions.getJSONObject(i);

                String versionSelector = JSONUtilities.getStringFromJsonObject(versionEntry,"version");
                String roleString = JSONUtilities.getStringFromJsonObject(versionEntry,"role");
                String componentString = JSONUtilities.getStringFromJsonObject(versionEntry,"component");

                ResourceRoleParam roleParam = null;
                // Role is optional; when one is given, ResourceRoleParam resolves it, and any
                // failure propagates unchanged and stops the whole request.
                if (roleString != null) {
                    try {
                        roleParam = new ResourceRoleParam(roleString);
                    }
                    catch (Exception e) {
                        throw e;
                    }
                }

                ResourceRole role = null;
                if (roleParam != null) {
                    role = roleParam.getValue();
                }

                // Entries are checked and converted in submission order, and the first invalid
                // entry throws, so a request with any bad entry is never submitted.
                JSONObject forwardedVersionEntry = verifyAndCreateJsonForComponentVersionEntry(versionLookupMap, versionSelector, componentString, role);
                forwardedVersions.put(forwardedVersionEntry);
            }
        }

        forwardedJson.put("versions", forwardedVersions);

        // The application is passed separately as an ApplicationParam, and everything else travels
        // in forwardedJson together with the captured request time.
        return ApplicationResource.getInstance().submitProcessRequest(new ApplicationParam(application), forwardedJson, requestTime);
    }

    /**
     * Repeats the provided application process request
     *
     * @param requestParam
     * @throws Exception if invalid arguments
     */
    @PUT
    @Path("/repeatRequest")
    @Produces("application/json")
    @Summary("Repeat an application process request")
    public JSONObject repeatApplicationProcessRequest(
            @Required
            @Description("ID of the application process request to repeat")
            @QueryParam("request") ApplicationProcessRequestParam requestParam)
            throws Exception {

        // Delegates with no further handling here; the repeat itself is carried out by
        // ApplicationProcessRequestResource.
        return ApplicationProcessRequestResource.getInstance().repeatApplicationProcessRequest(requestParam);
    }

    /**
     * Retrieve the status of the latest execution of a specific application
     * process request
     *
     * @param requestParam
     * @throws Exception
     */
    @GET
    @Path("/requestStatus")
    @Produces("application/json")
    @Summary("Request the status of an application process request")
    @Description("Will return both the status of the request (which indicates if it is still running) " +
            "and the request result (which indicates the result of the process if it completed).")
    public JSONObject getApplicationProcessRequestStatus(
            @Required
            @Description("ID of the application process request")
            @QueryParam("request") ApplicationProcessRequestParam requestParam)
            throws Exception {

        ApplicationProcessRequest request = requestParam.getValue();
        // Read access is checked before either the trace or the approval is consulted.
        request.assertRead();

        JSONObject json = new JSONObject();

        // When no trace is found for the request's trace ID, the status is derived further down
        // from the approval and the request result.
        WorkflowTrace trace = getWorkflowFactory().getWorkflowTraceById(request.getTraceId());

        if (trace != null) {
            ActivityTrace traceRoot = trace.getRoot();
            // The registry picks the analyzer matching the root activity, and the two analyses
            // below are built over that analyzer.
            TraceAnalyzer rootAnalyzer = TraceAnalyzerRegistry.getInstance().getAnalyzer(traceRoot);

            // Component processes that ran
            List<Class<?>> baseClassList = new ArrayList<>();

            baseClassList.add(RunComponentProcessTraceAnalyzer.class);
            new FilteredAnalysis(rootAnalyzer, baseClassList);

            // Component processes and plugin steps that failed
            List<Class<?>> classList;
            // The failure analysis also covers plugin steps and runs only when the root analyzer
            // reports a failure.
            if (rootAnalyzer.isFailed()) {
                classList = new ArrayList<>();
                classList.add(RunComponentProcessTraceAnalyzer.class);
                classList.add(PluginCommandTraceAnalyzer.class);
                new FilteredFailureAnalysis(rootAnalyzer, classList);
            }

            // With a trace, status and result come from the trace itself, and duration is the root
            // activity's time in milliseconds.
            json.put("status", trace.getStatus());
            json.put("result", trace.getResult());
            json.put("duration", traceRoot.getDurationInMillis());
        }
        else {
            // Checked in order: a failed approval gives CLOSED, an unfinished one gives PENDING,
            // then a faulted request gives FAULTED; anything else, such as a finished approval or
            // no approval with a non-faulted result, is reported as scheduled.
            Approval approval = request.getApproval();

            if (approval != null && approval.isFailed()) {
                json.put("status", "CLOSED");
                json.put("result", "APPROVAL REJECTED");
            }
            else if (approval != null && (!approval.isFinished())) {
                json.put("status", "PENDING");
                json.put("result", "AWAITING APPROVAL");
            }
            else if (request.getResult() == ExecutionResult.FAULTED) {
                json.put("status", "FAULTED");
                json.put("result", "FAILED TO START");
            }
            else {
                json.put("status", "PENDING");
                json.put("result", "SCHEDULED FOR FUTURE");
            }
        }

        return json;


    }


    /**
     * Checks one version entry without a role and returns only its component ID. Errors from the
     * shared builder become TranslatableException, and for a WebApplicationException the response
     * entity's text is used as the message.
     */
    UUID assertVersionExistsAndGetComponentId(HashMap<Object,List<Version>> versionLookupMap, String versionSelectorStr, String componentString) throws TranslatableException {
        JSONObject jsonVersionEntry;

        try {
            jsonVersionEntry = verifyAndCreateJsonForComponentVersionEntry(versionLookupMap, versionSelectorStr, componentString, null);
        }
        catch (JSONException e) {
            throw new TranslatableException(e.getMessage(),e.getCause());
        }
        catch (WebApplicationException e) {
            throw new TranslatableException(e.getResponse().getEntity().toString());
        }

        // Reads back the componentId that the builder just wrote into the entry.
        return JSONUtilities.getUUIDFromJsonObject(jsonVersionEntry, "componentId");
    }

    /*
     * checks that the versions provided in the request exist in the application
     * and builds the version entry holding the component ID for the version.
     * @param versionLookupMap
     * @param versionSelectorStr
     * @param componentString
     * @return JSON for json version entry
     * @throws TranslatableException
     */
    private JSONObject verifyAndCreateJsonForComponentVersionEntry(HashMap<Object,List<Version>> versionLookupMap, String versionSelectorStr, String componentString, ResourceRole role) throws TranslatableException,JSONException,WebApplicationException {
        // The selector text is forwarded unchanged unless it matches a known version, in which
        // case it gets the version prefix further down.
        String versionSelectorResult = versionSelectorStr;
        Object versionSpecifier = versionSelectorStr;
        Object componentSpecifier = componentString;
        UUID versionId = null;
        UUID id;
        //see if versionSelectorStr contains an id, if yes, attempt to get component id using it
        versionId = JSONUtilities.attemptUUIDConversion(versionSelectorStr);
        // A version given by ID needs no component; the map lookup uses the UUID, and the
        // component is taken from the version itself.
        if (versionId != null) {
            versionSpecifier = versionId;
        } else {
            // If we are here due to !=null versionSelectorStr, it was a name, not a UUID,
            // so component must also be specified
            if(componentString == null) {
                throw new TranslatableException("If version name is used, component must also be specified.");
            }
            // If this isn't null, the componentString was a UUID, so update object
            componentSpecifier = JSONUtilities.attemptUUIDConversion(componentString);

            // Component text that is not a UUID stays a string and is later matched against
            // component names.
            if(componentSpecifier == null) {
                componentSpecifier = componentString;
            }
        }

        // Keys can be UUIDs or strings, so the type of the specifier decides which entries it can
        // match: a UUID never matches a name key.
        List<Version> versions = versionLookupMap.get(versionSpecifier);

        // if versions is null, that means we've been given a non-specific version specifier like "latest"
        if (versions == null) {
            // reject specifiers that are not valid non-specific versions
            if (!VersionSelector.isValidNonSpecificVersion(versionSelectorStr)) {
                throw new TranslatableException("Could not find any applicable versions for one of the entries.");
            }

            // For a valid non-specific selector such as "latest", the component is resolved
            // directly from componentString through ComponentParam, and the selector is forwarded
            // without a prefix.
            ComponentParam param = new ComponentParam(componentString);
            Component component = param.getValue();
            id = component.getId();
        }
        else {
            // if we aren't using a version ID, make sure that there is a version in the list provided by the name
            if(versionId == null) {
                // When several versions share the name, the first one whose component matches
                // wins; null means none of them belongs to that component.
                id = checkVersionExistsForComponent(componentSpecifier, versions);

                if(id == null) {
                    throw new TranslatableException("Could not find any applicable versions for one of the entries.");
                }
            } else {
                // The list came from a version-ID key, so the component of its first element is
                // used.
                id = versions.get(0).getComponent().getId();
            }

            // only add a 'version#' prefix if we have a verified version specifier here
            versionSelectorResult = VersionSelector.addVersionPrefix(versionSelectorStr);
        }

        // Holds componentId and versionSelector on every path, plus roleId only when a role was
        // given; the caller adds it as one element of versions.
        JSONObject jsonVersionEntry = new JSONObject();
        jsonVersionEntry.put("componentId", id);
        jsonVersionEntry.put("versionSelector", versionSelectorResult);

        if (role != null) {
            jsonVersionEntry.put("roleId", role.getId());
        }

        return jsonVersionEntry;
    }

    @GET
    @Produces("application/json")
    @Summary("Get information about all application process requests on the server")
    @Description("This command returns a JSON representation of all application "
            + "process requests, up to a maximum of 100.")
    public JSONArray getApplicationsProcessRequests(
            @DefaultValue("0")
            @Description("A timestamp, in milliseconds from the UNIX epoch. If you specify this "
                    + "parameter, the server includes the application process requests that "
                    + "were created after the specified timestamp.")
            @QueryParam("startedAfter")
            long startedAfter,
            @DefaultValue("0")
            @Description("An index number that specifies the application process "
                    + "request to start with. You can use this index number to page through results.")
            @QueryParam("startIndex") int startIndex )
            throws Exception {

        // The time filter and starting index are passed to the factory unchanged; with both
        // defaults of 0, the list starts at its first entry and includes requests created after
        // epoch time 0.
        List<ApplicationProcessRequest> allAPR = getApplicationProcessRequestFactory().getApplicationProcessRequests(
                startedAfter, startIndex);

        // Serialized with every output section, after which the entry and contextProperties keys
        // are removed from each element so that they never appear in the listing.
        JSONArray jsonArray = ApplicationProcessRequestResource.getInstance()
                .toJSON(allAPR, JSONOutputType.ALL);

        for (int i=0; i<jsonArray.length(); i++) {
            jsonArray.getJSONObject(i).remove("entry");
            jsonArray.getJSONObject(i).remove("contextProperties");
        }

        return jsonArray;
    }

    /**
     * This command gets information about a specific application process request.
     *
     * @param applicationProcessRequestParam The ID of the application process request.
     *
     * @throws Exception if invalid arguments
     */
    @GET
    @Path("/info/{requestID}")
    @Produces("application/json")
    @Summary("Get information about a specific application process request")
    @Description("This command retrieves a specific application process request by id.")
    public JSONObject getApplicationProcessRequest(
            @Required
            @Description("The ID of the application process request.")
            @PathParam("requestID") ApplicationProcessRequestParam applicationProcessRequestParam)
                    throws Exception {
        final ApplicationProcessRequest request = applicationProcessRequestParam.getValue();
        // Basic, linked and extended output are combined, then the same two keys dropped from the
        // listing are removed from this single object.
        JSONObject obj = ApplicationProcessRequestResource.getInstance().toJSON(request, JSONOutputType.BASIC, JSONOutputType.LINKED, JSONOutputType.EXTENDED);
        obj.remove("entry");
        obj.remove("contextProperties");
        return obj;
    }

    /**
     * This command returns the total number of application process requests for all applications.
     *
     * @return " {"appProcReqCount" : 89}"
     *
     * @throws Exception if invalid arguments
     */
    @GET
    @Path("/count")
    @Produces("application/json")
    @Summary("Count all application process requests")
    @Description("This command returns the total number of application process requests for all applications.")
    public JSONObject getApplicationsProcessRequestsCount(
            @DefaultValue("0")
            @Description("A timestamp, in milliseconds from the UNIX epoch. "
                    + "If you specify this parameter, the server counts all application process "
                    + "requests that were created after the specified timestamp.")
            @QueryParam("startedAfter")
            long startedAfter)
            throws Exception {
        // Counting requires permission for the Settings Tab action, which is checked before the
        // factory is queried.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        JSONObject obj = new JSONObject();
        long resultCount = this.getApplicationProcessRequestFactory().getApplicationProcessRequestCount(startedAfter);
        obj.put("appProcReqCount", resultCount);
        return obj;
    }

    /**
     * A linear scan that returns the ID of the first version whose component matches, or null when
     * none matches or the collection is empty.
     */
    private UUID checkVersionExistsForComponent(
            Object componentSpecifier,
            Collection<Version> versions) {

        UUID id = null;
        for(Version version : versions){
            Component component = version.getComponent();
            if(isCorrectComponent(component,componentSpecifier)){
                id = component.getId();
                break;
            }
        }

        return id;
    }

    /**
     * A UUID specifier is compared by component ID; anything else is compared with the component
     * name exactly, so case matters.
     */
    private boolean isCorrectComponent(Component component, Object componentSpecifier) {
        if(componentSpecifier instanceof UUID) {
            return componentSpecifier.equals(component.getId());
        }
        else {
            return component.getName().equals(componentSpecifier);
        }
    }

    /**
     * Looked up on every call instead of being cached in a field.
     */
    private WorkflowFactory getWorkflowFactory() {

        return FactoryLookup.getWorkflowFactory();
    }

    private ApplicationProcessRequestFactory getApplicationProcessRequestFactory() {

        return FactoryLookup.getApplicationProcessRequestFactory();
    }
}
