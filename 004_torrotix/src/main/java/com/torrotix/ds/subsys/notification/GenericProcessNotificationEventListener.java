/*
 * Sends scheme-driven notifications when a generic process request finishes. handleEvent loads the
 * request from the GenericProcessNotificationEvent and picks a failure or success entry type from
 * its result. If the request's process has a notification scheme, it builds a template context and
 * passes it, together with the request, to that scheme. generateContext gathers the workflow
 * trace, filtered run and failure analyses, and request details. Everything runs as the system
 * user in a forced transaction that is always ended, and any exception is logged rather than
 * rethrown.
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
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.deploy.workflow.trace.FilteredAnalysis;
import com.torrotix.ds.subsys.deploy.workflow.trace.FilteredFailureAnalysis;
import com.torrotix.ds.subsys.deploy.workflow.trace.PluginCommandTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.RunProcessTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.TraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.TraceAnalyzerRegistry;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.notification.helpers.ProcessRequestPropertyResolver;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GenericProcessNotificationEventListener extends NotificationEventListener {
    private static final Logger log = 
            Logger.getLogger(GenericProcessNotificationEventListener.class);

    @Override
    public void handleEvent(Event event) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // The thread's user is set to the system user and cleared to null afterward, even when
            // handling fails.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                GenericProcessNotificationEvent processEvent = 
                        (GenericProcessNotificationEvent) event;
                ProcessRequest request = processEvent.getProcessRequest();
                
                NotificationEntry.NotificationEntryType matchType = null;
                // Only FAULTED maps to PROCESS_FAILURE. SUCCEEDED, CANCELED and a null result all
                // map to PROCESS_SUCCESS, so matchType is never null after this point.
                if (request.getResult() == ExecutionResult.FAULTED) {
                    matchType = NotificationEntry.NotificationEntryType.PROCESS_FAILURE;
                }
                else {
                    matchType = NotificationEntry.NotificationEntryType.PROCESS_SUCCESS;
                }
                
                NotificationScheme notificationScheme = request.getProcess().getNotificationScheme();
                if (notificationScheme != null && matchType != null) {
                    log.debug("Using scheme " + notificationScheme + " for event " + event);
                    
                    Map<String, Object> context = generateContext(request);
                    notificationScheme.sendNotifications(matchType, context, 
                            getSpoolManager(), request);
                }
            } 
            finally {
                UserLookup.setUser(null);
            }
        } 
        catch (Exception e) {
            log.error("Error sending workflow notification", e);
        }
        finally {
            txman.forceEnd();
        }
    }
    
    private Map<String, Object> generateContext(ProcessRequest request) {
        Map<String, Object> context = new HashMap<String, Object>();
        
        context.put("fn", DeployTemplateHelper.getInstance());
        
        // The trace may be null. The workflowTrace key is put either way and holds null when there
        // is no trace.
        WorkflowTrace trace = getWorkflowFactory().getWorkflowTraceById(
                request.getTraceId());
        context.put("workflowTrace", trace);
        
        // The analyses need a root node. Without a trace or a root, the analysis and
        // failureAnalysis keys are absent.
        if (trace != null && trace.getRoot() != null) {
            TraceAnalyzer rootAnalyzer = 
                    TraceAnalyzerRegistry.getInstance().getAnalyzer(trace.getRoot());
            
            // The general analysis is filtered to run-process analyzers.
            List<Class<?>> baseClassList = new ArrayList<Class<?>>();
            baseClassList.add(RunProcessTraceAnalyzer.class);
            
            context.put("analysis", 
                    new FilteredAnalysis(rootAnalyzer, baseClassList));
            
            // Failure analysis is added only when the root analyzer reports failure. Its filter
            // also includes plugin-command analyzers.
            if (rootAnalyzer.isFailed()) {
                List<Class<?>> classList = new ArrayList<Class<?>>();
                classList.add(RunProcessTraceAnalyzer.class);
                classList.add(PluginCommandTraceAnalyzer.class);
                
                context.put("failureAnalysis", 
                        new FilteredFailureAnalysis(rootAnalyzer, classList));
            }
        }
        
        context.put("requestType", "processRequest");
        context.put("request", request);
        context.put("process", request.getProcess());
        context.put("properties", 
                new ProcessRequestPropertyResolver(request.getContext()));
        // These keys differ from the approval listener's: the submitter goes under user, and
        // scheduledDate holds the submitted date.
        context.put("user", request.getUser());
        context.put("externalUrl", 
                SystemConfiguration.getInstance().getExternalUserURL());
        context.put("processId", request.getId().toString());
        context.put("scheduledDate", request.getSubmittedDate());
        // Taken from the request's resource.name property.
        context.put("resourceName", request.getPropSheet().getPropValue("resource.name"));

        return context;
    }

    @Override
    public String[] getEventTypes() {
        String[] result = { GenericProcessNotificationEvent.EVENT_TYPE };
        return result;
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }
    
    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }

}
