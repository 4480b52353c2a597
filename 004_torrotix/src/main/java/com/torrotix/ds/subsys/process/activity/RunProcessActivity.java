/*
 * Runs a stored generic process as a child workflow from inside a parent workflow step, then waits
 * for the child and brings its results back. execute runs in its own transaction as the user of
 * whichever request owns the parent workflow. It gathers the step's property values, picks a
 * resource and an online agent, and creates a child property context and ProcessRequest. It then
 * stores the request id as a runtime property and queues a ProcessRunner to submit the request
 * after commit, leaving the step EXECUTING. The continuation resumes at workflowFinished, which
 * copies child results back under the step name; cancel uses the same stored id to cancel the
 * child workflow.
 */
package com.torrotix.ds.subsys.process.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.workflow.NestedWorkflowHelper;
import com.torrotix.ds.subsys.deploy.workflow.activity.AbstractRunProcessActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityFaultHandler;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityPropertyHelper;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.ProcessService;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContextGroupMapping;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Configuration lives in activity properties set through setProperty: the process id, the resource
 * path and "p:"-prefixed values. Runtime state goes through the ExecutionContext, so the only
 * field that is not final is the transient process cache.
 */
public class RunProcessActivity extends AbstractRunProcessActivity {
    private static final Logger log = Logger.getLogger(RunProcessActivity.class);
    private static final long serialVersionUID = 0;
    /**
     * Key under which execute records the child request id in the execution context;
     * workflowFinished and cancel read it back to find the child request.
     */
    public static final String RUNTIME_CHILD_REQUEST_ID = "childRequestId";
    /**
     * Holds the process UUID as a string. The constructor sets it only when a process is given, so
     * getProcessId can return null.
     */
    private static final String PROCESS_ID = "processId";
    /**
     * Put into the child's properties only when the parent runs under a process request.
     * workflowFinished reads it from the child request's prop sheet to find the parent request
     * that receives the results.
     */
    public static final String PARENT_REQUEST_ID = "parentRequestId";
    
    public static final String RUNTIME_CHILD_WORKFLOW_TRACE_ID = "childWorkflowTraceId"; 
    
    /**
     * Submits the child request after the surrounding transaction has committed. It opens its own
     * transaction and runs as the system user because it runs after execute has returned.
     */
    private class ProcessRunner implements Runnable {
        final ProcessRequest request; 
        final Continuation continuation;
        /**
         * Nesting depth given to the submission; execute passes the parent's depth plus one.
         */
        final int depth; 
        
        ProcessRunner(ProcessRequest request, Continuation continuation, int depth) {
            this.request = request;
            this.continuation = continuation;
            this.depth = depth;
        }
        
