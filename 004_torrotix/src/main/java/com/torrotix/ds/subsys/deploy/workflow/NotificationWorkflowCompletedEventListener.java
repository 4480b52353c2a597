package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.Workflow;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequestStatus;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.notification.ApplicationProcessNotificationEvent;
import com.torrotix.ds.subsys.notification.GenericProcessNotificationEvent;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.EventObject;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

/**
 * Notification workflow completed event listener in order to notify
 * subscribers that the process request lifecycle completed (successfully or not).
 */
public class NotificationWorkflowCompletedEventListener 
    extends WorkflowEventListener {
    /**
     * Logger
     */
    private static final Logger log = Logger
            .getLogger(NotificationWorkflowCompletedEventListener.class);

    /**
     * Must stay fixed while instances are serialized with this value; changing it makes earlier
     * serialized listeners unreadable.
     */
    private static final long serialVersionUID = 0;

    /**
     * Property key of the request ID.
     */
    private static final String REQUEST_ID = "requestId";
    
    /**
     * Type of process.
     */
    private static final String PROCESS_TYPE = "processType";
    
    /**
     * Value of type of process when it is component process 
     */
    private static final String TYPE_COMPONENT = "componentProcess";
    
    /**
     * Value of type of process when it is application process 
     */
    private static final String TYPE_APPLICATION = "applicationProcess";
    
    /**
     * Value of type of process when it is generic process
     */
    private static final String TYPE_GENERIC = "genericProcess";
    
    /**
     *  Final status key to set on the request context.
     */
    public static final String FINAL_STATUS = "finalStatus";


    /**
     * Construct.
     */
    public NotificationWorkflowCompletedEventListener() {
    }

    /**
     * Construct listener for application process request.
     * @param request the request to listen for.
     */
    public NotificationWorkflowCompletedEventListener(
            ApplicationProcessRequest request) {
        // The request ID and process type are kept as listener properties rather than fields, and
        // onCompleted reads only these two properties.
        Check.nonNull(request, "request");
        setProperty(REQUEST_ID, request.getId().toString());
        setProperty(PROCESS_TYPE, TYPE_APPLICATION);
    }

    /**
     * Construct listener for component process request.
     * 
     * @param request the request to listen for.
     */
    public NotificationWorkflowCompletedEventListener(
            ComponentProcessRequest request) {
        Check.nonNull(request, "request");
        setProperty(REQUEST_ID, request.getId().toString());
        setProperty(PROCESS_TYPE, TYPE_COMPONENT);
    }

    /**
     * Construct listener for generic process request.
     * @param request the request to listen for.
     */
    public NotificationWorkflowCompletedEventListener(ProcessRequest request) {
        // Every request built through this constructor is treated as generic and skips the
        // property-sheet reads and HTTP calls.
        Check.nonNull(request, "request");
        setProperty(REQUEST_ID, request.getId().toString());
        setProperty(PROCESS_TYPE, TYPE_GENERIC);
    }

    /**
     * Handle completion of the process request.
     * 
     * {@inheritDoc}
     * @see com.torrotix.air.workflow.WorkflowEventListener#
     *                      onCompleted(java.util.EventObject)
     */
    @Override
    public void onCompleted(EventObject event) {
        // Only the typed constructors set these properties; a listener built with the no-argument
        // constructor has neither, so this parse cannot succeed for it.
        UUID requestId = 
                UUID.fromString(getProperty(REQUEST_ID));

        // Any type other than generic goes to the shared path, which throws for anything but
        // application or component.
        if (getProperty(PROCESS_TYPE).equals(TYPE_GENERIC)) {
            genericProcessCompleted(requestId);
        }
        else {
            appOrCompProcessCompleted(requestId, event, getProperty(PROCESS_TYPE));
        }
    }


    /**
     * Process request completed.
     * 
     * @param requestId the request ID.
     */
    private void appOrCompProcessCompleted(UUID requestId, EventObject event, String type) {
        Event notificationEvent = null;

        String url = null;
        String message = null;
        String insightsUrl = null;
        String insightsMessage = null;
        String status = null;

        // Property values are read and the final status is written inside one transaction; the
        // HTTP calls below run after it has ended and use only the strings copied out here.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        SecurityUser user = null;
        try {
            // The caller's user is saved so it can be restored in the finally block even if a
            // lookup fails, while the reads run as the system user.
            user = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {

                // Only application requests get a notification event; for component requests
                // notificationEvent stays null.
                ProcessRequestBase request = null;
                if (type.equals(TYPE_APPLICATION)) {
                    notificationEvent = new ApplicationProcessNotificationEvent(requestId);
                    request = getDeployRuntimeFactory().getApplicationProcessRequest(requestId);
                }
                else if (type.equals(TYPE_COMPONENT)) {
                    request = getDeployRuntimeFactory().getComponentProcessRequest(requestId);
                    // no notification event is created for component processes
                }
                else {
                    throw new RuntimeException("Unexpected process type: " + type);
                }

                url = 
                    request.getContext().getPropSheet()
                        .getPropValue("post-deploy-put-url");

                message = 
                    request.getContext().getPropSheet()
                        .getPropValue("post-deploy-message");
                insightsUrl = 
                        request.getContext().getPropSheet()
                            .getPropValue("insights-post-deploy-put-url");
    
                insightsMessage = 
                        request.getContext().getPropSheet()
                            .getPropValue("insights-post-deploy-message");
                // The final status is stored on the request's property sheet before commit, so it
                // is written only if the whole block succeeds.
                status = getStatus(event);
                request.getContext().getPropSheet().setPropValue(FINAL_STATUS, status);

                // Only the plain message has its property references resolved; the insights
                // message is sent exactly as stored.
                if (!StringUtils.isEmpty(message)) {
                    message =
                        request.getContext()
                            .getResolvedProperty(message);
                }

                // Commit is reached only when every read and write above succeeds; otherwise the
                // transaction is ended without it.
                txman.commit();
            }
            finally {
                UserLookup.setUser(user);
            }
        }
        finally {
            txman.end();
        }

        // send the plain post-deploy message
        if (url != null && message != null 
                && url.trim().length() > 0 
                && message.trim().length() > 0) {
            try {
                HttpClient http = getUDHttpClientFactory().getHttpClient();
                HttpPut method = new HttpPut(url);

                try {
                    method.setEntity(new StringEntity(message));

                    // A non-2xx status is raised as a RuntimeException, which is caught and
                    // logged below so the insights PUT and the notification event still run.
                    HttpResponse response = http.execute(method);

                    int code = response.getStatusLine().getStatusCode();
                    if (code < 200 || code > 299) {
                        throw new RuntimeException("HTTP status code " + code
                            + " for URL " + url + " when sending "
                            + "workflow completion notification");
                    }
                }
                finally {
                    // The client is closed even when execute throws or the status check fails.
                    getUDHttpClientFactory().closeClient(http);
                }
            }
            catch (ClientProtocolException e) {
                log.error("Error sending put method at end of application process!", e);
            }
            catch (UnsupportedEncodingException e) {
                log.error("Error sending put method at end of application process!", e);
            }
            catch (IOException e) {
                log.error("Error sending put method at end of application process!", e);
            }
            catch (RuntimeException e) {
                log.error("Error sending put method at end of application process!", e);
            }
        }
        // send the insights message as JSON
        if (insightsUrl != null && insightsMessage != null 
                && insightsUrl.trim().length() > 0 
                && insightsMessage.trim().length() > 0) {
            try {
                HttpClient http = 
                        UDHttpClientFactory.getInstance().getHttpClient();
                HttpPut method = new HttpPut(insightsUrl);
                
                try {
                    // This body is labelled as UTF-8 JSON, unlike the plain message above.
                    method.setEntity(new StringEntity(insightsMessage, 
                            ContentType.create("application/json", "UTF-8")));
                    
                    HttpResponse response = http.execute(method);
    
                    int code = response.getStatusLine().getStatusCode();
                    if (code < 200 || code > 299) {
                        throw new RuntimeException("HTTP status code " + code 
                            + " for URL " + insightsUrl + " when sending "
                            + "workflow completion notification");
                    }
                }
                finally {
                    UDHttpClientFactory.getInstance().closeClient(http);
                }
            }
            catch (Exception e) {
                log.error("Error sending insights put method at end of application process!", e);
            }
        }
        
        // Finally sends api/notification event;  notificationEvent is set in first if-block above
        NotificationService.getInstance().sendEvent(notificationEvent);
    }

    /**
     * Lookup the UDHttpClientFactory
     * @return the UDHttpClientFactory
     */
    private UDHttpClientFactory getUDHttpClientFactory() {
        return FactoryLookup.getUDHttpClientFactory();
    }
    
    /**
     * Process generic process request completed.
     * 
     * @param requestId the request ID.
     */
    private void genericProcessCompleted(UUID requestId) {
        Event event = new GenericProcessNotificationEvent(requestId);
        NotificationService.getInstance().sendEvent(event);
    }
    
    /**
     * Get the request status text for the workflow's execution result.
     * @param event the completion event
     * @return the status text
     */
    public String getStatus(EventObject event) {
        // A null event or a source that is not a Workflow counts as FAULTED, which becomes the
        // FAILURE status text.
        ExecutionResult result = ExecutionResult.FAULTED;
        Object source = (event != null) ? event.getSource() : null;
        if (source != null && source instanceof Workflow) {
            Workflow workflow = (Workflow) source;
            result = workflow.getExecutionResult();
        }
        ApplicationProcessRequestStatus processResult = 
                getProcessRequestStatusForExecutionResult(result);
        return processResult.getText();
    }

    
    /**
     * @param result the workflow execution result
     * @return the matching process request status
     */
    private ApplicationProcessRequestStatus getProcessRequestStatusForExecutionResult(
            ExecutionResult result) {
        // We cannot use the Enum's name because they don't match identically with
        // the permissable values for the application process request.
        switch (result) {
            // FAULTED and COMPENSATED both map to FAILURE, so the resulting text does not tell
            // them apart.
            case FAULTED:
                return ApplicationProcessRequestStatus.FAILURE;
            case SUCCEEDED:
                return ApplicationProcessRequestStatus.SUCCESS;
            case CANCELED:
                return ApplicationProcessRequestStatus.CANCELLED;
            case COMPENSATED:
                return ApplicationProcessRequestStatus.FAILURE;
            case NONE:
                return ApplicationProcessRequestStatus.UNKNOWN;
            // A workflow that never started reports SCHEDULED.
            case UNINITIALIZED:
                return ApplicationProcessRequestStatus.SCHEDULED;
            default:
                throw new IllegalStateException("Recieved unknown enum value for case statement: "
                        + result);
        }
    }
    

    
    /**
     * Lookup the DeployRuntimeFactory
     * @return the DeployRuntimeFactory
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
}
