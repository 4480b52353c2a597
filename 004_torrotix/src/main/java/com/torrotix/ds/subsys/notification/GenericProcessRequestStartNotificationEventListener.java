/*
 * Sends process-started notifications when a generic process request begins, using the
 * notification scheme attached to the request's process. handleEvent opens a forced transaction
 * and runs as the system user, then builds a template context from the request with
 * generateContext. It passes that context to the scheme together with the spool manager. The user
 * is cleared and the transaction ended on every exit path, and any exception is logged rather than
 * rethrown.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.event.NotificationEventListener;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.notification.helpers.ProcessRequestPropertyResolver;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class GenericProcessRequestStartNotificationEventListener extends NotificationEventListener {

    private static final Logger log = Logger.getLogger(GenericProcessRequestStartNotificationEventListener.class);

    @Override
    public void handleEvent(Event event) {
        TxManager txman = UDTxManagerLookup.get();
        // Paired with forceEnd in the outer finally, so the transaction is closed even when commit
        // is never reached.
        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // If an event of another class arrives, this cast throws ClassCastException, which
                // the outer catch logs.
                GenericProcessRequestStartNotificationEvent processEvent = (GenericProcessRequestStartNotificationEvent)event;
                ProcessRequest request = processEvent.getProcessRequest();
                NotificationEntry.NotificationEntryType matchType = NotificationEntry.NotificationEntryType.PROCESS_STARTED;
                NotificationScheme notificationScheme = request.getProcess().getNotificationScheme();
                // matchType is a fixed constant, so only the scheme can be null here; with no
                // scheme nothing is sent, but the transaction is still committed.
                if (notificationScheme != null && matchType != null) {
                    log.debug("Using scheme " + notificationScheme + " for event " + event);
                    Map<String, Object> context = generateContext(request);
                    notificationScheme.sendNotifications(matchType, context, getSpoolManager(), request);
                }
                // Reached only when sending did not throw; on failure the catch logs and forceEnd
                // closes the transaction without this commit.
                txman.commit();
            }
            finally {
                // Runs before the outer catch, so the thread never keeps the system user after an
                // error.
                UserLookup.setUser(null);
            }
        }
        catch (Exception e) {
            log.error("Error sending workflow notification", e);
        }
        finally {
            txman.forceEnd();
        }
        return;
    }

    /**
     * Builds the map of named values that the scheme's templates can reference. The scheduled date
     * here is the request's submitted date, and the resource name comes from the request's
     * "resource.name" property.
     */
    private Map<String, Object> generateContext(ProcessRequest request) {
        Map<String, Object> context = new HashMap<String, Object>();

        context.put("requestType", "processRequest");
        context.put("fn", DeployTemplateHelper.getInstance());
        context.put("request", request);
        context.put("process", request.getProcess());
        context.put("properties", new ProcessRequestPropertyResolver(request.getContext()));
        context.put("user", request.getUser());
        context.put("externalUrl", SystemConfiguration.getInstance().getExternalUserURL());
        context.put("processId", request.getId().toString());
        context.put("scheduledDate", request.getSubmittedDate());
        context.put("resourceName", request.getPropSheet().getPropValue("resource.name"));
        return context;
    }

    @Override
    public String[] getEventTypes() {
        // Must match the type name of the event this listener casts to in handleEvent.
        String[] result = { "GenericProcessRequestStartNotificationEvent" };
        return result;
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

}