        public void run() {
            TxManager txman = UDTxManagerLookup.get();
            
            txman.forceBegin();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    try {
                        ProcessService.getInstance().submitPersistentProcessRequest(
                                                            request, continuation, depth);
                    }
                    catch (Exception e) {
                        log.error("Error submitting process request", e);
                        // If submission fails, the message is recorded on the request's "error"
                        // property and the parent is resumed at once. Without this the parent step
                        // would wait for a child that never started.
                        request.getPropSheet().setPropValue("error", 
                                                            "Error starting workflow: " 
                                                                     + e.getMessage());
                        
                        WorkflowRuntime runtime = ServiceRegistry
                                                                        .getInstance()
                                                                        .getInstance(
                                                                           WorkflowRuntime.class);
                        
                        runtime.continueWorkflow(continuation);
                    }
                    
                    // Reached after a successful submit and after a handled failure, so the error
                    // value is committed too. An exception from continueWorkflow skips the commit,
                    // but forceEnd below still runs.
                    txman.commit();
                }
                finally {
                    // Clears the thread's user so the system identity does not carry over to other
                    // work on this thread.
                    UserLookup.setUser(null);
                }
            }
            finally {
                txman.forceEnd();
            }
        }
    }

    /**
     * Faults are delegated to a shared handler that logs through this class's logger.
     */
    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);
    /**
     * As a transient field it is skipped by Java serialization, so it is null after
     * deserialization and getProcess loads it again.
     */
    private transient SecuredPersistentProcess cachedProcess;
    
    public RunProcessActivity(UUID id) {
        super(id);
    }

    /**
     * Each entry of properties is stored with a "p:" prefix; for example {"port" -> "80"} becomes
     * "p:port" = "80". The resource path is stored even when it is null.
     */
    public RunProcessActivity(String name, PersistentProcess process, String resourcePath, Map<String, String> properties) {
        super(name);
        
        if (process != null) {
            setProperty(PROCESS_ID, process.getId().toString());
        }
        setProperty("resourcePath", resourcePath);
        
        for (Map.Entry<String, String> property : properties.entrySet()) {
            setProperty("p:" + property.getKey(), property.getValue());
        }
    }

    /**
     * Returns null when no process id is set. Otherwise it parses the stored string, and
     * UUID.fromString throws IllegalArgumentException if the string is not a UUID.
     */
    public UUID getProcessId() {
        UUID result = null;
        String idString = getProperty(PROCESS_ID);
        if (idString != null) {
            result = UUID.fromString(getProperty(PROCESS_ID));
        }
        return result;
    }

    public String getProcessName() {
        return getProperty("activity.componentProcess.name");
    }

    public String getResourcePath() {
        return getProperty("resourcePath");
    }

    /**
     * Loads the process lazily on the first call. A null result is not cached, so each later call
     * repeats the lookup.
     */
    public SecuredPersistentProcess getProcess() {
        if (cachedProcess == null) {
            UUID processId = getProcessId();
            cachedProcess = getProcessFactory().getProcess(processId);
        }
        return cachedProcess;
    }
    
    /**
     * Synchronized on the activity instance, as workflowFinished is, so the two never overlap on
     * one instance. It returns CLOSED when the process no longer exists and EXECUTING once the
     * child request is queued. Any exception propagates after the finally block resets the user
     * and ends the transaction.
     */
    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        ExecutionStatus result = ExecutionStatus.CLOSED;
        
        TxManager txman = UDTxManagerLookup.get();
        
        // Commit happens only at the end of the path without exceptions; the finally block always
        // ends the transaction.
        txman.forceBegin();
        try {
            final String requestIdString = executionContext.getRuntimeProperty(
                                                "process.request.id");
            final String compRequestIdString = executionContext.getRuntimeProperty(
                                                "activity.comp.request.id");
            final String appRequestIdString = executionContext.getRuntimeProperty(
                                                "activity.app.request.id");
            
            // The system user is set first so the request lookups below run as system. The owning
            // request's user then replaces it.
            UserLookup.setUser(UserLookup.getSystemUser());
            
            // If we have a process request id, run as its user
            if (requestIdString != null) {
                final ProcessRequest processRequest = FactoryLookup.getProcessRequestFactory()
                        .getProcessRequest(UUID.fromString(requestIdString));
                UserLookup.setUser(processRequest.getUser());
            }
            // Else, we may be in an application process
            else if (appRequestIdString != null) {
                ApplicationProcessRequest appProcessRequest = getDeployRuntimeFactory()
                        .getApplicationProcessRequest(UUID.fromString(appRequestIdString));
                UserLookup.setUser(appProcessRequest.getUser());
            }
            // Else, we may be in a component process
            else if (compRequestIdString != null) {
                ComponentProcessRequest compProcessRequest = getDeployRuntimeFactory()
                        .getComponentProcessRequest(UUID.fromString(compRequestIdString));
                UserLookup.setUser(compProcessRequest.getUser());
            }
            else {
                // None of the three request ids is present, so the step fails before it reads
                // properties or touches resources.
                throw new Exception("Could not locate a parent process request ID for " + 
                    "WFTrace " + executionContext.getWorkflow().getTraceId());
            }
            
            String name = getName();
            // Current nesting depth, read before the child exists; it is incremented only when the
            // ProcessRunner is built.
            int depth = NestedWorkflowHelper.getDepth(executionContext);
            
            // load the property context that WFActivities share; we'll need to copy this data
            // into the context for the process that we are going to invoke
            String propertyContextIdString =
                    executionContext.getRuntimeProperty("property.context.id");
            UUID propertyContextId = UUID.fromString(propertyContextIdString);
            PropertyContext propertyContext =
                    getPropertyContextFactory().getPropertyContext(propertyContextId);

            SecuredPersistentProcess process = this.getProcess();
            if (process == null) {
                // The process was deleted after the step was configured. The step is marked as not
                // needed and closes without starting a child.
                executionContext.setRuntimeProperty("activity.not.needed", "genericProcessDeleted");
                result = ExecutionStatus.CLOSED;
            }
            else {
                // get the properties from this step.
                // examine the property definitions and collect the value of each property
                // stored for this step in the shared context.
                Map<String, String> properties = new HashMap<>();
                // Names of the definitions marked secure, passed to createPropertyContext so the
                // child context knows which values are secure.
                List<String> securePropertyNames = new ArrayList<>();
                
                PropSheetDef psd = process.getPropSheetDef();
                
                if (psd != null) {
                    for (PropDef propDef : psd.getPropDefList()) {
                        // note the value that the property has been set to on the wf step
                        String propName = propDef.getName();
                        // Values in the shared context are keyed "stepName/propName"; for step
                        // "Deploy" and definition "port" the key is "Deploy/port". Empty values
                        // are not put, so defaults can fill them later.
                        String value = propertyContext.getPropSheet().getPropValue(name + "/" + propName);
                        
                        if (!StringUtils.isEmpty(value)) {
                            properties.put(propName, value);
                        }
                        
                        if (propDef.isSecure()) {
                            // Secure names are collected even when no value was found for them.
                            securePropertyNames.add(propDef.getName());
                        } 
                    }
                }
                
                // the above loop grabbed all values from the parent context; now ask the
                // process for its props and overwrite with those.
                properties.putAll(getProperties(process));

                // Runs after the overwrite, so defaults fill only what both the shared context and
                // the process left empty.
                fillInDefaultsAndCheckRequired(properties, psd);
                
                // resolve all property references in the map: replace ${} with the value of what
                // is inside the braces
                PropertyContext context = PropertyContextHelper.getInstance()
                                                    .getPropertyContext(executionContext);
                
                ActivityPropertyHelper propertyHelper = new ActivityPropertyHelper(context, executionContext);
                properties = propertyHelper.getResolvedProperties(properties, true);
                
                // Set the parent request id onto this process request to be later copied 
                // down into child requests
                if (requestIdString != null) {
                    // Application and component parents add no parent id, so for them
                    // workflowFinished copies nothing into a parent request.
                    properties.put(PARENT_REQUEST_ID, requestIdString);
                }
                
                // get the resource path to be used, either override or from the process step
                Resource res = null;
                // The step's own path wins. The runtime property is used only when the step has
                // none, and the process default resource only when both are null or empty.
                String resPath = getResourcePath();

                // if the step has no resource path, fall back to the runtime property
                if (resPath == null) {
                    resPath = executionContext.getRuntimeProperty("resourcePath");
                }

                // isEmpty is true for null and for "", so a path missing from both sources goes to
                // the default-resource branch.
                if (!StringUtils.isEmpty(resPath)) {
                    // resolve resource path in case it contains a property reference
                    resPath = propertyHelper.getResolvedProperty(resPath);
                    
                    // Lookup uses the resolved path, and the error below reports the resolved
                    // path, not the raw one.
                    res = getResourceFactory().getResourceForPath(resPath);
                    // if the resource no longer exists, that's notable and is an exception
                    if (res == null) {
                        throw new TranslatableException("The resource path set on this activity " +
                                "does not resolve to a resource. (%s)", resPath);
                    }
                }
                else {
                    // if the activity is leaving the resource path blank, we should check for
                    // a default resource, assume that if one exists, it should be used.
                    String resourceIdString = process.getPropSheet().getPropValue(
                                                          "defaultResourceId");
                    if (!StringUtils.isEmpty(resourceIdString)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Resolving default resource " + resourceIdString);
                        }
                        // Throws if the stored default id is not a UUID. An id that matches no
                        // resource leaves res null and falls to the check below.
                        UUID resourceId = UUID.fromString(resourceIdString);
                        res = getResourceFactory().getResourceForId(resourceId);
                    }
                    
                    // final checkpoint -- we must have a resource at this point
                    if (res == null) {
                        throw new TranslatableException("No resource path was set on this " +
                                    "activity, and no default resource was found.");
                    }
                }
                
                // make sure that we're authorized to choose the resource that we loaded,
                // and to run it.
                res.assertExecute(); 
                
                // make sure we've got an agent online
                final Agent agent = res.resolveAgent();
                // The agent must be executable and online. These checks come before the depth
                // check and before anything is created, so a failure here leaves no child request
                // behind.
                agent.assertExecute();
                if (!agent.isOnline()) {
                    throw new TranslatableException("The agent configured for this process, " +
                         "%s, is not online.", agent.getName());
                }
                // Checked against the parent's depth in the context; the child would run at one
                // level deeper.
                if (NestedWorkflowHelper.isWorkflowNestedTooDeeply(executionContext)) {
                    throw new TranslatableException( 
                        "No further subprocesses can be started. " +
                        "Processes cannot start subprocesses beyond a max depth of %s", 
                        NestedWorkflowHelper.MAX_DEPTH);
                }
                
                // this workflow step will wait for the result of the process, so we need to set up
                // a continuation in the workflow... this means that when we get results for the
                // process, we can look up and notify the workflow.
                final Continuation continuation = executionContext.continueAt("workflowFinished");
                
                // create a new property context for this request to execute.
                PropertyContext childPropertyContext = getPropertyContextFactory().createPropertyContext(
                                                                    properties, securePropertyNames);
                
                // stash some property data in the request that we can look up in workflowFinished
                PropSheet propSheet = childPropertyContext.getPropSheet();
                propSheet.setPropValue("process.id", process.getId().toString());
                propSheet.setPropValue("process.name", process.getName());

                // Copied from the process's own prop sheet as "working.dir", and set even when
                // null.
                final String workDir = process.getPropSheet().getPropValue("workingDir");
                propSheet.setPropValue("working.dir", workDir);
                
                // copy in some properties from the environment (parent) workflow instance.  The
                // child workflow that will be kicked off for this step should have access to some
                // information
                PropertyContextHelper.getInstance().addSystemProperties(childPropertyContext, propSheet);
                // Resource and agent properties come from the res and agent chosen and checked
                // above.
                PropertyContextHelper.getInstance().addResourceAndAgentProperties(childPropertyContext, propSheet, res, agent);

                // add this request to the database
                final ProcessRequest request = ProcessRequestFactory.getInstance()
                                                    .createProcessRequest(process, childPropertyContext);
                
                // Stored so that workflowFinished and cancel can find the child request later.
                executionContext.setRuntimeProperty(RUNTIME_CHILD_REQUEST_ID, request.getId().toString());
                // Queued after commit so the runner sees the committed request. The prefix
                // increment passes depth plus one; for example, a parent at depth 2 submits the
                // child at depth 3.
                executionContext.queuePostCommitWork(new ProcessRunner(request, continuation, ++depth));
                
                // EXECUTING keeps the step open until the continuation fires.
                result = ExecutionStatus.EXECUTING;
            }
            
            txman.commit();
        }
        finally {
            UserLookup.setUser(null);
            txman.forceEnd();
        }
        
        return result;
    }
    
    /**
     * Works on the map in place and does nothing when there are no definitions. For example, an
     * empty "port" with default "8080" becomes "8080". An empty required "host" with no default
     * throws, and an empty optional one with no default stays absent.
     */
    private void fillInDefaultsAndCheckRequired(Map<String, String> properties, PropSheetDef psd) {
        if (psd == null) {
            return;
        }
        
        for (PropDef propDef : psd.getPropDefList()) {
            String propName = propDef.getName();
            String currentValue = properties.get(propName);
            // Treats an empty string the same as a missing value.
            if (StringUtils.isEmpty(currentValue)) {
                String defaultValue = propDef.getDefaultValue();
                if (!StringUtils.isEmpty(defaultValue)) {
                    properties.put(propName, defaultValue);
                }
                else if (propDef.isRequired()) {
                    throw new TranslatableException(String.format("Run Process Activity encountered an unfulfilled " 
                            + "required property. You may need to update this process step to fulfill the required "
                            + "property. (Step Name: %s, Property Name: %s)", this.getName(), propDef.getName()));
                }
            }
        }       
    }

    /**
     * This observer method notifies us when the child workflow has completed.
     */
    public synchronized ExecutionStatus workflowFinished(ExecutionContext executionContext) 
                                                                                 throws Exception {
        // Result stays CLOSED unless the child was canceled; a faulted child makes this method
        // throw instead.
        ExecutionStatus result = ExecutionStatus.CLOSED;

        TxManager txman = UDTxManagerLookup.get();
        
        txman.forceBegin();
        // Assigned inside the try block but read after it; an exception before assignment
        // propagates, so the checks below never run without a request.
        final ProcessRequest request;
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Child workflow of RunProcessActivity " + this.getId() + " COMPLETE");
                }
    
                // look up the request again using the stashed id.
                final String requestIdString = executionContext.getRuntimeProperty(
                                                                            RUNTIME_CHILD_REQUEST_ID);
                // Uses the id execute stored; the parse fails if that runtime property is absent.
                final UUID requestId = UUID.fromString(requestIdString);
                request = ProcessRequestFactory.getInstance().getProcessRequest(requestId);
    
                // get the parent property context from this activity's scope, and copy in the
                // context properties from the request that we got back above, which will have
                // results of activity in the child workflow within the process that we invoked. 
                String thisPropertyContextIdString =
                        executionContext.getRuntimeProperty("property.context.id");
                UUID thisPropertyContextId = UUID.fromString(thisPropertyContextIdString);
                PropertyContext thisPropertyContext = getDeployRuntimeFactory()
                        .getPropertyContextForId(thisPropertyContextId);
                // The child request's context sheet holds the values produced by the child
                // workflow.
                PropSheet childPropSheet = request.getContext().getPropSheet();
                
                String prefix = getName();
                // Links the parent context to the child sheet under the step name as prefix.
                // Saving it in the session stores it with the commit below.
                final PropertyContextGroupMapping contextGroupMapping
                            = new PropertyContextGroupMapping(thisPropertyContext, prefix, childPropSheet);
                txman.getSession().save(contextGroupMapping);
                
                // A system setting decides whether the child's values are also copied, prefixed,
                // into the execution context's cached property map.
                if (SystemConfiguration.getInstance().shouldCopyChildPropertiesToParentContext()) {
                    PropertyContextHelper.getInstance()
                            .addPropertiesToCachedMap(executionContext, childPropSheet, prefix);
                }
                
                // Copy results into parent's process request as well
                final String parentRequestId = request.getPropSheet().getPropValue(PARENT_REQUEST_ID);
                // Set only when execute ran under a process request.
                if (parentRequestId != null) {
                    final UUID parentRequestUUID = UUID.fromString(parentRequestId);
                    final ProcessRequest parent = ProcessRequestFactory
                            .getInstance().getProcessRequest(parentRequestUUID);
                    final PropSheet parentPropSheet = parent.getPropSheet();
                    for (PropValue propValue : request.getPropSheet().getPropValueList()) {
                        // Each child request value is renamed with the step name, so child
                        // "status" under step "Deploy" becomes "Deploy/status". Secure values stay
                        // secure in the parent.
                        String newName = getName() + "/" + propValue.getName();
                        String value = propValue.getValue();
                        boolean secure = propValue.isSecure();
                        if (secure) {
                            parentPropSheet.setSecurePropValue(newName, value);
                        }
                        else {
                            parentPropSheet.setPropValue(newName, value);
                        }
                    }
                }
                
                txman.commit();
            }
            finally {
                UserLookup.setUser(null);
            }
        }
        finally {
            txman.forceEnd();
        }
        
        // Checked after the commit, so the mapping and copied values are kept even when the child
        // faulted or was canceled.
        if (request.getResult() == ExecutionResult.FAULTED) {
            throw new Exception("Execution of child workflow failed.");
        }
        if (request.getResult() == ExecutionResult.CANCELED) {
            executionContext.setExecutionStatus(ExecutionStatus.CANCELING);
            // Calls the superclass cancel directly, bypassing this class's override, which would
            // cancel the child workflow by its trace id.
            result = super.cancel(executionContext);
        }
        return result;
    }
    
    public ExecutionStatus handleFault(ExecutionContext executionContext,
            Exception fault) {
        // Delegates entirely to the shared fault handler built with this class's logger.
        return faultHandler.handleFault(executionContext, fault);
    }

    /**
     * The child request is read in a short transaction as the system user. The child workflow is
     * canceled after that transaction has ended, and then the superclass cancels this step.
     */
    @Override
    protected ExecutionStatus 
            cancel(ExecutionContext executionContext) throws Exception {
        
        // look up the request again using the stashed id, then cancel its workflow too.
        TxManager txman = UDTxManagerLookup.get();
        
        txman.forceBegin();
        final ProcessRequest request;
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                String requestIdString = executionContext.getRuntimeProperty(
                                                                            RUNTIME_CHILD_REQUEST_ID);
                UUID requestId = UUID.fromString(requestIdString);
                request = ProcessRequestFactory.getInstance().getProcessRequest(requestId);
                
                txman.commit();
            }
            finally {
                UserLookup.setUser(null);
            }
        }
        finally {
            txman.forceEnd();
        }
        
        WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance()
                                                                        .getInstance(WorkflowRuntime.class);
        // Cancels the child by the trace id recorded on its request.
        workflowRuntime.cancelWorkflow(request.getTraceId());
        
        return super.cancel(executionContext);
    }
     
    /**
     * These accessors go through FactoryLookup on each call and keep no reference of their own.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
    
    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
    
    private PropertyContextFactory getPropertyContextFactory() {
        return FactoryLookup.getPropertyContextFactory();
    }
}
