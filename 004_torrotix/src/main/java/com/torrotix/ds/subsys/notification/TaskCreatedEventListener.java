/*
 * Emails a task's eligible users when a task is created. handleEvent loads the task by the event's
 * id and collects distinct non-empty addresses. It fills a template context whose keys depend on
 * the task kind and on the kind of deploy or process request the task points to. It then renders
 * the task's named multi-section template into one email for all recipients and hands it to the
 * spool manager. The work runs in a forced transaction as the system user, and both are cleared in
 * finally blocks. Only NotificationException is caught, so other failures propagate to the caller.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.TemplatedEmailMessage;
import com.torrotix.air.notification.event.NotificationEventListener;
import com.torrotix.air.notification.template.MultiSectionTemplate;
import com.torrotix.air.notification.template.TemplateLoader;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.notification.helpers.ProcessRequestPropertyResolver;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.ApplicationTask;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ApprovalTask;
import com.torrotix.ds.subsys.task.domain.ComponentTask;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskCreatedEvent;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Handles notifying users when a task has been created
 */
public class TaskCreatedEventListener extends NotificationEventListener {

    /** log4j Logger instance */
    private static final Logger log = Logger.getLogger(TaskCreatedEventListener.class);

    @Override
    public void handleEvent(Event event) {
        // Wraps the raw event so the task id can be read from it.
        TaskCreatedEvent taskEvent = new TaskCreatedEvent(event);

        if (log.isDebugEnabled()) {
            log.debug("Handling event " + event);
        }

        // Created outside the transaction but filled only when at least one recipient address
        // exists.
        Map<String, Object> context = new HashMap<String, Object>();

        TxManager txman = UDTxManagerLookup.get();
        // Paired with forceEnd in the outer finally, so the transaction closes even if an
        // exception escapes.
        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            try {
                Task task = getTaskFactory().getTaskForId(taskEvent.getTaskId());
                List<SecurityUser> users = task.getEligibleUsers();
                if (log.isDebugEnabled()) {
                    log.debug("Sending notification to users: " + users);
                }

                if (users != null && !users.isEmpty()) {
                    // A set, so users sharing an address produce one To entry, and users whose
                    // email is empty are skipped; for example, three users with "a", "a" and no
                    // address give one recipient.
                    Set<String> recipients = new HashSet<String>();
                    for (SecurityUser user : users) {
                        if (!StringUtil.isEmpty(user.getEmail())) {
                            recipients.add(user.getEmail());
                        }
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("Sending notification to: " + recipients);
                    }

                    // When no eligible user has an address, nothing is sent and no warning is
                    // logged, but the transaction is still committed below.
                    if (!recipients.isEmpty()) {
                        // Holds the full eligible-user list, including users without an address.
                        context.put("users", users);
                        context.put("event", taskEvent);
                        context.put("externalUrl", SystemConfiguration.getInstance().getExternalUserURL());

                        // Adds one role per role id per resource, in iteration order; a role named
                        // under two resources appears twice.
                        List<Role> roles = new ArrayList<Role>();
                        for (String resourceId : task.getResourceIds()) {
                            for (String roleId : task.getRoleIdsForResource(resourceId)) {
                                Role role = SecurityConfiguration.getRoleFactory().getRoleById(roleId);
                                roles.add(role);
                            }
                        }

                        context.put("roles", roles);
                        String templateName = null;
                        ProcessRequestBase request = null;
                        ProcessRequest processRequest = null;

                        // Component and application tasks supply both the request and the template
                        // name. Approval tasks resolve their request through the runtime factory.
                        // Any other task reads the template name and a process request id from its
                        // property sheet.
                        if (task instanceof ComponentTask) {
                            ComponentTask componentTask = (ComponentTask)task;
                            request = componentTask.getComponentProcessRequest();
                            templateName = componentTask.getNotificationTemplateName();
                            context.put("component", componentTask.getComponent());
                        }
                        else if (task instanceof ApplicationTask) {
                            ApplicationTask applicationTask = (ApplicationTask)task;
                            request = applicationTask.getApplicationProcessRequest();
                            templateName = applicationTask.getNotificationTemplateName();
                        }
                        else if (task instanceof ApprovalTask) {
                            ApprovalTask approvalTask = (ApprovalTask) task;
                            templateName = approvalTask.getNotificationTemplateName();

                            // Approval tasks without their own template fall back to this fixed
                            // name.
                            if (templateName == null) {
                                templateName = "ApprovalCreated";
                            }

                            Approval approval = approvalTask.getApproval();
                            request = getDeployRuntimeFactory().getProcessRequestForApproval(approval);
                            context.put("component", approvalTask.getComponent());
                            context.put("approval", approval);
                            context.put("taskType", approvalTask.getTaskType());
                        }
                        else {
                            PropSheet propSheet = task.getPropSheet();
                            templateName = propSheet.getPropValue("templateName");
                            String requestIdString = propSheet.getPropValue("processRequestId");
                            // Without a processRequestId the context gets no request values at
                            // all. A malformed id makes UUID.fromString throw
                            // IllegalArgumentException, which is not caught here.
                            if (requestIdString != null) {
                                UUID requestId = UUID.fromString(requestIdString);
                                processRequest = ProcessRequestFactory.getInstance().getProcessRequest(requestId);
                                context.put("processRequest", processRequest);
                                context.put("properties", new ProcessRequestPropertyResolver(processRequest.getContext()));
                                context.put("task", task);
                            }
                        }

                        String requestType = null;
                        Snapshot snapshot = null;
                        // Only application requests carry a snapshot, so "snapshot" is absent for
                        // component and approval-resolved component requests.
                        if (request instanceof ApplicationProcessRequest) {
                            ApplicationProcessRequest applicationProcessRequest = (ApplicationProcessRequest)request;
                            snapshot = applicationProcessRequest.getSnapshot();
                            requestType = "applicationProcessRequest";
                            context.put("appRequest", applicationProcessRequest);
                            context.put("processName", applicationProcessRequest.getApplicationProcess().getName());
                            context.put("process", applicationProcessRequest.getApplicationProcess());
                        }
                        else if (request instanceof ComponentProcessRequest) {
                            requestType = "componentProcessRequest";
                            ComponentProcessRequest componentProcessRequest = (ComponentProcessRequest)request;
                            context.put("processName", componentProcessRequest.getComponentProcess().getName());
                            context.put("process", componentProcessRequest.getComponentProcess());
                        }

                        if (snapshot != null) {
                            context.put("snapshot", snapshot);
                        }

                        // request is set only in the typed branches and processRequest only in the
                        // property-sheet branch, so at most one of these blocks runs. If request
                        // is neither an application nor a component request, "requestType" is
                        // stored as null.
                        if (request != null) {
                            context.put("requestType", requestType);
                            context.put("application", request.getApplication());
                            context.put("processId", request.getId().toString());
                            // Deploy requests take their date from the calendar entry, while plain
                            // process requests below use the submitted date.
                            context.put("scheduledDate", request.getCalendarEntry().getScheduledDate());
                            context.put("user", request.getUser());
                            context.put("environment", request.getEnvironment());
                            context.put("properties", new ProcessRequestPropertyResolver(request.getContext()));
                        }
                        else if (processRequest != null) {
                            context.put("requestType", "processRequest");
                            context.put("process", processRequest.getProcess());
                            context.put("processId", processRequest.getId().toString());
                            // Same resource key the process-start listener puts in its context.
                            context.put("resourceName", processRequest.getPropSheet().getPropValue("resource.name"));
                            context.put("user", processRequest.getUser());
                            context.put("scheduledDate", processRequest.getSubmittedDate());
                        }

                        // True for null or "", so a task with no template selected sends nothing
                        // while the transaction still commits.
                        if (StringUtils.isEmpty(templateName)) {
                            if (log.isTraceEnabled()) {
                                log.trace("Not sending notifications, because no notification template selected for this task");
                            }
                        }
                        else {
                            try {
                                TemplateLoader templateLoader = NotificationConfig.getInstance().getTemplateLoader();
                                MultiSectionTemplate template = templateLoader.getMultiSectionTemplateByName(templateName);
                                // One message is built for all recipients, each added as a To
                                // address.
                                TemplatedEmailMessage email = new TemplatedEmailMessage(template, context);
                                for (String recipient : recipients) {
                                    email.addToRecipient(recipient);
                                }
                                if (log.isDebugEnabled()) {
                                    log.debug("Sending email to spooler: " + email);
                                }
                                getSpoolManager().send(email);
                            }
                            catch (NotificationException e) {
                                log.error("Could not send email to " + recipients.size() + " addresses.", e);
                            }
                        }
                    }
                }
                else {
                    // Reached when the task reports a null or empty list of eligible users.
                    log.warn("Received a task created event and found no users to complete it: " + taskEvent.getTaskId());
                }

                txman.commit();
            }
            finally {
                // Runs before forceEnd, so the system user is cleared before the transaction
                // closes.
                UserLookup.setUser(null);
            }
        }
        finally {
            txman.forceEnd();
        }

        if (log.isDebugEnabled()) {
            log.debug("Handled event " + event);
        }
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        // Must match the event type the spooler dispatches for created tasks.
        String[] result = { "DeployServer.TaskCreated" };
        return result;
    }

    /**
     * Looked up on each call rather than cached in a field.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
}
