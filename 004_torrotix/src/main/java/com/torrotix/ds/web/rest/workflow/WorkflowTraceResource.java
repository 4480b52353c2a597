/*
 * Serves REST endpoints under /workflow that render workflow and activity traces as JSON, list the
 * process requests currently running under a parent request, and let a permitted user pause,
 * resume or cancel a workflow. JSON for a single activity is delegated through toJSON to an
 * activity-specific resource, which is found from the trace's activity class name. Permission for
 * the control actions comes from the request ids recorded on the trace's root activity. The log
 * download first builds a complete zip in a temporary file, with addTraceToZip recursing through
 * child component and process requests. It then streams that file as an attachment and deletes it.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.web.param.workflow.WorkflowTraceParam;
import com.torrotix.ds.web.rest.ImportExportHelper;
import com.torrotix.ds.web.rest.approval.ApprovalResource;
import com.torrotix.ds.web.rest.process.ProcessRequestResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.runtime.ComponentProcessRequestResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Every endpoint path below is relative to /workflow; the class keeps no instance state, so one
 * request's work never affects another's.
 */
@Path("/workflow")
public class WorkflowTraceResource {
    /**
     * Used only for the warning when no activity resource matches and for the debug note when a
     * request is skipped on a security error.
     */
    final private static Logger log = Logger.getLogger(WorkflowTraceResource.class);
    
    public WorkflowTraceResource() {
        super();
    }
    
    /**
     * Returns a fresh instance on each call; since the class holds no fields, any instance behaves
     * the same.
     */
    public static WorkflowTraceResource getInstance() {
        return(new WorkflowTraceResource());
    }

    /**
     * Looks up the activity resource registered for the trace's activity class name and lets it
     * build the JSON. When none is registered it logs a warning and returns null, so callers that
     * assign the result can end up holding null rather than an empty object.
     */
    public JSONObject toJSON(ActivityTrace activityTrace) throws Exception {
        String classname = activityTrace.getActivityClassName();

        AbstractActivityResource<?> resource
            = ActivityResource.getInstance().getResourceForClassName(classname);
        
        JSONObject result = null;
        if (resource == null) {
            log.warn("No resource class found for classname " + classname);
        } else {
            result = resource.traceToJSON(activityTrace);
        }
        
        return result;
    }
    
