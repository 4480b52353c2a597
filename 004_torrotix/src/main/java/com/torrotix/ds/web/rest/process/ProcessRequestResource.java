/*
 * A JAX-RS resource mounted at "process/request" that lists process requests, returns one request
 * with its trace and properties, edits a request's properties, and submits a new request to run a
 * process. The three overridden builders supply the basic, linked and extended parts of a
 * request's JSON. Each per-request endpoint loads the request by UUID and checks permission only
 * when its process is a SecuredPersistentProcess. Submission validates the submitted properties,
 * builds a property context, and can bind the run to an agent. It then creates the request and
 * submits it as the system user before restoring the caller.
 */
package com.torrotix.ds.web.rest.process;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.ProcessService;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.VCProcessFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextFactory;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.rest.workflow.WorkflowTraceResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("process/request")
public class ProcessRequestResource extends AbstractResource<ProcessRequest> {
    
    /**
     * Injected by the container for each call and passed to DeployTableFilter by the listing
     * endpoint.
     */
    @Context
    UriInfo uriInfo;
    
    /**
     * Returns a fresh object on each call, so no state is shared; container injection of fields
     * such as uriInfo applies only to container-managed instances.
     */
    public static ProcessRequestResource getInstance() {
        return new ProcessRequestResource();
    }

    @Override
    protected JSONObject getBasicJSON(ProcessRequest target) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("id", target.getId());
        result.put("submittedTime", target.getSubmittedTime());
        // A request with no user produces a null userName instead of failing.
        result.put("userName", target.getUser() == null ? null : target.getUser().getDisplayName());
        result.put("workflowTraceId", target.getTraceId());
        result.put("processPath", target.getProcessPath());
        result.put("processVersion", target.getProcessVersion());
        
