/*
 * Sends e-mail notifications when an approval finishes. handleEvent loads the approval named by
 * the event and picks a completed or failed entry type. It finds the environment through the
 * application or component process request whose id is stored in the approval's property sheet. If
 * that environment's application has a notification scheme, it sends the notifications once with
 * the application and once with the environment as target. generateContext repeats the same
 * request lookup to build the template variables. All of this runs as the system user inside a
 * forced transaction, and the caller's user is put back afterward.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.spooler.EmailSpoolManager;
import com.torrotix.air.notification.event.NotificationEventListener;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.notification.helpers.ProcessRequestPropertyResolver;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ApprovalCompletedEvent;
import com.torrotix.ds.subsys.task.domain.ApprovalTask;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ApprovalCompletedEventListener extends NotificationEventListener {
    /**
     * Messages are logged under the UDeployServer logger category, not under this class.
     */
    private static final Logger log = Logger.getLogger(UDeployServer.class);

    /**
     * Resolved once per listener instance and shared by handleEvent and generateContext to load
     * process requests.
     */
    private final DeployRuntimeFactory deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();

    public void handleEvent(Event event) {
        // Wraps the raw event so its approval id can be read.
        ApprovalCompletedEvent approvalEvent = new ApprovalCompletedEvent(event);

        // forceBegin opens the transaction the lookups run in. forceEnd in the outer finally
        // closes it whether or not the commit below was reached, so any exception leaves the work
        // uncommitted.
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // The caller's user is saved and the system user installed for the lookups. The inner
            // finally restores the saved user even on failure, and it does so before the commit.
            SecurityUser user = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                UUID approvalId = approvalEvent.getApprovalId();
                Approval approval = getTaskFactory().getApprovalForId(approvalId);

                NotificationEntry.NotificationEntryType notificationType = NotificationEntry.NotificationEntryType.APPROVAL_COMPLETED;
                // The type stays APPROVAL_COMPLETED unless the approval reports failure, in which
                // case it becomes APPROVAL_FAILED.
                if (approval.isFailed()) {
                    notificationType = NotificationEntry.NotificationEntryType.APPROVAL_FAILED;
                }

                Environment environment;

                PropSheet propSheet = approval.getPropSheet();
                // The property sheet records which kind of request the approval belongs to. If
                // both ids are set, the application request wins. If neither is set, the handler
                // throws, so nothing is sent or committed. A malformed id makes UUID.fromString
                // throw IllegalArgumentException.
                String appRequestIdString = propSheet.getPropValue("activity.app.request.id");
                String compRequestIdString = propSheet.getPropValue("activity.comp.request.id");

                if (appRequestIdString != null) {
                    UUID appRequestId = UUID.fromString(appRequestIdString);
                    ApplicationProcessRequest appRequest = deployRuntimeFactory
                            .getApplicationProcessRequest(appRequestId);

                    environment = appRequest.getEnvironment();

                }
                else if (compRequestIdString != null) {
                    UUID compRequestId = UUID.fromString(compRequestIdString);
                    ComponentProcessRequest compRequest = deployRuntimeFactory
                            .getComponentProcessRequest(compRequestId);

                    environment = compRequest.getEnvironment();

                }
                else {
                    throw new RuntimeException(
                            "Neither an application process request nor a "
                                    + "component process request were given for an approval activity.");
                }

                Application application = environment.getApplication();

                NotificationScheme notificationScheme = application.getNotificationScheme();
                // If the application has no scheme, nothing is sent, but the transaction is still
                // committed.
                if (notificationScheme != null) {
                    Map<String, Object> context = generateContext(approval);
                    EmailSpoolManager spoolManager = getSpoolManager();

                    try {
                        // The same type and context are sent twice. A NotificationException from
                        // the first call skips the second call and is only logged. Other
                        // exceptions propagate and prevent the commit.
                        notificationScheme.sendNotifications(notificationType, context, spoolManager, application);
                        notificationScheme.sendNotifications(notificationType, context, spoolManager, environment);
                    }
                    catch (NotificationException e) {
                        log.error("Error sending notification on " + notificationType, e);
                    }
                }
            }
            finally {
                UserLookup.setUser(user);
            }

            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }

    /**
     * Builds the template variables for a notification. It repeats handleEvent's lookup of the
     * request named in the property sheet, with the same precedence. It adds keys specific to the
     * kind of request: appRequest, an optional snapshot and the request's tasks, or compRequest
     * and its tasks. The shared keys fn, environment, application, requester, scheduledDate,
     * processId (the id string from the sheet), requestType, properties and externalUrl follow.
     */
    private Map<String, Object> generateContext(Approval approval) {

        Map<String, Object> result = new HashMap<String, Object>();

        result.put("approval", approval);

        Environment environment;
        SecurityUser requester;
        Date scheduledDate = null;
        String processId = null;
        String requestType = null;
        ProcessRequestBase request = null;

        PropSheet propSheet = approval.getPropSheet();
        String appRequestIdString = propSheet.getPropValue("activity.app.request.id");
        String compRequestIdString = propSheet.getPropValue("activity.comp.request.id");

        if (appRequestIdString != null) {
            processId = appRequestIdString;
            requestType = "applicationProcessRequest";

            UUID appRequestId = UUID.fromString(appRequestIdString);
            ApplicationProcessRequest appRequest = deployRuntimeFactory.getApplicationProcessRequest(appRequestId);
            request = appRequest;

            result.put("appRequest", appRequest);
            environment = appRequest.getEnvironment();

            // snapshot is put only when present, so for a request without one templates find no
            // snapshot key at all.
            Snapshot snapshot = appRequest.getSnapshot();
            if (snapshot != null) {
                result.put("snapshot", snapshot);
            }

            requester = appRequest.getUser();
            // Precondition: the request must have a calendar entry, since it is dereferenced
            // directly.
            scheduledDate = appRequest.getCalendarEntry().getScheduledDate();

            // tasks come from the approval reached through the request, not from the approval
            // passed in.
            List<ApprovalTask> taskList = appRequest.getApproval().getTaskList();
            result.put("tasks", taskList);
        }
        else if (compRequestIdString != null) {
            processId = compRequestIdString;
            requestType = "componentProcessRequest";

            UUID compRequestId = UUID.fromString(compRequestIdString);
            ComponentProcessRequest compRequest = deployRuntimeFactory.getComponentProcessRequest(compRequestId);
            request = compRequest;

            result.put("compRequest", compRequest);
            environment = compRequest.getEnvironment();

            requester = compRequest.getUser();
            scheduledDate = compRequest.getCalendarEntry().getScheduledDate();

            List<ApprovalTask> taskList = compRequest.getApproval().getTaskList();
            result.put("tasks", taskList);
        }
        else {
            throw new RuntimeException("Neither an application process request nor a "
                    + "component process request were given for an approval.");
        }

        result.put("fn", DeployTemplateHelper.getInstance());
        result.put("environment", environment);
        result.put("application", environment.getApplication());
        result.put("requester", requester);
        result.put("scheduledDate", scheduledDate);
        result.put("processId", processId);
        result.put("requestType", requestType);
        // request cannot be null here because the branch without an id throws. The resolver wraps
        // the request's property context for use in templates.
        result.put("properties", new ProcessRequestPropertyResolver(request.getContext()));
        result.put("externalUrl", SystemConfiguration.getInstance().getExternalUserURL());

        return result;
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        // The single event type name this listener reports to the notification framework.
        String[] result = { "uDeploy.ApprovalCompleted" };
        return result;
    }

    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
}
