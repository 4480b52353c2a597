/*
 * Sends success or failure notifications for a finished application process request. handleEvent
 * opens a transaction, loads the request as the system user, then switches to the request's own
 * user and checks read access. If the application has a notification scheme, it builds one
 * template context with generateContext and sends it for the application and again for the
 * environment. On every path the thread's user is restored and the transaction ended, and any
 * exception is logged rather than thrown to the caller.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.event.NotificationEventListener;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.deploy.workflow.trace.FilteredAnalysis;
import com.torrotix.ds.subsys.deploy.workflow.trace.FilteredFailureAnalysis;
import com.torrotix.ds.subsys.deploy.workflow.trace.PluginCommandTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.RunComponentProcessTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.RunProcessTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.TraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.TraceAnalyzerRegistry;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.notification.helpers.ProcessRequestPropertyResolver;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ApplicationProcessNotificationEventListener extends NotificationEventListener {

    private static final Logger log =
        Logger.getLogger(ApplicationProcessNotificationEventListener.class);


    /**
     * @see com.torrotix.air.services.event.EventListener#handleEvent(com.torrotix.air.services.event.Event)
     */
    @Override
    public void handleEvent(Event event) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // An event of another type fails this cast; the ClassCastException is caught and
            // logged below like any other error.
            ApplicationProcessNotificationEvent processEvent =
                    (ApplicationProcessNotificationEvent) event;

            // load objects as system
            UserLookup.setUser(UserLookup.getSystemUser());

            ApplicationProcessRequest request;
            try {
                request = processEvent.getApplicationProcessRequest();
            }
            finally {
                // Clears the system user even when the lookup throws, so the system identity does
                // not stay on the thread.
                UserLookup.setUser(null);
            }

            // Captures the user in place after that reset, so the finally below can put it back.
            SecurityUser currentUser = UserLookup.getUser();
            UserLookup.setUser(request.getUser());
            try {
                // Runs as the request's user; an exception from this check skips all sending and
                // is only logged below.
                request.assertRead();


                Application application = request.getApplication();
                Environment environment = request.getEnvironment();

                NotificationEntry.NotificationEntryType matchType = null;
                // Only SUCCEEDED counts as success; every other result value maps to
                // PROCESS_FAILURE.
                if (request.getResult() == ExecutionResult.SUCCEEDED) {
                    matchType = NotificationEntry.NotificationEntryType.PROCESS_SUCCESS;
                }
                else {
                    matchType = NotificationEntry.NotificationEntryType.PROCESS_FAILURE;
                }

                //If there is no scheme, then there is no work to do
                //If there's no match type then we are filtered out by match type for sending
                //a notification
                NotificationScheme notificationScheme = application.getNotificationScheme();
                if (notificationScheme != null && matchType != null) {
                    log.debug("Using scheme " + notificationScheme + " for event " + event);
                    Map<String, Object> context = generateContext(request);
                    // The same context is sent twice, so the scheme is matched first against the
                    // application and then against the environment.
                    notificationScheme.sendNotifications(matchType, context, getSpoolManager(), application);
                    notificationScheme.sendNotifications(matchType, context, getSpoolManager(), environment);
                }
            }
            finally {
                UserLookup.setUser(currentUser);
            }
        }
        catch (Exception e) {
            log.error("Error sending workflow notification", e);
        }
        finally {
            txman.forceEnd();
        }
    }

    /**
     * Builds the map of names a notification template can use. The keys analysis, failureAnalysis
     * and snapshot are present only in the cases below, so templates must cope with their absence.
     * workflowTrace is always put but may be null.
     */
    private Map<String, Object> generateContext(final ApplicationProcessRequest request) {
        Map<String, Object> context = new HashMap<String, Object>();

        //Adding helper functions
        context.put("fn", DeployTemplateHelper.getInstance());

        //Get workflow trace
        WorkflowTrace trace = getWorkflowFactory().getWorkflowTraceById(request.getTraceId());

        context.put("workflowTrace", trace);

        // Analysis needs a trace with a root; without one, neither analysis key is added.
        if (trace != null && trace.getRoot() != null) {
            //Get the top level analysis
            TraceAnalyzer rootAnalyzer = TraceAnalyzerRegistry.getInstance().getAnalyzer(trace.getRoot());

            //The analysis of the top level workflow
            List<Class<?>> baseClassList = new ArrayList<Class<?>>();
            baseClassList.add(RunComponentProcessTraceAnalyzer.class);
            baseClassList.add(RunProcessTraceAnalyzer.class);
            // The summary analysis is restricted to component-process and process analyzers.
            context.put("analysis", new FilteredAnalysis(rootAnalyzer, baseClassList));

            //If the analysis has failed, then process failure details
            if(rootAnalyzer.isFailed()) {
                List<Class<?>> classList = new ArrayList<Class<?>>();
                classList.add(RunComponentProcessTraceAnalyzer.class);
                classList.add(RunProcessTraceAnalyzer.class);
                classList.add(PluginCommandTraceAnalyzer.class);
                context.put("failureAnalysis", new FilteredFailureAnalysis(rootAnalyzer, classList));
            }

        }

        Snapshot snapshot = request.getSnapshot();

        // get either the selected versions
        // or the snapshot versions
        List<Version> versions;
        // A snapshot run reports the snapshot's versions and exposes the snapshot itself;
        // otherwise the versions chosen on the request are used.
        if (snapshot != null) {
            versions = snapshot.getVersionList();
            context.put("snapshot", snapshot);
        }
        else {
            versions = request.getVersionList();
        }

        context.put("request", request);
        context.put("application", request.getApplication());
        context.put("applicationProcess", request.getApplicationProcess());
        context.put("environment", request.getEnvironment());
        context.put("versions", versions);
        context.put("properties", new ProcessRequestPropertyResolver(request.getContext()));
        context.put("user", request.getUser());
        // Read from system configuration each time a context is built.
        context.put("externalUrl", SystemConfiguration.getInstance().getExternalUserURL());

        context.put("resourceFactory", getResourceFactory());

        return context;
    }

    /**
     * @see com.torrotix.air.services.event.EventListener#getCriteria()
     */
    @Override
    public Criteria[] getCriteria() {
        // No criteria are supplied; getEventTypes below names the one event type handled.
        return null;
    }

    /**
     * @see com.torrotix.air.services.event.EventListener#getEventTypes()
     */
    @Override
    public String[] getEventTypes() {
        // Subscribes only to the completion event type defined by
        // ApplicationProcessNotificationEvent.
        return new String[] { ApplicationProcessNotificationEvent.EVENT_TYPE };
    }


    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }


    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }

}
