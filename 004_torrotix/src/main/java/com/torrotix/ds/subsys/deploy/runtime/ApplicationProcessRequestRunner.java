/*
 * Starts one application process request. Inside a single transaction, run reloads the request by
 * id, checks it, creates a workflow from the process's activity graph, registers two completion
 * listeners and saves the workflow metadata on the request. Only after that transaction commits
 * does run start the workflow. When a step inside the main block fails, the message goes to the
 * request's "error" property and both listeners are called directly with null. A constraint
 * violation on commit is treated as a duplicate request, and its error is saved in a second
 * transaction. The private assert methods hold the start checks, and updateDesiredInventory
 * applies inventory changes for processes without advanced inventory management.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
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
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessInventoryChange;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.workflow.DeployWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.NotificationWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.notification.ApplicationProcessRequestStartNotificationEvent;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.web.rest.inventory.InventoryResource;
import com.torrotix.ds.web.rest.workflow.ActivityResource;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.exception.ConstraintViolationException;

public class ApplicationProcessRequestRunner implements Runnable {
    private final static Logger log = Logger.getLogger(ApplicationProcessRequestRunner.class);
    private final static Logger workflowPerfTracer = Logger.getLogger("workflow-perf");
    
    /**
     * Only the id is kept, not the request object; run reloads the request inside the transaction
     * it opens.
     */
    private UUID requestId;
    
    private final DeployRuntimeFactory deployRuntimeFactory;
    private final CalendarFactory calendarFactory;
    private final AgentRequestRecordFactory agentRequestRecordFactory;

    /**
     * The factories are looked up once, when the runner is built, and are reused by run and the
     * assert methods.
     */
    protected ApplicationProcessRequestRunner(ApplicationProcessRequest request) {
        this.requestId = request.getId();
        this.deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();  
        this.calendarFactory = FactoryLookup.getCalendarFactory();
        this.agentRequestRecordFactory = FactoryLookup.getAgentRequestRecordFactory();
    }
    
    /**
     * The steps run in a fixed order: one transaction for the checks, workflow creation and
     * request update; an optional second transaction for the duplicate error; then, outside any
     * transaction, either the workflow is started or the listeners are called directly.
     */
    public void run() {
        WorkflowRuntime workflowRuntime 
                = ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class);
        
        
        UUID traceId = null;
        boolean runWorkflow = false;
        boolean isDuplicateRequestFound = false;
        TxManager txman = UDTxManagerLookup.get();
        // Hibernate is set to flush only at commit, so the agent request records and the request
        // update are written when txman.commit() runs, which is where a constraint violation is
        // caught below.
        txman.forceBegin();
        txman.getSession().setFlushMode(FlushMode.COMMIT);
        
        DeployWorkflowCompletedEventListener listener = null;
        NotificationWorkflowCompletedEventListener notificationListener = null;
        try {
            // The request is read as the system user; the finally resets the user to null so that
            // identity is not left on the thread, even when the load throws.
            UserLookup.setUser(UserLookup.getSystemUser());
            ApplicationProcessRequest request;
            try {
                request = this.deployRuntimeFactory.getApplicationProcessRequest(this.requestId);
            }
            finally {
                UserLookup.setUser(null);
            }
            
            // From here on the calls run as the user who made the request, not as the system user.
            UserLookup.setUser(request.getUser());
            request.assertRead();
            request.resolveVersions();
            // The listeners are built before the inner try so they exist for the direct
            // onCompleted(null) calls at the end when startup fails.
            listener = new DeployWorkflowCompletedEventListener(null, request);
            notificationListener = new NotificationWorkflowCompletedEventListener(request);
            
            try {
                // This check is called outside assertStartConditionsAreMet, so its message reaches
                // the "error" property without the "The process could not start" prefix.
                assertHasSnapshotIfRequired(request);
                
                // Create Agent Request Records to record the agents who are affected by the request.
                Set<Agent> affectedAgents = request.getAffectedAgents();
                // One record is created for each affected agent.
                for (Agent agent : affectedAgents) {
                    agentRequestRecordFactory.createAgentRequestRecord(agent.getId(), request.getId());
                }
                
                LicenseServiceLookup.getLicenseService().assertServerLicensed();
                Set<Agent> agentsNeedingLicenses = request.getAgentsNeedingLicenses();
                // The set is copied into a list before it is passed to the agent license check.
                List<Agent> agents = new ArrayList<Agent>(agentsNeedingLicenses);
                LicenseServiceLookup.getLicenseService().assertAgentsLicensed(requestId, false, agents, false);
                                
                Application application = request.getApplication();
                Environment environment = request.getEnvironment();
                ApplicationProcess applicationProcess = request.getApplicationProcess();
                Snapshot snapshot = request.getSnapshot();
                
                environment.assertExecute();
                
                Approval approval = request.getApproval();
                // An unfinished approval that has not failed has its approval workflow cancelled;
                // both unfinished cases then throw, so no workflow is created.
                // assertStartConditionsAreMet repeats this check under its own prefix.
                if (approval != null && !approval.isFinished()) {
                    if (!approval.isFailed()) {
                        ActivityTrace approvalTrace = getWorkflowFactory().getActivityTraceForApproval(approval);
                        workflowRuntime.cancelWorkflow(approvalTrace.getWorkflowTrace().getId());
                    }
                    throw new IllegalStateException("The approval process for request "
                            + request + " is " + "not finished.");
                }
                
                assertStartConditionsAreMet(request);
                
                // Calculate the workflow execution.
                ActivityGraph graph = applicationProcess.getActivityGraph();
                
                Activity rootActivity = graph.getRootActivity();
                Check.nonNull(rootActivity, "application process root activity");
                
                // Put the core properties into the context.
                PropertyContext context = request.getContext();
                Properties rootProperties = new Properties();
                // All ids are passed as strings; the snapshot id key is set only when the request
                // has a snapshot.
                rootProperties.setProperty("property.context.id", context.getId().toString());
                rootProperties.setProperty("activity.app.request.id", request.getId().toString());
                rootProperties.setProperty("activity.applicationProcess.id", applicationProcess.getId().toString());
                rootProperties.setProperty("activity.application.id", application.getId().toString());
                if (snapshot != null) {
                    rootProperties.setProperty("activity.snapshot.id", snapshot.getId().toString());
                }
                rootProperties.setProperty("activity.application.environment.id",
                        environment.getId().toString());
                // The desired inventory is turned into a string here, before
                // updateDesiredInventory runs below, so changes made there are not part of this
                // value.
                rootProperties.setProperty("desired.inventory.snapshot", new InventoryResource()
                        .getDesiredInventoryForEnvironmentForRequest(environment).toString());
                
                // The guard skips building the JSON of the root activity unless debug logging is
                // on.
                if (log.isDebugEnabled()) {
                    log.debug("Starting an application process for activity "
                            + ActivityResource.getInstance().toJSON(rootActivity));
                }

                // Property resolution values and secure values go into the root data map as
                // wrapped objects, not into the plain string Properties.
                Map<String, Serializable> rootData = new HashMap<String, Serializable>();
                rootData.put("propertyResolutionMap", new SecurePropMap(context.getPropertyResolutionMap()));
                rootData.put("secureValueSet", new SecurePropSet(context.getSecureValues()));
                
                // perf tracer
                UDPerfTracer tracer = UDPerfTracerLookup.get();
                // The perf tracer brackets workflow creation: willCreateWorkflow before it, and
                // didCreateWorkflow with the new trace id after it.
                tracer.willCreateWorkflow(this.requestId);
                
                // Create the workflow.
                Future<WorkflowMetadata> future = workflowRuntime.createWorkflow(graph, rootProperties,
                        rootData);
                // get() blocks until the runtime has created the workflow; a failure arrives as an
                // exception, is handled by the catch below and leaves runWorkflow false.
                WorkflowMetadata workflowMetadata = future.get();
                
                // The trace id identifies the workflow for the listeners and for startWorkflow
                // after commit.
                traceId = workflowMetadata.getWorkflowTraceId();
                
                // perf tracer
                tracer.didCreateWorkflow(request.getId(), traceId);
                if (workflowPerfTracer.isTraceEnabled()) {
                    workflowPerfTracer.trace(String.format("workflow created: requestId=%s, traceId=%s", this.requestId, traceId));
                }
                
                // Set listeners
                workflowRuntime.addWorkflowEventListener(traceId, listener);
                workflowRuntime.addWorkflowEventListener(traceId, notificationListener);
                
                // Any type other than ADVANCED triggers automatic updates from the process's
                // inventory changes.
                if (!applicationProcess.getInventoryManagementType().equals(ApplicationProcess.InventoryManagementType.ADVANCED)) {
                    // Automatic inventory management.
                    updateDesiredInventory(request, applicationProcess);
                }
                request.setWorkflowMetadata(workflowMetadata);
                txman.getSession().update(request);
                // runWorkflow becomes true only when every step above finished without throwing.
                runWorkflow = true;
            }
            catch (TranslatableException e) {
                log.error("Error starting workflow: " + e.getMessage(), e);
                request.getPropSheet().setPropValue("error",
                    TranslateUtil.getInstance().getValue("Error starting workflow: %s", e.getTranslatedMessage()));
            }
            catch (Exception e) {
                log.error("Error starting workflow: " + e.getMessage(), e);
                request.getPropSheet().setPropValue("error",
                    TranslateUtil.getInstance().getValue("Error starting workflow: %s", e.getLocalizedMessage()));
            }
            
            try {
                // The commit runs after a caught failure too, so anything changed before the
                // failure, including the error property, is saved. A ConstraintViolationException
                // is taken as a duplicate request, and the workflow is not started even if it was
                // created.
                txman.commit();
            }
            catch (ConstraintViolationException e) {
                log.error("Duplicate process requests made");
                runWorkflow = false;
                isDuplicateRequestFound = true;
            }
        }
        finally {
            // The transaction is always ended, even when an exception escapes from the code above.
            txman.forceEnd();
        }
        
        if (isDuplicateRequestFound) {
            // Create another transaction to set error message if duplicate requests are found
            txman.forceBegin();
            try {
                ApplicationProcessRequest request =
                        this.deployRuntimeFactory.getApplicationProcessRequest(this.requestId);
                request.getPropSheet().setPropValue("error",
                    TranslateUtil.getInstance().getValue(
                        "Error starting workflow: duplicate process requests made"));
                
                txman.commit();
            }
            finally {
                txman.forceEnd();
            }
        }
        
        if (runWorkflow) {
            // The workflow is started only after the commit. A failure here is only logged, and
            // the listeners are not called.
            try {
                workflowRuntime.startWorkflow(traceId);
                if (workflowPerfTracer.isTraceEnabled()) {
                    workflowPerfTracer.trace(String.format("workflow started: traceId=%s", traceId));
                }
                // The start notification is sent only after startWorkflow returns without
                // throwing.
                Event event = new ApplicationProcessRequestStartNotificationEvent(this.requestId);
                NotificationService.getInstance().sendEvent(event);
            }
            catch (Exception e) {
                log.error("Error starting workflow: " + e.getMessage(), e);
            }
        }
        else {
            // If nobody is running the workflow then invoke the listeners directly.
            listener.onCompleted(null);
            notificationListener.onCompleted(null);
        }
    }

    /**
     * Verify whether the request can begin execution.
     *
     * @param request           the target request
     * @exception TranslatableException
     *                  if the request cannot start
     */
    private void assertStartConditionsAreMet(ApplicationProcessRequest request) {
        // The checks run in this order: blackout, approval, offline agents (only under
        // PRE_EXECUTION_CHECK handling), version gates, base resources. The first failure stops
        // the rest and is rethrown as a TranslatableException prefixed "The process could not
        // start: ". A TranslatableException keeps its translated message; any other exception
        // keeps its localized message.
        ApplicationProcess applicationProcess = request.getApplicationProcess();
        
        try {
            assertNoBlackout(request);
            assertApprovalIsFinished(request);
            if (ApplicationProcess.OfflineAgentHandling.PRE_EXECUTION_CHECK
                    == applicationProcess.getOfflineAgentHandling()) {
                assertAllAgentsOnline(request);
            }
            assertVersionsPassGates(request);
            assertEnvironmentHasResources(request);
        }
        catch (TranslatableException e) {
            throw new TranslatableException("The process could not start: %s", e,
                new Object[] { e.getTranslatedMessage() });
        }
        catch (Exception e) {
            throw new TranslatableException("The process could not start: %s", e,
                new Object[] { e.getLocalizedMessage() });
        }
    }

    /**
     * Verify whether there is a current blackout
     * for the environment.
     */
    void assertNoBlackout(ApplicationProcessRequest request) {
        Environment environment = request.getEnvironment();
        // The calendar factory decides whether the environment is in a blackout.
        calendarFactory.assertEnvironmentNotInBlackout(environment);
    }

    /**
     * Verify that all agents that this request will target are online.
     *
     * @param request
     *            the target request
     * @exception IllegalStateException
     *                if any agent is offline
     */
    private void assertAllAgentsOnline(ApplicationProcessRequest request) {
        // All offline agents are collected first, so the error lists every one of them, not just
        // the first one found.
        Set<Agent> offendingAgents = new HashSet<Agent>();
        for (Agent agent : request.getAffectedAgents()) {
            if (agent.isOnline() == false) {
                offendingAgents.add(agent);
            }
        }

        if (offendingAgents.size() > 0) {
            // Build a comma-delimited list of affected agents' names
            String offendingAgentNames = "";
            boolean first = true;
            for (Agent agent : offendingAgents) {
                if (!first) {
                    offendingAgentNames += ", ";
                }
                first = false;
                offendingAgentNames += agent.getName();
            }

            throw new IllegalStateException("The following agents are offline: " + offendingAgentNames);
        }
    }

    private void assertApprovalIsFinished(ApplicationProcessRequest request) throws Exception {
        Approval approval = request.getApproval();
        if (approval != null && !approval.isFinished()) {
            if (!approval.isFailed()) {
                ActivityTrace approvalTrace = getWorkflowFactory().getActivityTraceForApproval(approval);
                WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance()
                        .getInstance(WorkflowRuntime.class);
                workflowRuntime.cancelWorkflow(approvalTrace.getWorkflowTrace().getId());
            }
            throw new IllegalStateException("The approval process for request "
                    + request + " is " + "not finished.");
        }
    }

    /**
     * Checks that the request has a snapshot if the environment requires it.
     *
     * @exception IllegalStateException
     *                if no snapshot and environment requires one
     */
    void assertHasSnapshotIfRequired(ApplicationProcessRequest request) {
        // The check passes when the environment does not require a snapshot, or when the request
        // has one.
        if (request.getEnvironment().isRequireSnapshot() && request.getSnapshot() == null) {
            throw new IllegalStateException(
                "This environment requires a snapshot for all deployments.");
        }
    }

    /**
     * Checks that the versions in the request have the status necessary
     * to deploy to the indicated environment.
     *
     * @param request the app request
     * @exception IllegalStateException if a version does not have the necessary
     *              status to be deployed to the given environment.
     */
    private void assertVersionsPassGates(ApplicationProcessRequest request) {
        Environment environment = request.getEnvironment();
        Snapshot snapshot = request.getSnapshot();
        // The request's version list is copied, so adding the snapshot's versions leaves the list
        // returned by getVersionList unchanged. Request versions are checked first, then snapshot
        // versions, and the first version the environment rejects throws.
        List<Version> versionList = new ArrayList<Version>(request.getVersionList());

        if (snapshot != null) {
            versionList.addAll(snapshot.getVersionList());
        }

        for (Version version : versionList) {
            if (!environment.canAcceptVersion(version)) {
                throw new IllegalStateException(version.getComponent().getName() + " version "
                        + version.getName() + " has not achieved the statuses necessary to be "
                        + "deployed to this environment.");
            }
        }
    }

    /**
     * Throws an exception if the environment does not have any base resources
     * in it.
     */
    private void assertEnvironmentHasResources(ApplicationProcessRequest request) {
        // The empty-resources check applies only when the request requires base resources;
        // otherwise any environment passes.
        if (request.requireBaseResources()) {
            if (request.getEnvironment().getBaseResources().isEmpty()) {
                throw new TranslatableException(
                    "This environment does not have any resources added to it. "
                  + "Add at least one base resource on the main environment page "
                  + "before requesting a process on it.");
            }
        }
    }

    /**
     * Updates the desired inventory for the request based on the desired inventory changes
     *     on the application process.
     * @param request the request
     * @param applicationProcess the application process
     */
    private void updateDesiredInventory(ApplicationProcessRequest request,
            ApplicationProcess applicationProcess) {
        // The changes are fetched for the request's application. The desired inventory list is
        // read once, and that same list is passed to every change in turn.
        List<ApplicationProcessInventoryChange> inventoryChanges =
                applicationProcess.getInventoryChanges(request.getApplication());

        // Only get the desired inventory once and fill the list with each entry found.
        Environment environment = request.getEnvironment();
        List<DesiredInventoryEntry> desiredInventoryEntries = environment.getDesiredInventory();

        // Sorting by component id applies the changes in component id order, whatever order
        // getInventoryChanges returned them in.
        Collections.sort(inventoryChanges, new InventoryChangeComparator());

        for (ApplicationProcessInventoryChange change : inventoryChanges) {
            change.updateInventory(request, desiredInventoryEntries);
        }

    }

    /**
     * Private class that compares ApplicationProcessInventoryChanges by their component id.
     */
    private class InventoryChangeComparator implements Comparator<ApplicationProcessInventoryChange> {
        public int compare(ApplicationProcessInventoryChange change1, ApplicationProcessInventoryChange change2) {
            // The comparator uses the natural ordering of the component ids. Equal ids compare as
            // 0 and keep their relative order, since Collections.sort is stable.
            return change1.getComponentId().compareTo(change2.getComponentId());
        }
    }
    
    private WorkflowFactory getWorkflowFactory() {
        // The factory is looked up on every call rather than cached in a field.
        return FactoryLookup.getWorkflowFactory();
    }
}