        // With metadata, result, state and paused come from the metadata and startTime is added.
        // Without it, only the request's own result is written, and startTime, state and paused
        // are left out.
        if (target.getMetadata() != null) {
            result.put("startTime", target.getMetadata().getStartTime());
            result.put("result", target.getMetadata().getResult());
            result.put("state", target.getMetadata().getStatus());
            result.put("paused", target.getMetadata().isPaused());
        }
        else {
            result.put("result", target.getResult());
        }
        
        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(ProcessRequest target) throws Exception {
        JSONObject result = new JSONObject();
        
        WorkflowTrace trace = target.getTrace();
        if (trace != null) {
            ActivityTrace rootTrace = trace.getRoot();
            if (rootTrace != null) {
                // The trace tree is added only when both the trace and its root activity exist,
                // while paused is written whenever a trace exists.
                result.put("trace", WorkflowTraceResource.getInstance().toJSON(rootTrace));
            }
            result.put("paused", trace.isPaused());
        }
        
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(ProcessRequest target) throws Exception {
        JSONObject result = new JSONObject();
        
        PersistentProcess process = target.getProcess();
        // Process details are included only for secured processes; any other process type is left
        // out of the extended JSON.
        if (process instanceof SecuredPersistentProcess) {
            SecuredPersistentProcess securedProcess = (SecuredPersistentProcess) process;
            result.put("process", ProcessResource.getInstance().toJSON(securedProcess));
        }
        
        // The context's sheet values go through getContextPropValues, so secure values appear
        // masked here too.
        result.put("contextProperties", getContextPropValues(target.getContext()));
        
        return result;
    }

    /**
     * The values of the context's own sheet, each secure value masked the same way as the
     * properties endpoint masks it.
     */
    public static JSONArray getContextPropValues(PropertyContext context) throws Exception {
        // Its return value is discarded; the call runs before the secure set is read, in the same
        // order as in getProcessRequestProperties.
        context.getPropertyResolutionMap();
        SecurePropSet propsToRedact = context.getSecureValues();
        JSONArray contextProperties = PropSheetResource.getInstance()
                .getPropValues(context.getPropSheet());
        for (int x=0; x < contextProperties.length(); x++) {
            JSONObject prop = contextProperties.getJSONObject(x);
            // Matching compares each property's value, not its name, against the secure set. If a
            // secure value is "abc", any other property that also holds "abc" is masked as well.
            // Entries without a value key are skipped.
            if (prop.has("value") && propsToRedact.contains(prop.getString("value"))) {
                prop.put("value", "****");
                prop.put("secure", "true");
            }
        }
        return contextProperties;
    }
    
    @GET
    @Produces("application/json")
    public Response getProcessRequests(@Context HttpServletRequest request) throws Exception {
        // This is a class-wide check for the read action on secured processes, not a per-process
        // check; a user without it gets a 403 before any query runs.
        Action viewProcessAction = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(
                SecuredPersistentProcess.class);
        if (!SecuritySchemaHelper.getInstance().hasAction(viewProcessAction)) {
            throw new TranslatableException("User lacks privilege: %s", viewProcessAction.getName())
                .setStatus(403);
        }
        
        // The filter builds the query from the URI and servlet request and also decides which
        // output types the response uses.
        DeployTableFilter<ProcessRequest> filter = new DeployTableFilter<ProcessRequest>(
                uriInfo, request, ProcessRequest.class);

        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    @GET
    @Path("{requestId}")
    @Produces("application/json")
    public JSONObject getProcessRequest(@PathParam("requestId") UUID requestId) throws Exception {
        ProcessRequest request = ProcessRequestFactory.getInstance().getProcessRequest(requestId);

        PersistentProcess process = request.getProcess();
        if (process instanceof SecuredPersistentProcess) {
            SecuredPersistentProcess securedProcess = (SecuredPersistentProcess) process;
            // Only secured processes are checked, so requests for other process types are returned
            // without a permission check.
            securedProcess.assertRead();
        }

        // ALL asks for every JSON part, so the trace and the masked context properties are
        // included.
        return toJSON(request, JSONOutputType.ALL);
    }

    @GET
    @Path("{requestId}/properties")
    @Produces("application/json")
    public JSONArray getProcessRequestProperties(@PathParam("requestId") UUID requestId)
            throws Exception {
        ProcessRequest request = ProcessRequestFactory.getInstance().getProcessRequest(requestId);

        PersistentProcess process = request.getProcess();
        if (process instanceof SecuredPersistentProcess) {
            SecuredPersistentProcess securedProcess = (SecuredPersistentProcess) process;
            securedProcess.assertRead();
        }
        
        PropertyContext context = request.getContext();
        context.getPropertyResolutionMap();
        SecurePropSet propsToRedact = context.getSecureValues();
        
        JSONArray result = PropSheetResource.getInstance()
                .getPropValues(request.getPropSheet());
        for (int x=0; x < result.length(); x++) {
            JSONObject prop = result.getJSONObject(x);

            String value = prop.getString("value");
            
            // A value is masked whenever it equals any secure value in the context, whatever the
            // property is called.
            if (propsToRedact.contains(value)) {
                prop.put("value", "****");
                prop.put("secure", "true");
            }
        }
        return result;
    }

    @GET
    @Path("{requestId}/trace")
    @Produces("application/json")
    public JSONObject getProcessRequestTrace(@PathParam("requestId") UUID requestId) throws Exception {
        JSONObject result = new JSONObject();
        
        ProcessRequest request = ProcessRequestFactory.getInstance().getProcessRequest(requestId);

        PersistentProcess process = request.getProcess();
        if (process instanceof SecuredPersistentProcess) {
            SecuredPersistentProcess securedProcess = (SecuredPersistentProcess) process;
            securedProcess.assertRead();
        }
        
        WorkflowTrace workflowTrace = request.getTrace();
        // The error property is read up front but returned only when there is no trace. A trace
        // with a null root yields an empty object, and with neither trace nor error the result is
        // {}.
        String error = request.getPropSheet().getPropValue("error");
        if (workflowTrace != null) {
            ActivityTrace activityTrace = workflowTrace.getRoot();
            if (activityTrace != null) {
                result = WorkflowTraceResource.getInstance().toJSON(activityTrace);
            }
        }
        else if (error != null) {
            result.put("error", error);
        }
        return result;
    }

    @GET
    @Path("{requestId}/traceChildren")
    @Produces("application/json")
    public JSONArray getProcessRequestTraceChildren(@PathParam("requestId") UUID requestId) 
            throws Exception {
        // Reuses the trace endpoint, so the same read check applies. The result is the root's
        // children array, or an empty array when there is no trace or only an error.
        JSONObject rootJson = getProcessRequestTrace(requestId);
        JSONArray result = new JSONArray();
        
        if ((rootJson != null) && rootJson.has("children")) {
            result = rootJson.getJSONArray("children");
        }

        return result;
    }

    @PUT
    @Path("/{requestId}/saveProperties")
    @Produces("application/json")
    public JSONObject saveProperties(@PathParam("requestId") UUID requestId, String input) 
            throws Exception {
        ProcessRequest request = ProcessRequestFactory.getInstance().getProcessRequest(requestId);
        
        PersistentProcess process = request.getProcess();
        if (process instanceof SecuredPersistentProcess) {
            SecuredPersistentProcess securedProcess = (SecuredPersistentProcess) process;
            // Editing requires the "Manage Properties" action rather than read access, and again
            // only for secured processes.
            securedProcess.assertAction("Manage Properties");
        }
        
        PropSheet propSheet = request.getPropSheet();
        // The body must be a JSON array of objects with name, value and secure keys; entries are
        // applied in array order.
        JSONArray submittedProperties = new JSONArray(IO.readText(IO.reader(input)));
        for (int i = 0; i < submittedProperties.length(); i++) {
            JSONObject currentEntry = submittedProperties.getJSONObject(i);
            String propName = JSONUtilities.getStringFromJsonObject(currentEntry, "name");
            String propValue = JSONUtilities.getStringFromJsonObject(currentEntry, "value");
            // The secure flag chooses between setSecurePropValue and setPropValue for each entry.
            boolean isSecure = JSONUtilities.getBooleanFromJsonObject(currentEntry, "secure");
            
            if (isSecure) {
                propSheet.setSecurePropValue(propName, propValue);    
            }
            else {
                propSheet.setPropValue(propName, propValue);
            }
        }
        // The response carries all JSON parts as they stand after the writes.
        return toJSON(request, JSONOutputType.ALL);
    }
    
    @POST
    @Produces("application/json")
    public JSONObject requestProcess(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        
        // When processVersion is absent it becomes -1, and that value is passed as-is to
        // getProcess.
        UUID processId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "processId");
        Integer processVersion = JSONUtilities.getIntegerFromJsonObject(submittedJson, 
                "processVersion");
        if (processVersion == null) {
            processVersion = -1;
        }
        
        SecuredPersistentProcess process = getProcessFactory().getProcess(processId, processVersion);
        
        // A null lookup is reported with both the ID and the version used, including -1 when none
        // was sent.
        if (process == null) {
            throw new TranslatableException("Process not found with ID %s / version %s", processId, 
                    processVersion);
        }
        
        // Execute permission is checked before any property work, so an unauthorized caller gets
        // no validation messages.
        process.assertExecute();
        
        JSONObject submittedProperties = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, 
                "properties");
        
        // There are three validation passes in order. This pass asks the factory for missing
        // required fields. getResolvedProperties then checks values against their patterns, and
        // the loop below rechecks that each required name is a key of the resolved map.
        assertRequiredPropertiesFilled(process, submittedProperties);
        
        Map<String, String> properties = getResolvedProperties(process, submittedProperties);
        
        ArrayList<String> secureNames = new ArrayList<String>();
        // The names of secure definitions are collected so the new context can treat those values
        // as secure; submitted keys that have no definition are never marked secure.
        for (PropDef propDef : process.getPropSheetDef().getPropDefList()) {
            String propertyName = propDef.getName();
            
            if (propDef.isSecure()) {
                secureNames.add(propertyName);
            }
            if (propDef.isRequired()) {
                if (!properties.containsKey(propertyName)) {
                    throw new TranslatableException("Required property %s was not provided.", 
                            propertyName);
                }
            }
        }
        // The context is built from the resolved map, so any "****" placeholder has already been
        // replaced by the definition's default.
        PropertyContext propertyContext = 
                getPropertyContextFactory().createPropertyContext(properties, secureNames);
        
        PropSheet propSheet = propertyContext.getPropSheet();
        
        // The process ID and name are written into the context's own sheet after the context is
        // created.
        propSheet.setPropValue("process.id", process.getId().toString());
        propSheet.setPropValue("process.name", process.getName());
        
        // The process's contextType picks the path. "Resource" binds the run to an agent,
        // "Environment" does nothing extra, and any other value, including null, leaves agent
        // null.
        String contextType = process.getPropSheet().getPropValue("contextType");
        Agent agent = null;
        if (StringUtils.equals(contextType, "Resource")) {
            // The submitted "resource" string is turned into a Resource by ResourceParam.
            Resource resource = new ResourceParam(JSONUtilities
                    .getStringFromJsonObject(submittedJson, "resource")).getValue();
            // The checks run in order: execute on the resource, resolve its agent, execute on the
            // agent, then online status. System, resource and agent properties are added only
            // after all of them pass.
            resource.assertExecute();
            
            agent = resource.resolveAgent();
            if (agent == null) {
                throw new TranslatableException("The selected resource cannot execute processes "
                        + "because it is not an agent or the child of an agent.");
            }
            
            agent.assertExecute();
            if (!agent.isOnline()) {
                throw new TranslatableException("The agent %s is not online.", agent.getName());
            }
            PropertyContextHelper.getInstance().addSystemProperties(propertyContext, propSheet);
            PropertyContextHelper.getInstance().addResourceAndAgentProperties(propertyContext, 
                    propSheet, resource, agent);
            // The process's workingDir value is copied into the context as working.dir.
            String workDir = process.getPropSheet().getPropValue("workingDir");
            propSheet.setPropValue("working.dir", workDir);
        }
        else if (StringUtils.equals(contextType, "Environment")) {
        }
        
        // This check runs after the context is built but before the request is created, so a
        // process without a root activity never produces a request.
        if (process.getActivityGraph().getRootActivity() == null) {
            throw new TranslatableException("Process %s has no activity, and cannot be run.",
                    process.getName());
        }
        ProcessRequest request = 
                ProcessRequestFactory.getInstance().createProcessRequest(process, propertyContext);
        
        // An agent record linking agent ID to request ID is created only on the Resource path.
        if (agent != null) {
            getAgentRequestRecordFactory().createAgentRequestRecord(agent.getId(), 
                    request.getId());
        }
        
        // Submission runs as the system user, and the finally block restores the caller even when
        // submit throws, so the thread never keeps the system identity.
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            ProcessService.getInstance().submitPersistentProcessRequest(request, null);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        
        // Called without an output type, so the parts returned are whatever toJSON's default
        // selects.
        return toJSON(request);
    }
    
