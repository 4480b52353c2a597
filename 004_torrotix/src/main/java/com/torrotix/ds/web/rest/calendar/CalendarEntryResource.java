/*
 * Serves REST endpoints under /calendar/entry to read, reschedule and remove single calendar
 * entries, and renders an entry as JSON. An entry's event data is a JSON string holding either an
 * application or a component process request id under fixed keys. getExtendedJSON, saveEntry and
 * deleteEntry each parse that string to find the request. The two write operations take the
 * request's environment and assert read and execute rights on it before changing the entry. Output
 * is split into basic fields, linked calendar ids and extended request details, and getEntry asks
 * the inherited toJSON for all of them.
 */
package com.torrotix.ds.web.rest.calendar;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.runtime.ComponentProcessRequestResource;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/calendar/entry")
public class CalendarEntryResource extends AbstractResource<CalendarEntry> {
    
    /**
     * Each call creates a new instance. The class has no fields, so any instance behaves the same.
     */
    public static CalendarEntryResource getInstance() {
        return new CalendarEntryResource();
    }
    
    @Override
    protected JSONObject getBasicJSON(CalendarEntry entry) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", entry.getId());
        // The fixed "entry" event type separates one-off entries from the "recurring" ones
        // rendered by CalendarResource.
        result.put("eventType", "entry");
        result.put("name", entry.getName());
        // Written as epoch milliseconds from Date.getTime(), the same unit saveEntry expects back
        // in its "date" field.
        result.put("scheduledDate", entry.getScheduledDate().getTime());
        result.put("fired", entry.isFired());
        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(CalendarEntry entry) throws Exception {
        JSONObject result = new JSONObject();

        JSONArray calendarIds = new JSONArray();
        
        // Only calendar ids are listed. An entry on no calendars gives an empty array.
        for (Calendar calendar : entry.getCalendars()) {
            calendarIds.put(calendar.getId());
        }
        
        result.put("calendarIds", calendarIds);

        return result;
    }
    
    @Override
    protected JSONObject getExtendedJSON(CalendarEntry entry) 
            throws Exception {
        JSONObject result = new JSONObject();
        
        //event data may have an application process request id or a component process request id so we'll deal with both
        JSONObject eventJson = new JSONObject(entry.getEventData());
        
        // The application request id is tested first, so if both ids are present only the
        // application request is described.
        UUID applicationProcessRequestId = JSONUtilities.getUUIDFromJsonObject(eventJson, "activity.app.request.id");
        UUID componentProcessRequestId = JSONUtilities.getUUIDFromJsonObject(eventJson, "activity.comp.request.id");
        
        if (applicationProcessRequestId != null) {
            JSONObject requestJson = ApplicationProcessRequestResource.getInstance().restoreToJSON(applicationProcessRequestId, JSONOutputType.BASIC, JSONOutputType.LINKED);
            
            // userName is read with opt, so a missing value does not throw. environment,
            // application and applicationProcess use get, which throws JSONException if the
            // restored request lacks them. snapshot and approval are copied only when present.
            result.put("userName", requestJson.opt("userName"));
            
            if (requestJson.has("snapshot")) {
                result.put("snapshot", requestJson.get("snapshot"));
            }
            
            result.put("environment", requestJson.get("environment"));
            result.put("application", requestJson.get("application"));
            result.put("applicationProcess", requestJson.get("applicationProcess"));
                        
            if (requestJson.has("approval")) {
                result.put("approval", requestJson.get("approval"));
            }
            
        } else if (componentProcessRequestId != null) {
            // This mirrors the application branch, except that component and componentProcess are
            // required, while version is optional and no snapshot is copied.
            JSONObject requestJson = ComponentProcessRequestResource.getInstance().restoreToJSON(componentProcessRequestId, JSONOutputType.BASIC, JSONOutputType.LINKED);
            
            result.put("userName", requestJson.opt("userName"));
            
            result.put("environment", requestJson.get("environment"));
            result.put("application", requestJson.get("application"));
            result.put("component", requestJson.get("component"));
            
            if (requestJson.has("version")) {
                result.put("version", requestJson.get("version"));
            }
            
            result.put("componentProcess", requestJson.get("componentProcess"));
                        
            if (requestJson.has("approval")) {
                result.put("approval", requestJson.get("approval"));
            }
        }
        
        // Event data carrying neither id yields an empty extended object.
        return result;
    }
    
    @GET
    @Path("/{entryId}")
    @Produces("application/json")
    public JSONObject getEntry(
            @PathParam("entryId") UUID entryId) 
        throws Exception {
        
        // Loads the entry by path id and renders every output level through the inherited toJSON.
        CalendarEntry entry = getCalendarFactory().getEntryById(entryId);
        
        return toJSON(entry, JSONOutputType.ALL);
    }
    
