/*
 * Runs a persistent process's workflow asynchronously, on a fixed pool of daemon threads, for a
 * stored process request. A caller submits a request through submitPersistentProcessRequest. That
 * method checks licensing and registers a ProcessQueuer as post-commit work on the current
 * transaction manager. When that work runs, it hands a ProcessRunner to the shared singleton's
 * executor. The runner reloads the request by id in its own transaction, creates the workflow,
 * stores its metadata, attaches completion listeners and then starts it. Nothing here restarts or
 * repairs workflows after a server restart.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ds.perftrace.UDPerfTracer;
import com.torrotix.ds.perftrace.UDPerfTracerLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.workflow.DeployWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.NotificationWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.notification.GenericProcessRequestStartNotificationEvent;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * A service class that can run a workflow asynchronously based on:
 *  1) A PersistentProcess 
 *  2) An execution context
 *  3) A set of properties
 *  
 *  If the ProcessService get a request to run during normal operation, this will
 *  start the workflow and return. It will do its best to ensure the request
 *  gets to this point.
 *  
 *  If the server goes down, this will not run anything at startup to correct 
 *  running workflows or anything like that.
 *  
 *  @see PersistentProcess
 *  @see PropertyContext
 */
public class ProcessService {
    
    private static Logger log = Logger.getLogger(ProcessService.class);
    /**
     * Created eagerly when the class loads. setInstance can swap it, and ProcessQueuer looks it up
     * only when it runs, so work still queued at that point goes to the replacement.
     */
    private static ProcessService instance = new ProcessService();
    
    public static ProcessService getInstance() {
        return instance;
    }
    
    public static ProcessService setInstance(ProcessService replacement) {
        instance = replacement;
        return replacement;
    }
    
    /**
     * Carries only the request id, not the request object, so the runner thread reloads the
     * request itself. Its sole job is to move the work from the post-commit hook onto the pool
     * threads.
     */
    private static class ProcessQueuer implements Runnable {
        private final UUID processRequestId;
        private final Continuation continuation;
        private final int depth;
        private ProcessQueuer(ProcessRequest rq, Continuation continuation, int depth) {
            this.processRequestId = rq.getId();
            this.continuation = continuation;
            this.depth = depth;
        }
        
        @Override
        public void run() {
            ProcessService.getInstance().execute(new ProcessRunner(processRequestId, continuation, depth));
        }
    }
    
    /**
     * Does the actual workflow start for one request on a pool thread, under the system user and
     * inside a transaction it opens and force-ends itself. The depth value is passed to the
     * workflow unchanged as the "workflowDepth" property.
     */
    private static class ProcessRunner implements Runnable {
        private final UUID processRequestId;
        private final Continuation continuation;
        /**
         * Lazily filled cache of the names declared in the process's own property sheet
         * definition. It is built at most once per runner instance.
         */
        private Set<String> processPropDefNames;
        private int depth;

        private ProcessRunner(UUID processRequestId, Continuation continuation, int depth) {
            this.processRequestId = processRequestId;
            this.continuation = continuation;
            this.depth = depth;
        }
        
