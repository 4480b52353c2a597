/*
 * Handles ChildWorkflowNotificationEvent by sending an HTTP PUT to the event's URL. It loads the
 * property context the event names and resolves the message against it. It then fills the
 * ${p:status} and ${p:result} placeholders and sends the text as the request body. Responses with
 * a code of 400 or more are logged together with their body. The work runs as the system user
 * inside a forced transaction that is always ended, and the HTTP client is closed through its
 * factory after each send.
 */
package com.torrotix.ds.subsys.notification;

import com.torrotix.air.notification.event.NotificationEventListener;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

public class ChildWorkflowNotificationEventListener extends NotificationEventListener {

    private static final Logger log = Logger.getLogger(ChildWorkflowNotificationEventListener.class);

    @Override
    public void handleEvent(Event rawEvent) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // The cast assumes only events of the registered type arrive. A ClassCastException
                // is not among the caught exceptions, so it propagates after the user is reset and
                // forceEnd has run.
                ChildWorkflowNotificationEvent event = (ChildWorkflowNotificationEvent) rawEvent;
                
                UUID propertyContextId = event.getPropertyContextId();
                PropertyContext propertyContext =  
                    getDeployRuntimeFactory().getPropertyContextForId(propertyContextId);
                
                ExecutionStatus status = event.getStatus();
                ExecutionResult result = event.getResult();
                String url = event.getUrl();
                String message = event.getMessage();
                
                // Context resolution runs before the two replaceAll calls, so they act on the
                // resolved text. For example, if 'Run ended: ${p:result}' still holds the token
                // after resolution, it becomes 'Run ended: ' followed by the result's toString
                // text.
                message = propertyContext.getResolvedProperty(message);
                
                HttpClient http = getUDHttpClientFactory().getHttpClient();
                HttpPut method = new HttpPut(url);
                
                message = message.replaceAll("\\$\\{p:status\\}", status.toString());
                message = message.replaceAll("\\$\\{p:result\\}", result.toString());
                
                try {
                    log.debug("PUT @ " + url);
                    log.debug("Message: " + message);
                    // StringEntity uses its default charset. Its UnsupportedEncodingException,
                    // along with protocol and I/O failures from execute, is caught below and only
                    // logged.
                    method.setEntity(new StringEntity(message));
                    HttpResponse response = http.execute(method);
                    
                    int returnCode = response.getStatusLine().getStatusCode();
                    // Only codes of 400 and above count as failures. A 404 or 500 is logged with
                    // the response body, while a 200 or 302 passes silently.
                    if (returnCode >= 400) {
                        log.error("An error code was returned during child workflow put notification" +
                                " to " + url + ": " + returnCode);
                        log.error("Response: " + 
                                IO.readText(response.getEntity().getContent()));
                    }
                } 
                finally {
                    // The client is closed through the factory even when execute or reading the
                    // response throws.
                    getUDHttpClientFactory().closeClient(http);
                }
            } 
            finally {
                // The thread's user is cleared to null rather than set back to an earlier value.
                UserLookup.setUser(null);
            }
        } 
        catch (UnsupportedEncodingException e) {
            log.error("Error sending workflow notification", e);
        } 
        catch (ClientProtocolException e) {
            log.error("Error sending workflow notification", e);
        } 
        catch (IOException e) {
            log.error("Error sending workflow notification", e);
        }
        finally {
            txman.forceEnd();
        }
    }

    private UDHttpClientFactory getUDHttpClientFactory() {
        return FactoryLookup.getUDHttpClientFactory();
    }

    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        String[] result = { ChildWorkflowNotificationEvent.EVENT_TYPE };
        return result;
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }

}
