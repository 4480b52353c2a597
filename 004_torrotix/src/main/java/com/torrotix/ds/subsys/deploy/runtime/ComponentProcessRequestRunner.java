/*
 * Loads a component process request by id in its own transaction and checks that it may run: the
 * environment, blackout, approval, version and licenses. It then creates a workflow from the
 * process graph, with root properties and secure data taken from the request. Completion listeners
 * are attached to the new trace, the request is linked to it, and a parent application request
 * with child-status settings gets a started notification. Starting the workflow is queued until
 * after commit. Any setup failure is logged and written to the request's "error" property, and
 * that is committed in place of a start.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.perftrace.UDPerfTracer;
import com.torrotix.ds.perftrace.UDPerfTracerLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.workflow.CompInventoryWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.DeployWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.NotificationWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.notification.ChildWorkflowNotificationEvent;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Creates the workflow for a component process request and starts it once the transaction has committed.
 *
 */
public class ComponentProcessRequestRunner
implements Runnable {
    
    private static final Logger log = Logger.getLogger(ComponentProcessRequestRunner.class);

    /**
     * Only the id is kept, and run() reloads the request inside the transaction it opens.
     */
    private UUID requestId;
    
    private final DeployRuntimeFactory deployRuntimeFactory;
    private final CalendarFactory calendarFactory;
    private final AgentRequestRecordFactory agentRequestRecordFactory;
    
    /**
     * Passed to the workflow as the "workflowDepth" root property. The one-argument constructor
     * uses 0.
     */
    private final int depth;
    
    /**
     * Top-level request: depth 0.
     */
    protected ComponentProcessRequestRunner(ComponentProcessRequest request) {
        this(request, 0);
    }
    
    /**
     * @param request to run
     * @param depth of nested workflows
     */
    protected ComponentProcessRequestRunner(ComponentProcessRequest request, 
                int depth) {
        this.requestId = request.getId();
        // The factories are looked up once, on the constructing thread, and reused by run().
        this.deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        this.calendarFactory = FactoryLookup.getCalendarFactory();
        this.agentRequestRecordFactory = FactoryLookup.getAgentRequestRecordFactory();
        this.depth = depth;
    }

    @Override
    public void run() {
        WorkflowRuntime workflowRuntime =
                    ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
                    
        TxManager txman = UDTxManagerLookup.get();
        // Anything thrown before the inner try, such as loading the request, building the
        // listeners or creating the agent record, skips commit() and leaves run(). The outer
        // finally still calls end().
        txman.begin();
        try {
            ComponentProcessRequest request 
                = this.deployRuntimeFactory.getComponentProcessRequestWithoutSecurity(requestId);
            // The request's user becomes current for the checks and writes that follow.
            UserLookup.setUser(request.getUser());
            
            // Created outside the inner try so that abandonWorkflow() in the anonymous starter
            // below can reach them.
            DeployWorkflowCompletedEventListener listener 
                = new DeployWorkflowCompletedEventListener(request.getContinuation(), request);
            
            NotificationWorkflowCompletedEventListener notificationListener 
                = new NotificationWorkflowCompletedEventListener(request);
            
            // The record is made before any validation, and the commit after the inner catch
            // persists it even when setup fails.
            this.agentRequestRecordFactory.createAgentRequestRecord(request.getAgent().getId(), 
                        request.getId());
            
            try {
                ComponentProcess componentProcess = request.getComponentProcess();
                Component component = request.getComponent();
                Environment environment = request.getEnvironment();
                Resource resource = request.getResource();
                Version version = request.getComponentVersion();
                
                // These assertions throw on failure. The inner catch turns that into the request's
                // "error" property.
                environment.assertExecute();
                this.calendarFactory.assertEnvironmentNotInBlackout(environment);
    
                // check approval
                Approval approval = request.getApproval();
                // An unfinished approval always stops the request. Its workflow is cancelled only
                // if it has not failed, so a failed but unfinished approval just throws.
                if (approval != null && !approval.isFinished()) {
                    if (!approval.isFailed()) {
                        ActivityTrace approvalTrace 
                            = getWorkflowFactory().getActivityTraceForApproval(approval);
                        
                        workflowRuntime.cancelWorkflow(approvalTrace.getWorkflowTrace().getId());
                    }
                    throw new IllegalStateException("The approval process for request " 
                                + request + " is not finished.");
                }
               
                // check version
                if (version != null && !environment.canAcceptVersion(version)) {
                    throw new IllegalStateException("Version " + version.getName() 
                            + " has not achieved "
                            + "the statuses necessary to be deployed to this environment.");
                }
    
                // get graph and root activity
                ActivityGraph graph = componentProcess.getActivityGraph();
                Activity rootActivity = graph.getRootActivity();
                Check.nonNull(rootActivity, "Component Process has no steps!");
                
                // gather workflow properties and data
                PropertyContext context = request.getContext();
                
                // These keys are the workflow's view of the request. "activity.comp.request.id" is
                // the same key that DeployCalendarEventListener reads from calendar events.
                Properties rootProperties = new Properties();
                rootProperties.setProperty("activity.comp.request.id", 
                        request.getId().toString());
                rootProperties.setProperty("property.context.id", 
                        context.getId().toString());
                rootProperties.setProperty("activity.componentProcess.id", 
                        componentProcess.getId().toString());
                rootProperties.setProperty("activity.component.id", 
                        component.getId().toString());
                if (version != null) {
                    rootProperties.setProperty("activity.version.id", 
                        version.getId().toString());
                }
                rootProperties.setProperty("activity.application.environment.id", 
                        environment.getId().toString());
                rootProperties.setProperty("activity.resource.id", 
                        resource.getId().toString());
                Agent agent = request.getAgent();
                rootProperties.setProperty("agent.id", 
                        agent.getId().toString());
                rootProperties.setProperty("activity.resource.id", 
                        resource.getId().toString());
                // Properties is a Hashtable, so a null default working dir throws
                // NullPointerException here. That ends as a recorded error.
                rootProperties.setProperty("working.dir",
                            componentProcess.getDefaultWorkingDir());
                // Stored as text, for example depth 2 becomes "2".
                rootProperties.setProperty("workflowDepth", String.valueOf(depth));
                
                // The licenses are checked before any workflow exists, so a refused license leaves
                // nothing to clean up.
                LicenseServiceLookup.getLicenseService().assertServerLicensed();
                LicenseServiceLookup.getLicenseService().assertAgentsLicensed(requestId, agent);
                
                if (log.isDebugEnabled()) {
                    log.debug("Starting a component process for activity " + rootActivity.getName());
                }
                
                // Root data must be Serializable. The context's resolution map and secure values
                // are passed in their SecurePropMap and SecurePropSet wrappers.
                Map<String, Serializable> rootData = new HashMap<String, Serializable>();
                rootData.put("propertyResolutionMap", 
                        new SecurePropMap(context.getPropertyResolutionMap()));
                rootData.put("secureValueSet", new SecurePropSet(context.getSecureValues()));
                
                // Create workflows
                UDPerfTracer tracer = UDPerfTracerLookup.get();
                // The tracer brackets creation: first it is given the request id, then the request
                // id with the new trace id.
                tracer.willCreateWorkflow(request.getId());
                Future<WorkflowMetadata> future = workflowRuntime.createWorkflow(graph, 
                        rootProperties, rootData);
                // This blocks until the workflow is created. An interruption or failed creation is
                // caught by the inner catch.
                WorkflowMetadata workflowMetadata = future.get();
                final UUID traceId = workflowMetadata.getWorkflowTraceId();
                tracer.didCreateWorkflow(request.getId(), traceId);
                
                // The listeners are registered before the post-commit start is queued, so they are
                // in place before the workflow can run.
                workflowRuntime.addWorkflowEventListener(traceId, listener);
                workflowRuntime.addWorkflowEventListener(traceId, notificationListener);
                WorkflowEventListener inventoryListener = 
                    new CompInventoryWorkflowCompletedEventListener(request);
                workflowRuntime.addWorkflowEventListener(traceId, inventoryListener);
                
                // link request to workflow
                request.setWorkflowMetadata(workflowMetadata);
                
                // The parent is reloaded by id through the factory, not taken from the request's
                // reference.
                ApplicationProcessRequest parentRequest = null;
                if (request.getParentRequest() != null) {
                    parentRequest = 
                        this.deployRuntimeFactory.getApplicationProcessRequest(
                                                        request.getParentRequest().getId());
                }
                
                if (parentRequest != null) {
                    PropertyContext parentContext = parentRequest.getContext();
                    
                    String childPutUrl 
                        = parentContext.getPropSheet().getPropValue("child-status-put-url");
                    String childMessage 
                        = parentContext.getPropSheet().getPropValue("child-status-message");
                    
                    // The started notification is sent only when the parent's property sheet has
                    // both the URL and the message.
                    if (childPutUrl != null && childMessage != null) {
                        Event startedEvent 
                            = new ChildWorkflowNotificationEvent(request.getContext(), 
                                    childPutUrl, childMessage, 
                                    ExecutionStatus.EXECUTING, ExecutionResult.NONE);
                        NotificationService.getInstance().sendEvent(startedEvent);
                    }
                }
                
                // at the end of the transaction
                WorkflowStarter starter = new WorkflowStarter() {

                    @Override
                    void startWorkflow() {
                        try {
                            // Errors from starting are only logged. The transaction has already
                            // committed, so nothing is written back to the request.
                            workflowRuntime.startWorkflow(traceId);
                        }
                        catch (Exception e) {
                            log.error("Error starting workflow: " + e.getMessage(), e);
                        }
                    }

                    @Override
                    void abandonWorkflow() {
                        // Each completion listener is called with null instead of a real result.
                        listener.onCompleted(null);
                        notificationListener.onCompleted(null);
                    }
                };
                
                // Both works are queued only when every setup step succeeded. After an exception,
                // nothing is queued.
                txman.queuePostCommitWork(starter.getPostCommitWork());
                txman.queueFinallyWork(starter.getFinallyWork());
            }
            catch (Exception e) {
                // The exception is logged and its message is stored, translated, in the request's
                // "error" property. The commit below still runs, so this error and the agent
                // record are saved.
                log.error("Error starting workflow: " + e.getMessage(), e);
                request.getPropSheet().setPropValue("error", 
                        TranslateUtil.getInstance().getValue("Error starting workflow: %s", 
                                new Object[]{e.getMessage()}));
            }
            
            // Reached both after a successful setup and after a recorded error.
            txman.commit();
        }
        finally {
            txman.end();
        }
    }
    
    /**
     * @return workflow factory
     */
    private WorkflowFactory getWorkflowFactory() {
        // Looked up fresh on each call. It is used only when cancelling an approval's workflow.
        return FactoryLookup.getWorkflowFactory();
    }
}