    @GET
    @Path("currentActivity")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getCurrentActivityList(
                    @QueryParam("parentRequestId") String parentRequestId) throws Exception {
        JSONArray result = new JSONArray();
        
        DeployRuntimeFactory fac = DeployRuntimeFactory.getInstance();
        
        // Elements come back as plain Objects, which is why each one is type-tested before it is
        // cast.
        List<Object> requestObjects
            = fac.getExecutingProcessRequestObjects(parentRequestId);
        
        for (Object requestObject : requestObjects) {
            try {
                if (requestObject instanceof ApplicationProcessRequest) {
                    ApplicationProcessRequest processRequest =
                                (ApplicationProcessRequest) requestObject;
                    // Application requests get BASIC plus LINKED output, then two added keys:
                    // processRequestType lets the client tell the three shapes apart, and
                    // executable reports whether the current user may run the request.
                    JSONObject requestJson =
                    new ApplicationProcessRequestResource()
                        .toJSON(processRequest,
                                new JSONOutputType[] {
                                    JSONOutputType.BASIC,
                                    JSONOutputType.LINKED
                                }
                        );
                    requestJson.put("processRequestType", "application");
                    requestJson.put("executable", processRequest.userCanExecute());
                    result.put(requestJson);
                } else if (requestObject instanceof ComponentProcessRequest) {
                    ComponentProcessRequest processRequest =
                                (ComponentProcessRequest) requestObject;
                    JSONObject requestJson =
                    new ComponentProcessRequestResource()
                        .toJSON(processRequest,
                                new JSONOutputType[] {
                                    JSONOutputType.BASIC,
                                    JSONOutputType.LINKED
                                }
                        );
                    requestJson.put("processRequestType", "component");
                    requestJson.put("executable", processRequest.userCanExecute());
                    result.put(requestJson);
                } else if (requestObject instanceof ProcessRequest) {
                    ProcessRequest processRequest = (ProcessRequest) requestObject;
                    SecuredPersistentProcess process =
                        processRequest.getProcess();
                    // A generic process request is listed only when its prop sheet carries a
                    // resource.id. A request without one is skipped without any log. A value that
                    // is not a UUID makes UUID.fromString throw IllegalArgumentException, which
                    // the catch below does not handle, so it ends the whole call.
                    String resourceId =
                        processRequest.getPropSheet().getPropValue("resource.id");
                    if (!StringUtil.isEmpty(resourceId)) {
                        JSONObject requestJson =
                        new ProcessRequestResource()
                            .toJSON(processRequest,
                                new JSONOutputType[] {
                                }
                        );
                        
                        // The generic shape nests the process JSON and, further down, the target
                        // resource's JSON inside the request object, beside the processRequestType
                        // "generic" marker.
                        requestJson.put("process", ProcessResource.getInstance()
                                    .toJSON(process, new JSONOutputType[] {}));
                        requestJson.put("processRequestType", "generic");
                        requestJson.put("executable", processRequest.userCanExecute());
                        
                        Resource resource = ResourceFactory.getInstance()
                                        .getResourceForId(UUID.fromString(resourceId));
                        requestJson.put("resource", new ResourceResource()
                                        .toJSON(resource, new JSONOutputType[] {
                                                    JSONOutputType.BASIC,
                                                    JSONOutputType.LINKED
                                                    }));
                        
                        result.put(requestJson);
                    }
                }
            }
            catch (SecurityException e) {
                // The level check keeps the message concatenation from running when debug logging
                // is off.
                if (log.isDebugEnabled()) {
                    log.debug("Skipping process due to security exception: " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Decides execute permission from the request ids on the workflow's root activity, checked in
     * the order process, component, application. Each id that is present overwrites the earlier
     * result, so the last present one decides. For example, a process request allowing the user
     * plus an application request denying them gives false. With no root activity or no ids the
     * answer is false, and the control endpoints refuse.
     */
    private boolean userCanExecute(UUID workflowId) {
        boolean result = false;
        WorkflowTrace workflowTrace =
            WorkflowFactory.getInstance().getWorkflowTraceById(workflowId);

        ActivityTrace rootActivity = workflowTrace.getRoot();
        
        if (rootActivity != null) {
            String processRequestId =
                rootActivity.getPropertyValue("process.request.id");
            // StringUtils.isEmpty treats both null and "" as absent, so an empty property value
            // never reaches UUID.fromString.
            if (!StringUtils.isEmpty(processRequestId)) {
                ProcessRequest request =
                    ProcessRequestFactory.getInstance()
                        .getProcessRequest(UUID.fromString(processRequestId));
                result = request.userCanExecute();
            }
            
            String compRequestId =
                rootActivity.getPropertyValue("activity.comp.request.id");
            if (!StringUtils.isEmpty(compRequestId)) {
                ComponentProcessRequest request =
                    DeployRuntimeFactory.getInstance()
                        .getComponentProcessRequest(UUID.fromString(compRequestId));
                result = request.userCanExecute();
            }
            
            String appRequestId =
                rootActivity.getPropertyValue("activity.app.request.id");
            if (!StringUtils.isEmpty(appRequestId)) {
                ApplicationProcessRequest request =
                    DeployRuntimeFactory.getInstance()
                        .getApplicationProcessRequest(UUID.fromString(appRequestId));
                result = request.userCanExecute();
            }
        }
        
        return result;
    }

    /*
     * Aux methods for controlling workflow
     */
    @PUT
    @Path("{workflowId}/pause")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject pauseWorkflow(@PathParam("workflowId") UUID workflowId) throws Exception {
        // The permission check runs before the runtime is fetched, so a refused caller never
        // reaches the workflow runtime. The translated message has its two %s slots filled with
        // the current user's name and the workflow id.
        if (!userCanExecute(workflowId)) {
            throw new SecurityException(
                    TranslateUtil.getInstance().getValue(
                            "User %s does not have sufficient permissions to pause workflow %s",
                                    new Object[] {
                                         UserLookup.getUser().getName(),
                                         workflowId
                            }));
        }
        
        // The runtime is looked up from the service registry on each call rather than held in a
        // field.
        WorkflowRuntime runtime =
                    ServiceRegistry.getInstance()
                        .getInstance(WorkflowRuntime.class);
        
        runtime.pauseWorkflow(workflowId);
        // An empty JSON object is the success body; failure is signalled only by an exception.
        return new JSONObject();
    }
    
    @PUT
    @Path("{workflowId}/resume")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject resumeWorkflow(@PathParam("workflowId") UUID workflowId) throws Exception {
        // Same guard as pause, with its own translated message; a refused resume leaves the
        // workflow as it was.
        if (!userCanExecute(workflowId)) {
            throw new SecurityException(
                    TranslateUtil.getInstance().getValue(
                            "User %s does not have sufficient permissions to resume workflow %s",
                                    new Object[] {
                                         UserLookup.getUser().getName(),
                                         workflowId
                            }));
        }
        
        WorkflowRuntime runtime =
                    ServiceRegistry.getInstance()
                        .getInstance(WorkflowRuntime.class);
        
        // Resuming is delegated entirely to the runtime; this method adds only the permission
        // check and the empty success body.
        runtime.resumeWorkflow(workflowId);
        return new JSONObject(); 
    }
    
    @PUT
    @Path("{workflowId}/cancel")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject cancelWorkflow(@PathParam("workflowId") UUID workflowId) throws Exception {
        // Same guard again; cancel is checked against the same root-activity request ids as pause
        // and resume.
        if (!userCanExecute(workflowId)) {
            throw new SecurityException(
                    TranslateUtil.getInstance().getValue(
                            "User %s does not have sufficient permissions to cancel workflow %s",
                                    new Object[] {
                                         UserLookup.getUser().getName(),
                                         workflowId
                            }));
        }
        
        WorkflowRuntime runtime =
                    ServiceRegistry.getInstance()
                        .getInstance(WorkflowRuntime.class);
        
        runtime.cancelWorkflow(workflowId);
        return new JSONObject(); 
    }
    
    @GET
    @Path("componentProcessRequest/{componentProcessRequestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getComponentProcessExecution(
            @PathParam("componentProcessRequestId") UUID componentProcessRequestId) throws Exception {
        // The result starts as an empty object, and four cases follow. If a trace with a root
        // exists, the root's activity JSON replaces it, and that may be null when no activity
        // resource matches. If a trace exists but has no root, the result stays empty. If there is
        // no trace, the request's error property is added when it is set.
        JSONObject result = new JSONObject();
        
        ComponentProcessRequest request =
            DeployRuntimeFactory.getInstance().getComponentProcessRequest(componentProcessRequestId);
        WorkflowTrace workflowTrace =
            WorkflowFactory.getInstance().getWorkflowTraceById(request.getTraceId());
        // The error is read up front but reported only when no trace exists; when a trace exists
        // the trace JSON is returned and the error is not added.
        String error = request.getPropSheet().getPropValue("error");
        
        if (workflowTrace != null) {
            ActivityTrace activityTrace = workflowTrace.getRoot();
            if (activityTrace != null) {
                result = toJSON(activityTrace);
            }
        } else {
            if (error != null) {
                result.put("error", error);
            }
        }

        return result;
    }
    
    @GET
    @Path("componentProcessRequestChildren/{componentProcessRequestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getComponentProcessExecutionChildren(
            @PathParam("componentProcessRequestId") UUID componentProcessRequestId)
    throws Exception {
        // Reuses the single-request lookup and returns only its children array. Both a null root
        // JSON and a root without children give an empty array.
        JSONObject rootJson = getComponentProcessExecution(componentProcessRequestId);
        JSONArray result = new JSONArray();
        
        // only a trace with children has anything to supply
        if (rootJson != null && rootJson.has("children")) {
            result = rootJson.getJSONArray("children");
        }

        return result;
    }
    
    @GET
    @Path("applicationProcessRequest/{applicationProcessRequestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplicationProcessExecution(
            @PathParam("applicationProcessRequestId") UUID applicationProcessRequestId)
    throws Exception {
        // Application counterpart of the component lookup, with the same four outcomes: activity
        // JSON, null from toJSON, an empty object, or an object holding only the error.
        JSONObject result = new JSONObject();
        
        ApplicationProcessRequest request =
            DeployRuntimeFactory.getInstance().getApplicationProcessRequest(applicationProcessRequestId);
        WorkflowTrace workflowTrace =
            WorkflowFactory.getInstance().getWorkflowTraceById(request.getTraceId());
        String error = request.getPropSheet().getPropValue("error");
        
        if (workflowTrace != null) {
            ActivityTrace activityTrace = workflowTrace.getRoot();
            if (activityTrace != null) {
                result = toJSON(activityTrace);
            }
        } else {
            if (error != null) {
                result.put("error", error);
            }
        }

        return result;
    }
    
    @GET
    @Path("activityByApprovalId/{approvalId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getActivityByApprovalId(@PathParam("approvalId") String approvalId)
            throws Exception {
        JSONObject result = new JSONObject();
        
        // The approval id arrives as a String and is parsed here, so a malformed value throws
        // IllegalArgumentException. An approval with no matching activity trace yields an empty
        // object.
        Approval approval = FactoryLookup.getTaskFactory().getApprovalForId(UUID.fromString(approvalId));
        ActivityTrace activityTrace =
                WorkflowFactory.getInstance().getActivityTraceForApproval(approval);
        if (activityTrace != null) {
            result = toJSON(activityTrace);
        }

        return result;
    }
    
    @GET
    @Path("{workflowTraceId}/{activityTraceId}/properties")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getActivityTraceProperties(@PathParam("workflowTraceId") WorkflowTraceParam workflowTraceParam,
                                                 @PathParam("activityTraceId") UUID activityTraceId)
            throws Exception {
        // WorkflowTraceParam turns the path segment into a WorkflowTrace; the activity is then
        // found within that trace by its own id.
        WorkflowTrace workflowTrace = workflowTraceParam.getValue();
        ActivityTrace activityTrace = workflowTrace.getActivityTraceById(activityTraceId);

        return getActivityTraceProperties(activityTrace);
    }

    /**
     * Builds up to two arrays for one activity: outputProps from the property context recorded on
     * its root parent, and properties from the activity's own "p:" metadata. Each key is added
     * only when its array is non-empty, so an empty object means neither source had anything.
     */
    JSONObject getActivityTraceProperties(ActivityTrace activityTrace) throws Exception {
        JSONObject json = new JSONObject();
        
        // For output properties: grab the property context props
        // under the related activity.
        ActivityTrace rootActivityTrace = activityTrace.getRootParent();
        
        // Without property.context.id on the root parent the whole output-property step is
        // skipped, and only the "p:" properties can appear.
        String contextIdString = rootActivityTrace.getPropertyValue("property.context.id");
        if (contextIdString != null) {
            JSONArray outputProps = new JSONArray();
            
            UUID contextId = UUID.fromString(contextIdString);
            PropertyContext context =
                    DeployRuntimeFactory.getInstance().
                        getPropertyContextForId(contextId);
            
            // The context's properties are selected by this activity's name used as the path, so
            // two activities sharing a name under one root read the same set.
            Map<String, String> outputPropMap = context.getPropertiesByPath(activityTrace.getName());
            for (Map.Entry<String, String> outputProp : outputPropMap.entrySet()) {
                JSONObject outputPropJson = new JSONObject();
                outputPropJson.put("name", outputProp.getKey());
                outputPropJson.put("value", outputProp.getValue());
                outputProps.put(outputPropJson);
            }
            
            if (outputProps.length() > 0) {
                json.put("outputProps", outputProps);
            }
        }
        
        // For property context properties: grab the props from
        // the activity trace metadata (prefixed with p:)
        JSONArray props = new JSONArray();
        for (String propName: activityTrace.getPropertyNames()) {
            String propValue = activityTrace.getPropertyValue(propName);
            // Only metadata names starting with "p:" count, and substring(2) strips that prefix:
            // "p:version" becomes name "version". Every other property name is ignored.
            if (propName.startsWith("p:")) {
                JSONObject prop = new JSONObject();
                String realPropName = propName.substring(2);
                prop.put("name", realPropName);
                prop.put("value", propValue);
                props.put(prop);
            }
        }
        
        if (props.length() > 0) {
            json.put("properties", props);
        }
        
        return json;
    }
    
    @GET
    @Path("{workflowTraceId}/fullTraceWithLogs")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getFullTraceWithLogs(@PathParam("workflowTraceId") WorkflowTraceParam workflowTraceParam)
            throws Exception {
        // The UUID is parsed from the raw path text rather than taken from the resolved trace; a
        // malformed id throws before any temp file exists.
        UUID workflowTraceId = UUID.fromString(workflowTraceParam.getOriginalParam());
        // The archive goes to a temp file first because the Content-disposition header needs
        // traceFilename, which is known only after addTraceToZip has run.
        final File traceArchive = File.createTempFile("workflowTrace", ".zip");

        ZipArchiveOutputStream zip = new ZipArchiveOutputStream(traceArchive);
        String traceFilename;
        // Set only after addTraceToZip returns. If the build throws, the finally block closes the
        // stream and deletes the partial file; on success the file is kept for the streaming
        // output.
        boolean archiveWritten = false;
        try {
            // DEFLATED entries at Deflater.BEST_COMPRESSION trade CPU time for a smaller download,
            // which suits text traces and logs.
            zip.setMethod(ZipArchiveOutputStream.DEFLATED);
            zip.setLevel(Deflater.BEST_COMPRESSION);
            traceFilename = addTraceToZip(workflowTraceId, zip, null);
            archiveWritten = true;
        } finally {
            zip.close();
            if (!archiveWritten) {
                traceArchive.delete();
            }
        }

        // write runs later, when the response body is sent. The outer finally deletes the temp
        // file once copying ends, whether the copy succeeded or threw.
        StreamingOutput archiveStream = new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                try {
                    FileInputStream archiveInput = new FileInputStream(traceArchive);
                    try {
                        IOUtils.copy(archiveInput, output);
                    } finally {
                        archiveInput.close();
                    }
                } finally {
                    traceArchive.delete();
                }
            }
        };

        // the file name is URL-encoded; filename* carries the UTF-8 form
        ResponseBuilder builder = Response.ok(archiveStream, MediaType.APPLICATION_OCTET_STREAM_TYPE);
        builder.header("Pragma", "public");
        builder.header("Cache-Control", "max-age=0");
        // For traceFilename "approval-1234" the header gives filename="approval-1234.zip" and
        // filename*=UTF-8''approval-1234.zip. URLEncoder turns a space into "+", and ".zip" is
        // unchanged by encoding, so both forms name the same file.
        builder.header("Content-disposition", "attachment; filename=" + '"' +
                URLEncoder.encode(traceFilename, "UTF-8") + ".zip" + '"' + "; " +
                "filename*=UTF-8''" + URLEncoder.encode(traceFilename + ".zip", "UTF-8"));
        return builder.build();
    }

    // returns the trace filename created
    protected String addTraceToZip(UUID workflowTraceId, ZipArchiveOutputStream zip, String prefix)
            throws Exception {
        // Writes one trace folder holding trace.json, then recurses into child component and
        // process requests and adds plugin log folders. The trace JSON source is chosen by the
        // first root property present, in the order application, component, process, approval.
        // That order differs from userCanExecute, and the tests here are != null, not emptiness.
        WorkflowTrace workflowTrace =
                WorkflowFactory.getInstance().getWorkflowTraceById(workflowTraceId);

        JSONObject traceJson = null;
        String traceFilename = null;

        // get the top-level trace and its json trace file
        ActivityTrace rootActivityTrace = workflowTrace.getRoot();
        if (rootActivityTrace != null) {
            // app process request
            String appRequestIdString =
                    rootActivityTrace.getPropertyValue("activity.app.request.id");
            // comp process request
            String compRequestIdString =
                    rootActivityTrace.getPropertyValue("activity.comp.request.id");
            // approval
            String approvalIdString = rootActivityTrace.getPropertyValue("approvalId");
            // process request
            String processRequestIdString =
                    rootActivityTrace.getPropertyValue("process.request.id");

            // Priority example: a root that carries both activity.app.request.id and approvalId is
            // named "appProcessRequest-<id>", and its JSON comes from the application lookup; the
            // approval is not used.
            if (appRequestIdString != null) {
                traceFilename = "appProcessRequest-" + appRequestIdString;

                traceJson = getApplicationProcessExecution(UUID.fromString(appRequestIdString));
            } else if (compRequestIdString != null) {
                traceFilename = "compProcessRequest-" + compRequestIdString;

                traceJson = getComponentProcessExecution(UUID.fromString(compRequestIdString));
            } else if (processRequestIdString != null) {
                traceFilename = "processRequest-" + processRequestIdString;

                traceJson = ProcessRequestResource.getInstance()
                        .getProcessRequestTrace(UUID.fromString(processRequestIdString));
            } else if (approvalIdString != null) {
                traceFilename = "approval-" + approvalIdString;

                traceJson = ApprovalResource.getInstance()
                        .getApprovalWithTrace(UUID.fromString(approvalIdString));
            }
        }

        // add the json trace file
        if (prefix == null) {
            prefix = "";
        }
        // Paths nest by concatenation. At top level prefix is null, so it becomes "" and then
        // "appProcessRequest-a/". A child called with "appProcessRequest-a/Web-Deploy/" then gets
        // "appProcessRequest-a/Web-Deploy/compProcessRequest-b/".
        prefix = prefix + traceFilename + "/";

        // Add folder for process
        zip.putArchiveEntry(new ZipArchiveEntry(prefix));
        zip.closeArchiveEntry();
        zip.putArchiveEntry(new ZipArchiveEntry(prefix + "trace.json"));
        // Indented by two spaces for readability. getBytes uses the platform default charset, and
        // both calls give the same byte array length, so the whole string is written.
        String traceJsonString = traceJson.toString(2);
        zip.write(traceJsonString.getBytes(), 0, traceJsonString.getBytes().length);
        zip.closeArchiveEntry();

        // traverse child traces looking for RunComponentProcessActivity
        for (ActivityTrace childTrace :
                rootActivityTrace.getDescendantsWithClass(new Class[] {RunComponentProcessActivity.class})) {
            String compReqId = childTrace.getPropertyValue("activity.comp.request.id");
            if (compReqId != null) {
                // recursively call addTraceToZip
                ComponentProcessRequest childRequest =
                        DeployRuntimeFactory.getInstance()
                        .getComponentProcessRequest(UUID.fromString(compReqId));
                String childPrefix = prefix +
                        ImportExportHelper.getValidFileName(
                                childRequest.getComponent().getName() + "-"
                                + childRequest.getComponentProcess().getName()) + "/";
                // The recursion follows the child request's own workflow trace id from its
                // metadata, so each child trace writes its own trace.json and subfolders beneath
                // childPrefix.
                addTraceToZip(childRequest.getWorkflowMetadata().getWorkflowTraceId(), zip,
                        childPrefix);
            }
        }

        // traverse child traces collecting RunProcessActivity and recurse ProcessRequest
        // workflow traces
        for (ActivityTrace childTrace :
            rootActivityTrace.getDescendantsWithClass(new Class[] {RunProcessActivity.class})) {
            // Generic process children are found through the childRequestId property; activities
            // without it are skipped, and the rest recurse under a folder named after the process.
            String requestId = childTrace.getPropertyValue("childRequestId");
            if (requestId != null) {
                // recursively call addTraceToZip
                ProcessRequest processRequest =
                    ProcessRequestFactory.getInstance()
                        .getProcessRequest(UUID.fromString(requestId));
                String childPrefix = prefix +
                        ImportExportHelper.getValidFileName(
                                processRequest.getProcess().getName()) + "/";
                addTraceToZip(processRequest.getMetadata().getWorkflowTraceId(), zip,
                        childPrefix);
            }
        }

        // traverse child traces looking for PluginCommandActivity's
        for (ActivityTrace childTrace :
                rootActivityTrace.getDescendantsWithClass(new Class[] {PluginCommandActivity.class})) {
            // Only plugin command activities that recorded activity.log.id get a log folder, named
            // from the activity name after getValidFileName and placed under the current trace's
            // prefix.
            String logReferenceId = childTrace.getPropertyValue("activity.log.id");
            if (logReferenceId != null) {
                // Add folder for plugin command name
                String logPrefix = ImportExportHelper.getValidFileName(childTrace.getName()) + "/";
                zip.putArchiveEntry(new ZipArchiveEntry(prefix + logPrefix));
                zip.closeArchiveEntry();

                // The log service is fetched once per command activity that has a log id; it maps
                // that id to the files copied below.
                AgentLogFileService agentLogFileService =
                        ServiceRegistry.getInstance()
                            .getInstance(AgentLogFileService.class);

                // Add log files to folder
                for (File logFile : agentLogFileService.getLogFiles(logReferenceId)) {
                    // Each log file becomes one entry; IOUtils.copy writes through the zip stream
                    // into the currently open entry. The entry must be closed before the next
                    // putArchiveEntry, and the finally closes the file even if the copy throws.
                    zip.putArchiveEntry(new ZipArchiveEntry(prefix + logPrefix + logFile.getName()));
                    FileInputStream logFileStream = new FileInputStream(logFile);
                    try {
                        IOUtils.copy(logFileStream, zip);
                    } finally {
                        logFileStream.close();
                    }

                    zip.closeArchiveEntry();
                }
            }
        }
        // Only the top-level caller uses this value, to name the download; the recursive calls
        // ignore it.
        return traceFilename;
    }
}
