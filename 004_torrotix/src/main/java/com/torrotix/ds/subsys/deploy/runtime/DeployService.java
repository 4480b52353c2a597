/*
 * Creates and launches application and component process requests, and runs plugin tasks on its
 * own thread pool. A request is prepared from a builder: the inputs are checked, an optional
 * approval and a calendar entry are created, and the request entity is made through the runtime
 * factory. The transaction is then committed so these rows exist before the next step. After that
 * the service either starts an approval workflow or queues the request on ProcessService. Some
 * requests skip both: those scheduled for later without an approval, and component requests
 * started while already scheduled. A single shared instance is held statically and can be replaced
 * with setInstance.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Snapshot.SnapshotLockType;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.workflow.ApprovalWorkflowCompletedEventListener;
import com.torrotix.ds.subsys.process.ProcessService;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.FlushMode;
import org.hibernate.Session;

public class DeployService {
    private static final Logger log = Logger.getLogger(DeployService.class);
    private static final Logger workflowPerfTracer = Logger.getLogger("workflow-perf");

    /**
     * Created when the class loads; after setInstance, every later getInstance call returns the
     * replacement.
     */
    private static DeployService instance = new DeployService();

    public static DeployService getInstance() {
        return instance;
    }

    public static void setInstance(DeployService replacement) {
        instance = replacement;
    }

    /**
     * This queue has no capacity bound, so the executor never grows past its 10 core threads.
     * Extra tasks wait here instead, and the 20-thread maximum is not reached through queue
     * pressure.
     */
    private BlockingQueue<Runnable> pluginWorkQueue = new LinkedBlockingQueue<Runnable>();
    private ThreadPoolExecutor pluginExecutor;

    DeployService() {
        ThreadFactory pluginThreadFactory = new NamedThreadFactory(
                "PluginCompleter", NamedThreadFactory.ThreadMode.DAEMON);

        // The pool keeps 10 core threads, and any thread above the core count is dropped after 300
        // idle seconds. Threads are daemons named from "PluginCompleter", so they don't keep the
        // JVM running. If the executor rejects a task, DiscardOldestPolicy drops the oldest queued
        // task instead of throwing.
        this.pluginExecutor =
                new ThreadPoolExecutor(10, 20, 300L, TimeUnit.SECONDS,
                        this.pluginWorkQueue, pluginThreadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    /**
     * Returns as soon as the task is queued. The caller gets no Future, so results and exceptions
     * from the task never reach it.
     */
    public void submitPluginTask(Runnable task) {
        this.pluginExecutor.execute(task);
    }

    /**
     * Runs the same preparation as submitApplicationProcessRequest, but also creates a
     * DeploymentRequest around the new request. It returns that wrapper instead of the request.
     */
    public DeploymentRequest submitDeploymentRequest(ApplicationProcessRequestBuilder builder)
    throws CalendarEntryOnBlackoutException {
        ApplicationProcessRequest request =
                prepareApplicationProcessRequest(builder, true);
        return request.getDeploymentRequest();
    }

    public ApplicationProcessRequest submitApplicationProcessRequest(ApplicationProcessRequestBuilder builder)
    throws CalendarEntryOnBlackoutException {
        return prepareApplicationProcessRequest(builder, false);
    }

    public ComponentProcessRequest submitComponentProcessRequest(ComponentProcessRequestBuilder builder)
    throws CalendarEntryOnBlackoutException {
        return prepareComponentProcessRequest(builder, false);
    }

    /**
     * The builder is wrapped in a one-element set and handed to ProcessService. Nothing is
     * returned, and no exception from creating the request is declared to the caller.
     */
    public void submitComponentProcessRequestAsync(ComponentProcessRequestBuilder builder) {
        ProcessService.getInstance().execute(
                new ComponentProcessRequestCreator(Collections.singleton(builder)));
    }

    public void submitComponentProcessRequestAsyncBatch(
            Collection<ComponentProcessRequestBuilder> builders) {
        ProcessService.getInstance().execute(
                new ComponentProcessRequestCreator(builders));
    }

    /**
     * Steps run in this order: validate, create the approval, calendar entry and request, commit,
     * lock the snapshot, then start the approval or queue the request. The session's flush mode
     * stays at COMMIT after this method returns.
     */
    private ApplicationProcessRequest prepareApplicationProcessRequest(
            ApplicationProcessRequestBuilder builder, boolean createDeploymentRequest)
    throws CalendarEntryOnBlackoutException {
        TxManager txman = UDTxManagerLookup.get();
        Session session = txman.getSession();
        // With COMMIT flush mode, the entities built below are written only at commitAndBegin, not
        // by intermediate queries.
        session.setFlushMode(FlushMode.COMMIT);
        SecurityUser user = builder.getUser();
        Application application = builder.getApplication();
        Environment environment = builder.getEnvironment();
        Date scheduleDate = builder.getScheduleDate();
        Snapshot snapshot = builder.getSnapshot();
        ApplicationProcess applicationProcess = builder.getApplicationProcess();
        ApplicationProcessRequest result = null;

        {  // Complete snapshot check
            // Force the user to create complete snapshots
            // An application that takes versions for a component, should
            // have a version set from all components taking versions.
            if (snapshot != null && application.isEnforceCompleteSnapshots()) {
                // Example: the application has components A, B and C, and the process takes
                // versions for A and B. If the snapshot holds only a version of A, the set ends as
                // {B} and the exception names "B".
                Set<Component> componentsWithoutVersions = new HashSet<Component>();
                Map<Component, Set<ResourceRole>> componentsTakingVersions =
                        builder.getApplicationProcess().getComponentsTakingVersions(application);

                // Only components that are both in the application's list and taking versions can
                // count as missing.
                for (Component component : application.getComponentList()) {
                    if (componentsTakingVersions.containsKey(component)) {
                        componentsWithoutVersions.add(component);
                    }
                }

                for (Version version : snapshot.getVersionList()) {
                    componentsWithoutVersions.remove(version.getComponent());
                }

                if (componentsWithoutVersions.size() > 0) {
                    // Names are joined with ", ". Set iteration order decides their order in the
                    // message.
                    String componentNames = "";
                    for (Component component : componentsWithoutVersions) {
                        if (componentNames.length() > 0) {
                            componentNames = componentNames + ", ";
                        }

                        componentNames = componentNames + component.getName();
                    }

                    throw new TranslatableException(
                            "This application requires that all snapshots include a version for "
                                    + "each component. "
                                    + "The following components are missing versions: %s", componentNames);
                }
            }
        }

        // You cannot schedule something in the past
        if (scheduleDate != null && scheduleDate.before(new Date())) {
            // The check compares against the clock at this moment, so a date equal to now is not
            // rejected.
            throw new TranslatableException("Cannot schedule a process to run before the "
                    + "current time.");
        }

        // this will need to change when we go multi-org
        environment.assertExecute();

        // Set up approvals, if applicable.
        Approval approval = null;
        ApprovalProcess approvalProcess = environment.getApprovalProcess();
        // An approval is needed only when the environment requires approvals and this application
        // process isn't in its exempt list. The approval process is read even when no approval is
        // needed.
        boolean approvalRequired = environment.isRequireApprovals()
                && !environment.getExemptProcesses().contains(builder.getApplicationProcess());
        if (approvalRequired) {
            // Can't require approval unless we have one.
            if (approvalProcess == null) {
                throw new RuntimeException(String.format("The environment %s requires an approval, "
                        + "but has no approval process.", environment.getName()));
            }

            // A graph with no root activity means the process has no approval tasks, so it could
            // not be started later.
            if (approvalProcess.getActivityGraph().getRootActivity() == null) {
                throw new RuntimeException(String.format("The approval process for environment %s "
                        + "has no approval tasks added to it.", environment.getName()));
            }

            // The approval is created before the request because the factory call below takes it
            // as an argument.
            approval = this.getTaskFactory().createApproval(user,
                    String.format("Approval of %s for %s", application.getName(), environment.getName()));
        }

        // Set up db calendar
        List<Calendar> calendarList = new ArrayList<Calendar>();
        // The entry is placed on the application and environment calendars, and also on the
        // snapshot's calendar when there is a snapshot.
        calendarList.add(application.getCalendar());
        calendarList.add(environment.getCalendar());
        if (snapshot != null) {
            calendarList.add(snapshot.getCalendar());
        }
        Calendar[] calendars = calendarList.toArray(new Calendar[calendarList.size()]);

        // Set a "scheduled" date.  If none given, use the current date
        Date entryDate = scheduleDate;
        // Without a schedule date, the entry is dated now and the request is handled immediately
        // below.
        if (entryDate == null) {
            entryDate = new Date();
        }

        String entryName = applicationProcess.getName();
        // A non-empty description replaces the process name as the entry name; StringUtils.isEmpty
        // treats null and "" alike.
        if (StringUtils.isEmpty(builder.getDescription()) == false) {
            entryName = builder.getDescription();
        }

        // Create the calendar entry
        CalendarEntry calendarEntry = getCalendarFactory().createEntry(
                entryName, entryDate, new JSONObject().toString(), calendars);
        // The entry goes onto the builder before the factory call that receives the builder. The
        // entry is first created with empty JSON because the request id does not exist yet.
        builder.setCalendarEntry(calendarEntry);

        // Create the application process request
        result = this.getDeployRuntimeFactory().createApplicationProcessRequest(builder, approval);

        // Create a deployment request if necessary
        if (createDeploymentRequest) {
            // Only submitDeploymentRequest passes true here.
            this.getDeployRuntimeFactory().createDeploymentRequest(result);
        }

        // Set up calendar event data
        JSONObject entryData = new JSONObject();

        try {
            entryData.put("event_type_name", "Deployment");
            // The request id is only known now, after the factory has created the request.
            entryData.put("activity.app.request.id", result.getId().toString());
        }
        catch (JSONException e) {
            // The error is logged and not rethrown, so the entry keeps whatever keys were put
            // before the failure.
            log.error("Error creating calendar event JSON", e);
        }

        calendarEntry.setEventData(entryData.toString());
        // Immediate runs are marked fired now; scheduled entries stay unfired.
        calendarEntry.setFired(scheduleDate == null);

        if (approval != null) {
            PropSheet propSheet = approval.getPropSheet();
            // The snapshot id is added only when a snapshot was given.
            propSheet.setPropValue("activity.app.request.id", result.getId().toString());
            if (snapshot != null) {
                propSheet.setPropValue("activity.snapshot.id", snapshot.getId().toString());
            }
        }

        // Store sub-entities and ids before locking them
        txman = UDTxManagerLookup.get();
        // This commit stores the request, approval and calendar entry before the snapshot is
        // locked and before startApproval or queueRequest open their own transactions and reload
        // by id.
        txman.commitAndBegin();

        // Lock the snapshots taken as configured from the application/environment
        if (snapshot != null && environment.isLockSnapshots()) {
            // Locking runs as the system user. The finally block puts back the caller's user even
            // if locking fails.
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // The snapshot is reloaded by id in the new transaction before its flags are
                // changed.
                snapshot = this.getSnapshotFactory().getSnapshotForId(snapshot.getId());
                SnapshotLockType lockType = environment.getSnapshotLockType();

                // The environment's lock type wins; the system default is used only when the
                // environment sets none.
                if (lockType == null) {
                    lockType = SystemConfiguration.getInstance().getDefaultSnapshotLockType();
                }

                // Flags already set are left alone. Example: with lock type CONFIGURATION, only
                // the configuration is locked, and versions stay as they are.
                if (!snapshot.isVersionsLocked()
                        && (lockType == SnapshotLockType.VERSIONS || lockType == SnapshotLockType.ALL)) {
                    snapshot.setVersionsLocked(true);
                }

                if (!snapshot.isConfigLocked()
                        && (lockType == SnapshotLockType.CONFIGURATION || lockType == SnapshotLockType.ALL)) {
                    // Persistents are pinned to their current versions before the config-locked
                    // flag is set.
                    snapshot.lockLatestPersistentsToCurrentVersions();
                    snapshot.setConfigLocked(true);
                }

                // The lock changes are committed while still running as the system user.
                txman.commitAndBegin();
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }

        if (approval != null) {
            try {
                // A scheduled request still starts its approval now; the scheduled flag is passed
                // on to the completion listener.
                startApproval(approval, result, approvalProcess, scheduleDate != null);
            }
            catch (Exception e) {
                // Any failure, including workflow creation errors from startApproval, is wrapped
                // in one translatable message.
                throw new TranslatableException("Error starting an approval process.", e);
            }
        } else if (scheduleDate == null) {
            // Only immediate requests without an approval are queued here; scheduled ones without
            // an approval are not queued.
            queueRequest(result);
        }
        return result;
    }

    /**
     * Carries the state from phase 1 across the commit into phase 2. As an inner class, doPhase2
     * calls this service's startApproval and queueRequest.
     */
    protected class PrepareComponentProcessRequestPhase1Result {
        ComponentProcessRequest request;
        ApprovalProcess approvalProcess;
        boolean approvalRequired;
        boolean scheduled;
        boolean synchronous;
        int depth = 0;

        ComponentProcessRequest doPhase2() throws CalendarEntryOnBlackoutException {
            // approvalRequired is true exactly when phase 1 created an approval, so the approval
            // here is non-null on that path.
            Approval approval = request.getApproval();
            if (approvalRequired) {
                try{
                    startApproval(approval, request, approvalProcess, scheduled);
                }
                catch (Exception e) {
                    throw new TranslatableException("Error starting an approval process.", e);
                }
            }
            else if (scheduled == false) {
                // depth and synchronous come from phase 1, so they are passed on unchanged to the
                // runner.
                queueRequest(request, synchronous, depth);
            }
            return request;
        }
    }

    protected PrepareComponentProcessRequestPhase1Result prepareComponentProcessRequestPhase1(
            ComponentProcessRequestBuilder builder, boolean synchronous)
                    throws CalendarEntryOnBlackoutException {
        ComponentProcessRequest request = null;
        // The builder reloads its objects before any getter below is read.
        builder.reloadObjects();

        SecurityUser user = builder.getUser();
        Application application = builder.getApplication();
        Environment environment = builder.getEnvironment();
        Component component = builder.getComponent();
        Date scheduleDate = builder.getScheduleDate();
        ApplicationProcessRequest appRequest = builder.getApplicationProcessRequest();
        ComponentProcessRequest parentComponentProcessRequest = builder
                .getParentComponentProcessRequest();

        // this will need to change when we go multi-org
        environment.assertExecute();

        // You cannot schedule something in the past
        if (scheduleDate != null && scheduleDate.before(new Date())) {
            throw new TranslatableException("Cannot schedule a process to run before the current time.");
        }

        // Set up approvals, if applicable.  Approval process will only be referenced if approvals
        // are required, globally and for environment, and if it isn't being one as part of an
        // application process deployment
        Approval approval = null;
        ApprovalProcess approvalProcess = environment.getApprovalProcess();
        // The exempt list is not consulted here. An approval is needed only for a top-level
        // request: one with no application request and no parent component request.
        boolean approvalRequired = environment.isRequireApprovals() && appRequest == null
                && parentComponentProcessRequest == null;

        if (approvalRequired) {
            // Can't require approval unless we have one.
            if (approvalProcess == null) {
                throw new RuntimeException(String.format(
                        "The environment %s requires an approval, "
                                + "but has no approval process.", environment.getName()));
            }
            if (approvalProcess.getActivityGraph().getRootActivity() == null) {
                throw new TranslatableException("The approval process for environment %s has no approval tasks added to it.",
                        environment.getName());
            }
            // Built by concatenation; it gives the same text as the format used for application
            // approvals.
            approval = this.getTaskFactory().createApproval(user,
                    "Approval of " + application.getName() + " for " + environment.getName());
        }

        // Set up db calendar
        List<Calendar> calendarList = new ArrayList<Calendar>();
        calendarList.add(application.getCalendar());
        calendarList.add(environment.getCalendar());
        // Calendars are the application, environment and component calendars; no snapshot calendar
        // is used here.
        calendarList.add(component.getCalendar());
        Calendar[] calendars = calendarList.toArray(new Calendar[calendarList.size()]);

        ComponentProcess componentProcess = builder.getComponentProcess();
        // The entry is always named after the component process; a description is not used here.
        CalendarEntry calendarEntry = getCalendarFactory().createEntry(
                componentProcess.getName(), scheduleDate != null ? scheduleDate : new Date(),
                new JSONObject().toString(), calendars);
        builder.setCalendarEntry(calendarEntry);

        request = this.getDeployRuntimeFactory().createComponentProcessRequest(builder, approval);

        // Set up calendar event
        JSONObject entryData = new JSONObject();

        try {
            entryData.put("event_type_name", "Deployment");
            entryData.put("activity.comp.request.id", request.getId().toString());
        }
        catch (JSONException e) {
            log.error("Error creating calendar event JSON", e);
        }

        calendarEntry.setEventData(entryData.toString());
        // As for application requests, only immediate runs are marked fired.
        calendarEntry.setFired(scheduleDate == null);

        if (approval != null) {
            PropSheet propSheet = approval.getPropSheet();
            propSheet.setPropValue("activity.comp.request.id", request.getId().toString());
        }

        PrepareComponentProcessRequestPhase1Result result =
                new PrepareComponentProcessRequestPhase1Result();
        result.request = request;
        result.approvalProcess = approvalProcess;
        // This equals approvalRequired, since an approval is created exactly when that flag is
        // set.
        result.approvalRequired = approval != null;
        result.scheduled = scheduleDate != null;
        result.synchronous = synchronous;
        // Depth comes from the builder and is handed to the request runner when the request is
        // queued.
        result.depth = builder.getDepth();
        return result;
    }

    /**
     * The current flush mode is saved, switched to COMMIT for phase 1, and restored in the finally
     * block even when an exception is thrown.
     */
    protected ComponentProcessRequest prepareComponentProcessRequest(
            ComponentProcessRequestBuilder builder, boolean synchronous)
                    throws CalendarEntryOnBlackoutException {
        TxManager txman = UDTxManagerLookup.get();
        Session session = txman.getSession();
        FlushMode flushmode = session.getFlushMode();
        try {
            session.setFlushMode(FlushMode.COMMIT);

            PrepareComponentProcessRequestPhase1Result phase1Result =
                    prepareComponentProcessRequestPhase1(builder, synchronous);
            // Commit and start a new transaction
            txman.commitAndBegin();
            // Phase 2 runs after the commit because startApproval and queueRequest begin new
            // transactions and look up the request by id.
            return phase1Result.doPhase2();
        }
        finally {
            session.setFlushMode(flushmode);
        }
    }

    /**
     * Creates the workflow, records its trace id on the approval, registers the completion
     * listener, and queues the start for after the commit. The workflow therefore cannot begin
     * before the workflowId and listener are stored. txman.end runs whether or not the commit
     * succeeds.
     */
    private void startApproval(Approval approval, ProcessRequestBase request,
                               ApprovalProcess approvalProcess, boolean scheduled) throws Exception {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            Properties rootProperties = new Properties();
            rootProperties.setProperty("approvalId", approval.getId().toString());

            // The request id key depends on the request type. Any other ProcessRequestBase subtype
            // gets only approvalId.
            if (request instanceof ComponentProcessRequest) {
                rootProperties.setProperty("activity.comp.request.id", request.getId().toString());
            }
            else if (request instanceof ApplicationProcessRequest) {
                rootProperties.setProperty("activity.app.request.id", request.getId().toString());
            }

            WorkflowRuntime workflowRuntime = ServiceRegistry.getInstance().getInstance(
                    WorkflowRuntime.class);
            ActivityGraph graph = approvalProcess.getActivityGraph();

            Future<WorkflowMetadata> future = workflowRuntime
                    .createWorkflow(graph, rootProperties);

            // Blocks until the workflow is created. Interruption or execution failures propagate
            // as checked exceptions, which callers wrap.
            WorkflowMetadata workflowMetadata = future.get();

            UUID traceId = workflowMetadata.getWorkflowTraceId();

            // Get the appr again, then set the workflow id.  This saves the approval.
            approval = this.getTaskFactory().getApprovalForId(approval.getId());
            // The approval is reloaded first so the property is set on the copy loaded in this
            // transaction.
            approval.getPropSheet().setPropValue("workflowId", traceId.toString());

            // The scheduled flag is passed to the listener that reacts when the approval workflow
            // completes.
            WorkflowEventListener listener = new ApprovalWorkflowCompletedEventListener(approval, scheduled);
            workflowRuntime.addWorkflowEventListener(traceId, listener);

            // The anonymous starter captures workflowRuntime and traceId, which are effectively
            // final.
            WorkflowStarter starter = new WorkflowStarter() {
                @Override
                void startWorkflow() {
                    workflowRuntime.startWorkflow(traceId);
                }

                @Override
                void abandonWorkflow() {
                    // probably will never need to do anything
                }
            };

            // When this transaction commits, a workflow will be started. The starter's finally handler
            // will be invoked at the termination of the transaction and will abandon the workflow
            // if the transaction rolled back
            //
            txman.queuePostCommitWork(starter.getPostCommitWork());
            txman.queueFinallyWork(starter.getFinallyWork());

            txman.commit();
        }
        finally {
            txman.end();
        }
    }

    /**
     * Loads the request and checks it as the request's user, then hands a runner to
     * ProcessService. assertRead failures propagate without a commit. Failures from assertExecute
     * or execute are logged and stored under "error", and the commit still runs. The thread's user
     * is left null on exit, not restored.
     */
    public void queueRequest(ApplicationProcessRequest request) {
        // Save the request in the database
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(request.getUser());
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    // avoid org filtering
                    // if use isn't authorized, don't support leaking this ID
                    request = this.getDeployRuntimeFactory().getApplicationProcessRequest(request.getId());
                }
                finally {
                    // The user is cleared before the request user is set again, so the system user
                    // never stays on the thread.
                    UserLookup.setUser(null);
                }
                // car about the request user and not acl verses this user
                UserLookup.setUser(request.getUser());

                // verify that the request is authorized for this user
                request.assertRead();  // not sure if this should read or execute?

                // Only failures from the environment check or from scheduling the runner are
                // caught below.
                Environment environment = request.getEnvironment();

                // Launch the async workflow executor via process service
                try {
                    // verify the environment can be executed
                    environment.assertExecute();
                    ProcessService.getInstance().execute(
                            new ApplicationProcessRequestRunner(request));
                }
                catch (RuntimeException e) {
                    log.error("Error starting workflow: " + e.getMessage(), e);
                    // The message is stored on the request's property sheet, and the commit below
                    // persists it.
                    request.getPropSheet().setPropValue("error",
                            TranslateUtil.getInstance().getValue(
                                    "Error starting workflow: %s", e.getMessage()));
                }
                txman.commit();
            }

            finally {
                UserLookup.setUser(null);
            }

        }
        finally {
            txman.end();
        }
    }

    public void queueRequest(ComponentProcessRequest request) {
        // Defaults to asynchronous with depth 0.
        queueRequest(request, false);
    }

    public void queueRequest(ComponentProcessRequest request, boolean synchronous) {
        queueRequest(request, synchronous, 0);
    }

    /**
     * The request is reloaded by id under the request's user, and the previous thread user is
     * restored at the end. In synchronous mode the runner runs in this thread inside the open
     * transaction, before the commit. A RuntimeException from the runner is caught below and
     * stored as an "error" property.
     */
    public void queueRequest(ComponentProcessRequest request, boolean synchronous, int depth) {
        // Save the request in the database
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // user to validate the request
            final SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(request.getUser());
            try {
                request = this.getDeployRuntimeFactory().getComponentProcessRequest(request.getId());
                Environment environment = request.getEnvironment();
                // Launch the async workflow executor via process service
                try {
                    // Check that the environment can be executed in.
                    environment.assertExecute();
                    if (synchronous) {
                        // If synchronous, run the request runner now in this thread
                        ComponentProcessRequestRunner synchronousRunner =
                                new ComponentProcessRequestRunner(request, depth);
                        synchronousRunner.run();
                    }
                    else {
                        // If NOT synchronous, put it on the process service queue
                        ProcessService.getInstance().execute(
                                new ComponentProcessRequestRunner(request, depth));
                    }
                }
                catch (RuntimeException e) {
                    request.getPropSheet().setPropValue("error",
                            TranslateUtil.getInstance().getValue(
                                    "Error starting workflow: %s", e.getMessage()));
                    // The request is saved explicitly so the error property is written with the
                    // commit below.
                    txman.getSession().saveOrUpdate(request);
                    log.error("Error starting workflow: " + e.getMessage(), e);
                }
                // The commit runs whether or not starting the request failed.
                txman.commit();
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        finally {
            txman.end();
        }
    }

    ////////////////// Dependencies //////////////////
    private CalendarFactory getCalendarFactory() {
        // Factories are fetched from FactoryLookup on each call; the service caches none of them.
        return FactoryLookup.getCalendarFactory();
    }

    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }

}