    private Map<String, String> getResolvedProperties(SecuredPersistentProcess process, 
            JSONObject submittedProperties) {
        
        // Every submitted key is kept, even one with no definition. Only defined properties are
        // validated, and all failures are collected before a single exception is thrown.
        Map<String, String> properties = new HashMap<String, String>();
        Map<String, String> invalidValues = new HashMap<String, String>();
        
        Iterator<?> propertyNames = submittedProperties.keys();
        while (propertyNames.hasNext()) {
            String propertyName = (String) propertyNames.next();
            String propertyValue = JSONUtilities.getStringFromJsonObject(submittedProperties, 
                    propertyName);
               
            PropDef propDef = process.getPropSheetDef().getPropDef(propertyName);
            if (propDef != null) {
                if (propDef.isSecure()) {
                    // For a secure definition, the masked "****" is replaced by the default value
                    // before validation. A masked value sent back from the properties output
                    // therefore falls back to the default rather than the stored secret.
                    if (StringUtils.equals(propertyValue, "****")) {
                        propertyValue = propDef.getDefaultValue();
                    }
                }
                
                if (!propDef.isValidValue(propertyValue)) {
                    String name = propDef.getLabel();
                    // Failures are keyed by label, falling back to the name when the label is
                    // empty. Two definitions with the same label keep only the last failing value.
                    if (StringUtil.isEmpty(name)) {
                        name = propDef.getName();
                    }
                    invalidValues.put(name, propertyValue);
                }
            }
            
            properties.put(propertyName, propertyValue);
        }
        if (!invalidValues.isEmpty()) {
            List<String> entries = new ArrayList<String>();
            for (String propName : invalidValues.keySet()) {
                // For example, y="bad" rejected by a definition with an empty label gives the
                // entry "y: bad". HashMap order means multiple entries join in no fixed order.
                String entry = propName + ": " + invalidValues.get(propName);
                entries.add(entry);
            }
            
            String mismatches = StringUtils.join(entries, ", ");
            throw new TranslatableException("The following properties did not match their required "
                    + "patterns: %s", mismatches);
        }
        
        return properties;
    }
    
    private void assertRequiredPropertiesFilled(SecuredPersistentProcess genericProcess, 
            JSONObject givenProperties) throws Exception {
        // Requires the factory from FactoryLookup to be a VCProcessFactory, since the cast throws
        // ClassCastException otherwise. Missing names are joined into one message.
        List<String> missingProperties = 
                ((VCProcessFactory) getProcessFactory()).getMissingRequiredProcessProperties(
                        genericProcess, givenProperties);
        if (!missingProperties.isEmpty()) {
            throw new TranslatableException("Generic process %s is missing required fields: %s",
                    genericProcess.getName(), StringUtils.join(missingProperties, ", "));
        }
    }

    /**
     * Factories are fetched from FactoryLookup on each call rather than cached in fields.
     */
    private AgentRequestRecordFactory getAgentRequestRecordFactory() {
        return FactoryLookup.getAgentRequestRecordFactory();
    }
    
    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
    
    private PropertyContextFactory getPropertyContextFactory() {
        return FactoryLookup.getPropertyContextFactory();
    }
}
