/*
 * Handles calendar events of type "Deployment" and picks one path by which property the event
 * carries. An application request id comes first, then a component request id, then an application
 * id for a recurring entry. Each path runs in a forced transaction and logs any failure instead of
 * rethrowing it. Existing requests are queued with DeployService only after their transaction has
 * ended, and recurring entries are submitted as a new application process request.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DeployCalendarEventListener 
implements EventListener {
    private static final Logger log = Logger.getLogger(DeployCalendarEventListener.class);
    
    public static final String EVENT_TYPE = "Deployment";

    private final DeployRuntimeFactory deployRuntimeFactory;
    private final CalendarFactory calendarFactory;
    
    public DeployCalendarEventListener() {
        super();
        this.deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
        this.calendarFactory = FactoryLookup.getCalendarFactory();
    }
    

    public Criteria[] getCriteria() {
        return null;
    }

    public String[] getEventTypes() {
        String[] result = { EVENT_TYPE };
        return result;
    }

    public void handleEvent(Event event) {
        // Only one branch runs. An event with both request ids is handled as an application
        // request.
        String appRequestIdString = event.getString("activity.app.request.id");
        String compRequestIdString = event.getString("activity.comp.request.id");
        String applicationIdString = event.getString("applicationId");
        
        if (appRequestIdString != null) {
            log.debug("Found an application process request ID: Submitting app request.");
            // A malformed id makes UUID.fromString throw here, outside any catch, so the exception
            // leaves handleEvent.
            UUID requestId = UUID.fromString(appRequestIdString);
            queueAppRequest(requestId);
        }
        else if (compRequestIdString != null) {
            log.debug("Found a component process request ID: Submitting comp request.");
            UUID requestId = UUID.fromString(compRequestIdString);
            queueCompRequest(requestId);
        }
        else if (applicationIdString != null) {
            log.debug("Found original request data for a recurring app entry. Submitting.");
            UUID applicationId = UUID.fromString(applicationIdString);
            submitRecurringAppRequest(applicationId, event.getProperties());
        }
        else {
            log.error("Received a calendar event without a relevant request ID property.");
            log.debug(event.getProperties().toString());
        }
    }

    private void queueAppRequest(UUID requestId) {
        ApplicationProcessRequest appRequest = null;
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // The request is loaded as the system user, and the inner finally clears that user
            // even if the load fails. The read check then runs as the request's own user.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                appRequest = this.deployRuntimeFactory.getApplicationProcessRequest(requestId);
            } finally {
                UserLookup.setUser(null);
            }
            UserLookup.setUser(appRequest.getUser());
            appRequest.assertRead();
            txman.commit();
        }
        catch (Throwable e) {
            // Any failure, including a null request making getUser() throw, clears the request so
            // it is not queued.
            appRequest = null;
            log.error(e, e);
        }
        finally {
            txman.forceEnd();
        }
        
        // Queueing happens after the transaction has ended, and only if the load returned a
        // request and the read check passed.
        if (appRequest != null) {
            DeployService.getInstance().queueRequest(appRequest);
        }
    }
    
    private void queueCompRequest(UUID requestId) {
        ComponentProcessRequest compRequest = null;
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            
            // No user is set on this path, so the load runs as whatever user is current on this
            // thread. On failure compRequest stays null and nothing is queued.
            compRequest = this.deployRuntimeFactory.getComponentProcessRequest(requestId);

            txman.commit();
        }
        catch (Throwable e) {
            log.error(e, e);
        }
        finally {
            txman.forceEnd();
        }
        
        if (compRequest != null) {
            DeployService.getInstance().queueRequest(compRequest);
        }
    }

    private void submitRecurringAppRequest(UUID applicationId, JSONObject requestJson) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            try {
                // A missing "userId" is rethrown as a RuntimeException. The outer catch logs it,
                // and nothing is submitted.
                String userId = requestJson.getString("userId");
                UserLookup.setUserById(userId);
            }
            catch (JSONException e) {
                throw new RuntimeException(e);
            }
            
            // A missing or malformed "calEntryId" throws here and is logged by the outer catch.
            String calendarEntryIdString = requestJson.getString("calEntryId");
            UUID calendarEntryId = UUID.fromString(calendarEntryIdString);
            
            RecurringEntry entry = this.calendarFactory.getRecurringEntryById(calendarEntryId);
            
            // The event's own JSON properties are changed in place: "date" is set to the recurring
            // entry's scheduled time before they are submitted.
            requestJson.put("date", entry.getScheduledDate().getTime());
            
            ApplicationParam appParam = new ApplicationParam(applicationId.toString());
            // The event properties become the request body, and the current time is passed as the
            // submission date.
            ApplicationResource.getInstance().submitProcessRequest(appParam, requestJson, new Date());
            // Reached only if the submission did not throw. Otherwise the transaction ends without
            // commit.
            txman.commit();
        }
        catch (Throwable t) {
            log.error(t, t);
        }
        finally {
            txman.forceEnd();
        }
    }

}