        @Override
        public void run() {
            // forceBegin opens a transaction on this pool thread, and the outer finally's forceEnd
            // ends it on every path, including the early returns from the catch blocks.
            TxManager txManager = UDTxManagerLookup.get();
            txManager.forceBegin();
            
            try {
                 // The lookups below run as the system user. The inner finally clears the user
                 // before either catch block runs, so continueWorkflow there runs with no user
                 // set.
                 UserLookup.setUser(UserLookup.getSystemUser());
                 try {
                     ProcessRequest request = ProcessRequestFactory.getInstance().getProcessRequest(processRequestId);
                     
                     PropertyContext propContext = request.getContext();
                     PersistentProcess process = request.getProcess();
                     PropertyContextHelper.getInstance().addRequestProperties(propContext, request);
                     
                     Properties initialProperties = new Properties();
                     
                     // Copies each non-null context property that the process does not declare
                     // itself. For example, with process definition names {env} and a sheet
                     // env=prod, foo=bar, baz=null, only foo=bar is copied.
                     Iterator<Entry<String, String>> it = propContext.getPropSheet().getPropMap().entrySet().iterator();
                     while (it.hasNext()) {
                         Entry<String, String> entry = it.next();
                         if (entry.getValue() != null) {
                             if (!isProcessPropDef(process, entry.getKey())) {
                                 initialProperties.setProperty(entry.getKey(), entry.getValue());
                             }
                         }
                     }
                     
                     // These three keys are set after the copy loop, so they overwrite any
                     // same-named sheet property.
                     initialProperties.put("process.request.id", request.getId().toString());
                     initialProperties.put("property.context.id", propContext.getId().toString());
                     initialProperties.setProperty("workflowDepth", String.valueOf(depth));

                     WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
                     Map<String, Serializable> rootData = new HashMap<String,Serializable>();
                     // The resolution map and secure values go to the workflow as root data
                     // wrapped in the Secure* types, not as plain initial properties.
                     rootData.put("propertyResolutionMap", new SecurePropMap(propContext.getPropertyResolutionMap()));
                     rootData.put("secureValueSet", new SecurePropSet(propContext.getSecureValues()));
                     
                     ActivityGraph activityGraph = process.getActivityGraph();
                     UDPerfTracer tracer = UDPerfTracerLookup.get();
                     // willCreateWorkflow and didCreateWorkflow bracket the creation call.
                     // didCreateWorkflow is reached only if future.get() returns normally.
                     tracer.willCreateWorkflow(request.getId());
                     Future<WorkflowMetadata> future = 
                         workflowRuntime.createWorkflow(activityGraph, initialProperties, rootData);
                     
                     // Blocks until the workflow has been created. Interrupted and execution
                     // failures are logged, resume a waiting parent workflow and end the run. Any
                     // other exception propagates, after the user is cleared and the transaction is
                     // ended.
                     WorkflowMetadata metadata = future.get();
                     UUID traceId = metadata.getWorkflowTraceId();
                     
                     tracer.didCreateWorkflow(request.getId(), traceId);
                     
                     // The workflow metadata is stored on the request and the request is updated
                     // in the session. commitAndBegin then commits it before startWorkflow runs.
                     request.setMetadata(metadata);

                     TxManager txman = UDTxManagerLookup.get();
                     txman.getSession().update(request);

                     DeployWorkflowCompletedEventListener listener = 
                         new DeployWorkflowCompletedEventListener(continuation, request);
                     // Both listeners are registered on the trace id before startWorkflow. The
                     // deploy listener also receives the parent continuation.
                     workflowRuntime.addWorkflowEventListener(traceId, listener);
                     
                     NotificationWorkflowCompletedEventListener notificationListener = 
                         new NotificationWorkflowCompletedEventListener(request);
                     
                     workflowRuntime.addWorkflowEventListener(traceId, notificationListener);
                     
                     // Commits the request, its metadata and the listener setup, then opens a new
                     // transaction. The start notification and the final commit run in that new
                     // transaction.
                     txman.commitAndBegin();
                     
                     workflowRuntime.startWorkflow(traceId);
                     
                     Event event = new GenericProcessRequestStartNotificationEvent(request.getId());
                     NotificationService.getInstance().sendEvent(event);
                     
                     txManager.commit();
                 }
                 finally {
                     UserLookup.setUser(null);
                 }
            }
            catch (InterruptedException e) {
                // Both failure paths log the error, continue the parent workflow when one exists
                // and return without rethrowing. The transaction is still ended by the finally
                // below.
                log.error("Error starting process request " + processRequestId, e);
                if (continuation != null) {
                    ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class).continueWorkflow(continuation);
                }
                return;
            }
            catch (ExecutionException e) {
                log.error("Error starting process request " + processRequestId, e);
                if (continuation != null) {
                    ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class).continueWorkflow(continuation);
                }
                return;
            }
            finally {
                txManager.forceEnd();
            }
        }

        /**
         * Returns true when the name is declared in the process's own property sheet definition.
         * Such properties are kept out of the workflow's initial properties.
         */
        private boolean isProcessPropDef(PersistentProcess process, String name) {
            return getProcessPropDefNames(process).contains(name);
        }

        /**
         * Builds the set on the first call from the process's PropSheetDef and reuses it after
         * that. The cache ignores the process argument on later calls, so it relies on each runner
         * handling a single process.
         */
        private Set<String> getProcessPropDefNames(PersistentProcess process) {
            if (processPropDefNames == null) {
                processPropDefNames = new HashSet<String>();
                PropSheetDef processPropSheetDef = process.getPropSheetDef();
                for (PropDef propDef : processPropSheetDef.getPropDefList()) {
                    processPropDefNames.add(propDef.getName());
                }
            }
            return processPropDefNames;
        }
    }
    
    private ThreadPoolExecutor executor;
    private BlockingQueue<Runnable> workQueue;
    private final AgentFactory agentFactory = FactoryLookup.getAgentFactory();
    
    private ProcessService() {
        workQueue = new LinkedBlockingQueue<Runnable>();
        ThreadFactory threadFactory = new NamedThreadFactory("ProcessService", NamedThreadFactory.ThreadMode.DAEMON);
        // Ten core and ten maximum threads over an unbounded LinkedBlockingQueue. The pool
        // therefore never grows past ten threads, and extra work waits in the queue rather than
        // being rejected. The 60-second keep-alive has no effect while the core and maximum sizes
        // are equal.
        executor = new ThreadPoolExecutor(10, 10, 60, TimeUnit.SECONDS, workQueue, threadFactory);
    }
    
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
    
    /**
     * Interrupts the running workers and drains the pending tasks from the queue. The returned
     * list of pending tasks is not kept.
     */
    public void shutdownNow() {
        executor.shutdownNow();
    }
    
    /**
     * Replaces the executor with a new pool of the same size, built over the same workQueue
     * instance. It does nothing to the previous executor.
     */
    public void restartExecutor() {
        ThreadFactory threadFactory = new NamedThreadFactory("ProcessService", NamedThreadFactory.ThreadMode.DAEMON);
        executor = new ThreadPoolExecutor(10, 10, 60, TimeUnit.SECONDS, workQueue, threadFactory);
    }
    
    public ProcessRequest submitPersistentProcessRequest(ProcessRequest processRequest, final Continuation continuation) 
            throws Exception {
        // Top-level submissions start at depth 0.
        return submitPersistentProcessRequest(processRequest, continuation, 0);
    }
    
    public ProcessRequest submitPersistentProcessRequest(ProcessRequest processRequest, 
            final Continuation continuation, int depth) throws Exception {
        // Both license checks run before anything is queued. If either throws, the exception
        // propagates and no workflow is started for this request.
        PropertyContext pc = processRequest.getContext();
        
        // this is where proc requests are determined if they are valid. should/could go better somewhere else
        LicenseServiceLookup.getLicenseService().assertServerLicensed();
        
        String agentIdString = pc.getPropSheet().getPropValue("agent.id");
        // The agent check runs only when the context has a non-empty agent.id. A value that is not
        // a valid UUID makes UUID.fromString throw.
        if (agentIdString != null && agentIdString.length() > 0) {
            Agent agent = agentFactory.getAgentForId(UUID.fromString(agentIdString));
            
            // this is where proc requests are determined if they are valid. should/could go better somewhere else
            LicenseServiceLookup.getLicenseService().assertAgentsLicensed(processRequest.getId(), agent);
        }
        
        // Nothing runs here. The returned object is the same request that was passed in, and its
        // workflow starts later on a pool thread.
        UDTxManagerLookup.get().queuePostCommitWork(new ProcessQueuer(processRequest, continuation, depth));
        return processRequest;
    }
}