    @PUT
    @Produces("application/json")
    public JSONObject saveEntry(
            String input) 
        throws Exception {

        //entries cannot be created with this service call. we're only using this service to "update" versions for the specified
        //component versions for the calendar entry request
        JSONObject submittedJson = new JSONObject(input);
        
        // date is read before the existing id is checked. On the update path it is dereferenced
        // with longValue() further down, so it must be supplied there.
        Long date = JSONUtilities.getLongFromJsonObject(submittedJson, "date");

        CalendarEntry entry = null;
        Environment environment = null;
        
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        
        // Without existingId, execution falls through to the exception at the end. This call only
        // reschedules existing entries and rewrites their version selectors.
        if (existingId != null) {
            entry = getCalendarFactory().getEntryById(existingId);
            
            JSONObject eventDataJson = new JSONObject(entry.getEventData());
            
            //check for an application process request id
            UUID applicationProcessRequestId = JSONUtilities.getUUIDFromJsonObject(eventDataJson, "activity.app.request.id");
            
            if (applicationProcessRequestId != null) {
                ApplicationProcessRequest applicationProcessRequest = getDeployRuntimeFactory().getApplicationProcessRequest(applicationProcessRequestId);
                List<VersionSelector> selectors = applicationProcessRequest.getVersionSelectorList();
                JSONArray versions = submittedJson.getJSONArray("versions");
                environment = applicationProcessRequest.getEnvironment();
                
                //assumptions:  versions and existingSelectors are the same size and in the same order
                for (int i = 0; i < versions.length(); i++) {
                    JSONObject version = versions.getJSONObject(i);
                    VersionSelector selector = selectors.get(i);
                    selector.setComponent(ComponentResource.getInstance().restore(UUID.fromString(version.getString("componentId"))));
                    selector.setValue(version.getString("versionSelector"));
                }
            }
            
            //check if instead there is a component process request id
            UUID componentProcessRequestId = JSONUtilities.getUUIDFromJsonObject(eventDataJson, "activity.comp.request.id");

            // For a component request, the user must also be able to read the environment's
            // application. That is asserted before the shared environment checks below.
            if (componentProcessRequestId != null) {
                ComponentProcessRequest componentProcessRequest = getDeployRuntimeFactory().getComponentProcessRequest(componentProcessRequestId);
                
                environment = componentProcessRequest.getEnvironment();
                
                Application application = environment.getApplication();
                
                application.assertRead();
            }
            
            // One of the two branches above has to have set environment, which means the entry's
            // event data must carry one of the two request ids.
            environment.assertRead(); //This assert throws if the user is not authorized
            environment.assertExecute(); //This assert throws if the user is not authorized

            // date is epoch milliseconds compared against the current time. Any earlier instant is
            // rejected, while one equal to now is not "before" and passes.
            Date dateObject = new Date(date.longValue());
            
            if (dateObject.before(new Date()))
                throw new TranslatableException("Cannot schedule a process to run before the current time.");
            
            // The entry is changed in place and returned in the inherited default JSON shape.
            entry.setScheduledDate(date);
            
            return toJSON(entry);
        }
        
        throw new TranslatableException("Cannot create new entries with this service.");
    }

    @DELETE
    @Path("/{entryId}")
    @Produces("application/json")
    public JSONObject deleteEntry(
            @PathParam("entryId") UUID entryId) 
        throws Exception {
        CalendarEntry entry = getCalendarFactory().getEntryById(entryId);
        
        JSONObject jsonEventData = new JSONObject(entry.getEventData());
        
        Environment environment = null;
        if (jsonEventData != null) {
            // The branch is chosen by key presence with has(), and the application request key is
            // checked first.
            if (jsonEventData.has("activity.app.request.id")) {
                UUID applicationProcessRequestId = JSONUtilities.getUUIDFromJsonObject(jsonEventData, "activity.app.request.id");
                
                ApplicationProcessRequest applicationProcessRequest = getDeployRuntimeFactory().getApplicationProcessRequest(applicationProcessRequestId);
                
                //in this case there should always be an environment
                environment = applicationProcessRequest.getEnvironment();
            } else if (jsonEventData.has("activity.comp.request.id")) {
                UUID compProcessRequestId = JSONUtilities.getUUIDFromJsonObject(jsonEventData, "activity.comp.request.id");
                
                ComponentProcessRequest compProcessRequest = getDeployRuntimeFactory().getComponentProcessRequest(compProcessRequestId);
                
                //in this case there should always be an environment
                environment = compProcessRequest.getEnvironment();
                Application application = environment.getApplication();
                
                application.assertRead();
            }
            
            // As in saveEntry, execution reaches here only with environment set, so the event data
            // must contain one of the two keys.
            environment.assertRead(); //This assert throws if the user is not authorized
            environment.assertExecute(); //This assert throws if the user is not authorized
    
            // The boolean from the factory chooses between deleting the entry outright and keeping
            // it detached from its calendars.
            boolean requestDeleted = getCalendarFactory().deleteRequestsForCalendarEntry(entry);
    
            //if the requests were deleted then go ahead and delete the entry
            if (requestDeleted) {
                getCalendarFactory().deleteCalendarEntry(entry);
            } else {
                //otherwise dissociate the entry from all calendars and mark it fired
                List<Calendar> calendars = entry.getCalendars();
                
                for (Calendar calendar : calendars) {
                    entry.removeCalendar(calendar);
                }
                
                entry.setFired(true);
            }
        }
        
        // Success returns an empty JSON object. Authorization failures and lookups surface as
        // thrown exceptions instead.
        return new JSONObject();
    }
    
    /**
     * Factories are fetched from FactoryLookup on each call rather than held in fields.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }
}
