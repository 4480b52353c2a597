/*
 * Serves the REST endpoints under /deploy/schedule that build calendar views for a time window,
 * move scheduled entries, and create, move or delete blackouts. Each calendar GET turns its
 * millisecond path values into Dates. It takes its entries from getJsonEntries and pairs them with
 * blackouts serialized by CalendarResource. getJsonEntries gathers component and application
 * requests, keeps those whose environment the user may read, marks execute permission, and appends
 * expanded recurring instances from getRecurringEntryChildren. Blackout edits go through
 * CalendarFactory after an "Edit Basic Settings" check on the environment that owns the calendar.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.calendar.CalendarException;
import com.torrotix.ds.subsys.calendar.entity.Blackout;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.CalendarViewAppRequest;
import com.torrotix.ds.subsys.deploy.runtime.CalendarViewCompRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.SnapshotParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.rest.calendar.CalendarEntryResource;
import com.torrotix.ds.web.rest.calendar.CalendarResource;
import com.torrotix.ds.web.rest.calendar.RecurringEntryResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.rest.config.VersionResource;
import com.torrotix.security.Action;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/deploy/schedule")
public class ScheduleResource {
    /**
     * Only used by getRecurringEntryChildren, to record recurring entries skipped on a
     * SecurityException.
     */
    private static final Logger log = Logger.getLogger(ScheduleResource.class);
    
    @Context 
    UriInfo uriInfo;
    
    /**
     * Unscoped view: passes a null calendar to getJsonEntries, and takes blackouts from the
     * factory's date lookup rather than from one calendar.
     */
    @GET 
    @Path("/calendar/{fromTime}/{toTime}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getCalendar( 
            @PathParam("fromTime") Long fromTime,
            @PathParam("toTime") Long toTime) 
            throws Exception {
        JSONObject calendarJson = new JSONObject();
        
        // Both times are epoch milliseconds; for example, 0 maps to the epoch itself. A null Long
        // would fail on unboxing here.
        Date fromDate = new Date(fromTime);
        Date toDate = new Date(toTime);
       
        JSONArray entriesJsonArray = getJsonEntries(null, fromTime, toTime);
        List<Blackout> blackouts = CalendarFactory.getInstance().getBlackoutsByDate(fromDate, toDate);
        JSONArray blackoutsJsonArray = CalendarResource.blackoutsToJSON(blackouts);
        
        calendarJson.put("entries", entriesJsonArray);
        calendarJson.put("blackouts", blackoutsJsonArray);
        
        return calendarJson;
    }
    
    /**
     * Entries and blackouts both come from the snapshot's own calendar only.
     */
    @GET 
    @Path("/calendar/snapshot/{snapshotId}/{fromTime}/{toTime}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSnapshotCalendar( 
            @PathParam("snapshotId") SnapshotParam snapshotParam,
            @PathParam("fromTime") Long fromTime,
            @PathParam("toTime") Long toTime) 
            throws Exception {
        JSONObject calendarJson = new JSONObject();
        
        Snapshot snapshot = snapshotParam.getValue();
        
        Date fromDate = new Date(fromTime);
        Date toDate = new Date(toTime);
        
        Calendar calendar = snapshot.getCalendar();
        
        JSONArray entries = getJsonEntries(calendar, fromTime, toTime);

        // The same window drives both the entry query and the blackout query, so the two halves of
        // the response cover identical time.
        JSONArray blackouts = CalendarResource.blackoutsToJSON(calendar.getBlackouts(fromDate, toDate));

        calendarJson.put("entries", entries);
        calendarJson.put("blackouts", blackouts);
        
        return calendarJson;
    }
    
    /**
     * Entries come from the application's calendar, but blackouts are widened to every environment
     * of the application.
     */
    @GET 
    @Path("/calendar/application/{applicationId}/{fromTime}/{toTime}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplicationCalendar( 
            @PathParam("applicationId") ApplicationParam applicationParam,
            @PathParam("fromTime") Long fromTime,
            @PathParam("toTime") Long toTime) 
            throws Exception {
        JSONObject calendarJson = new JSONObject();
        
        Application application = applicationParam.getValue();
        
        Date fromDate = new Date(fromTime);
        Date toDate = new Date(toTime);
        
        Calendar calendar = application.getCalendar();
        
        JSONArray entries = getJsonEntries(calendar, fromTime, toTime);

        JSONArray blackouts = CalendarResource.blackoutsToJSON(calendar.getBlackouts(fromDate, toDate));
        
        // Environment blackouts are appended to the application's list without de-duplication, in
        // environment-list order.
        for (Environment environment : application.getEnvironmentList()) {
            Calendar envCal = environment.getCalendar();
            List<Blackout> envBlackouts = envCal.getBlackouts(fromDate, toDate);
            
            for (Blackout blackout : envBlackouts) {
                blackouts.put(CalendarResource.blackoutToJSON(blackout));
            }
        }

        calendarJson.put("entries", entries);
        calendarJson.put("blackouts", blackouts);
        
        return calendarJson;
    }
    
    /**
     * Shares the application prefix with getApplicationCalendar but has two segments after it
     * instead of three, so the templates do not collide. The result lists the versions a recurring
     * entry's stored event data selects, each serialized BASIC and LINKED.
     */
    @GET 
    @Path("/calendar/application/{recurringId}/versions")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getRecurringEntryVersions(
            @PathParam("recurringId") UUID id) 
            throws Exception {
        JSONObject calendarJson = new JSONObject();
        
        JSONArray results = new JSONArray();
        List<Version> resultList = new ArrayList<Version>();
        
        RecurringEntry entry = CalendarFactory.getInstance().getRecurringEntryById(id);
        // The event data must be JSON text with an environmentId string; getString throws a
        // JSONException when that key is absent.
        JSONObject eventJson = new JSONObject(entry.getEventData());
        
        Environment env = EnvironmentResource.getInstance().restore(UUID.fromString(eventJson.getString("environmentId")));
        
        // The stored "versions" value may be an array of selector objects or an object of id
        // arrays; the checks below treat a null from either helper as "not that shape".
        JSONArray versionArray = JSONUtilities.getJsonArrayFromJsonObject(eventJson, "versions");
        JSONObject versionObject = JSONUtilities.getJsonObjectFromJsonObject(eventJson, "versions");
        
        // Both shapes at once is rejected outright, so at most one branch below fills resultList.
        if (versionArray != null && versionObject != null) {
            throw new TranslatableException(
                    "Attempting to retrieve Application Process Request "
                    + "Versions Failed: The stored versions JSON claims to "
                    + "be both a JSONArray and a JSONObject."
            );
        }
        
        // If neither shape is present, resultList stays empty and the response carries an empty
        // "versions" array.
        if (versionArray != null) {
            resultList = getRecurringEntryVersionsFromArray(versionArray, env);
        }
        
        if (versionObject != null) {
            resultList = getRecurringEntryVersionsFromObject(versionObject);
        }
        
        for (Version version : resultList) {
            JSONObject versionJson = VersionResource.getInstance().toJSON(
                version,
                JSONOutputType.BASIC,
                JSONOutputType.LINKED
            );
            
            results.put(versionJson);
        }
        
        calendarJson.put("versions", results);
        
        return calendarJson;
    }

    /**
     * Handles the object shape: every key maps to an array of version id strings, and the keys
     * themselves are ignored. Ids are looked up one by one, with no de-duplication. For example,
     * two ids under one key plus one of them repeated under another key yield three list entries,
     * with the repeated version appearing twice. An id that is not a UUID makes UUID.fromString
     * throw.
     */
    private List<Version> getRecurringEntryVersionsFromObject(JSONObject versionObject) throws JSONException {
    	List<Version> resultList = new ArrayList<Version>();
        Iterator<String> keys = versionObject.keys();
        
        while (keys.hasNext()) {
            String key = keys.next();
            
            JSONArray versions = versionObject.getJSONArray(key);
            
            for (int i = 0; i < versions.length(); i++) {
                String versionId = versions.getString(i);
                Version version = DeployConfigFactory.getInstance().getVersionForId(UUID.fromString(versionId));
                resultList.add(version);
            }
        }
        
        return resultList;
    }

    /**
     * Handles the array shape: each element names a componentId and a versionSelector of the form
     * kind or kind/argument. Dispatch is on the kind. A version is added only if the list does not
     * already contain it, so the order of first appearance is kept. Unrecognized kinds add
     * nothing, and a kind that needs an argument but has none throws
     * ArrayIndexOutOfBoundsException.
     */
    private List<Version> getRecurringEntryVersionsFromArray(JSONArray versionArray, Environment env) throws JSONException {
        List<Version> resultList = new ArrayList<Version>();
        
        for (int i = 0; i < versionArray.length(); i++) {
            // Re-parsing from toString accepts both a nested JSONObject and a string holding JSON
            // text as an element.
            JSONObject versionSelector = new JSONObject(versionArray.get(i).toString());
            Component component = ComponentResource.getInstance().restore(UUID.fromString(versionSelector.getString("componentId")));
            
            // "latestWithStatus/Approved" splits to the parts latestWithStatus and Approved, while
            // "latestVersion" yields a single part. A status name that itself contains a slash is
            // cut at its first segment.
            String[] selectorParts = versionSelector.getString("versionSelector").split("/");
            
            // Takes the first element of the component's version list as the latest; an empty list
            // contributes nothing.
            if (selectorParts[0].equals("latestVersion")) {
                List<Version> versionList = component.getVersionList();
                
                if (versionList.size() > 0) {
                    Version version = versionList.get(0);
                    
                    if (!resultList.contains(version)) {
                      resultList.add(version);
                    }
                }
                
            } else if (selectorParts[0].equals("latestWithStatus")) {
                String statusName = selectorParts[1];
                Status status = StatusFactory.getInstance().getVersionStatus(statusName);
                Version version = component.getLatestVersionWithStatus(status);
                
                // The result is re-checked with hasStatus, so a returned version lacking the
                // status is dropped.
                if (version != null && version.hasStatus(status)) {
                    if (!resultList.contains(version)) {
                      resultList.add(version);
                    }
                }
                
            } else if (selectorParts[0].equals("allWithStatus")) {
                // Every version of the component that carries the named status is added, each
                // re-checked with hasStatus.
                String statusName = selectorParts[1];
                Status status = StatusFactory.getInstance().getVersionStatus(statusName);
                List<Version> versionList = component.getVersionsWithStatus(status);
                
                for (Version version : versionList) {
                    if (version.hasStatus(status)) {
                        if (!resultList.contains(version)) {
                          resultList.add(version);
                        }
                    }
                }
                
            } else if (selectorParts[0].equals("allInEnvironment") || selectorParts[0].equals("reverseAllInEnvironment")) {
                // Both kinds draw from the environment's desired inventory rather than from the
                // component's version list. They keep the entries whose status string equals the
                // argument and resolve each one through VersionParam, and this method treats the
                // two kinds identically.
                String statusName = selectorParts[1];

                List<DesiredInventoryEntry> inventoryList = env.getDesiredInventory();
                
                for (DesiredInventoryEntry desiredEntry : inventoryList) {
                    if (desiredEntry.getStatus().equals(statusName)) {
                        VersionParam versionParam = new VersionParam(desiredEntry.getVersionId());
                        Version version = versionParam.getValue();
                        
                        if (!resultList.contains(version)) {
                          resultList.add(version);
                        }
                    }
                }
                
            } else if (selectorParts[0].equals("version")) {
                // an id, else the component's version of that name, as the request's selector reads it
                List<Version> selected = new VersionSelector(env, component, versionSelector.getString("versionSelector"),
                    null).getVersionList();
                
                // Only the first version VersionSelector returns is used, and the full unsplit
                // selector string is what it receives.
                if (!selected.isEmpty() && !resultList.contains(selected.get(0))) {
                  resultList.add(selected.get(0));
                }
            }
        }
        
        return resultList;
    }
    
    /**
     * The only view that passes true for includeAllComponentRequests; every other view passes
     * false through the three-argument overload.
     */
    @GET 
    @Path("/calendar/component/{componentId}/{fromTime}/{toTime}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getComponentCalendar( 
            @PathParam("componentId") ComponentParam componentParam,
            @PathParam("fromTime") Long fromTime,
            @PathParam("toTime") Long toTime) 
            throws Exception {
        JSONObject calendarJson = new JSONObject();
        
        Component component = componentParam.getValue();
        
        Date fromDate = new Date(fromTime);
        Date toDate = new Date(toTime);

        Calendar calendar = component.getCalendar();
        
        JSONArray entries = getJsonEntries(calendar, fromTime, toTime, true);

        JSONArray blackouts = CalendarResource.blackoutsToJSON(calendar.getBlackouts(fromDate, toDate));
        
        calendarJson.put("entries", entries);
        calendarJson.put("blackouts", blackouts);
        
        return calendarJson;
    }
    
    /**
     * Entries and blackouts come from the environment's own calendar only.
     */
    @GET 
    @Path("/calendar/environment/{environmentId}/{fromTime}/{toTime}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getEnvironmentCalendar( 
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("fromTime") Long fromTime,
            @PathParam("toTime") Long toTime) 
            throws Exception {
        JSONObject calendarJson = new JSONObject();
        
        Environment environment = environmentParam.getValue();
        Calendar calendar = environment.getCalendar();
        
        Date fromDate = new Date(fromTime);
        Date toDate = new Date(toTime);
        
        List<Blackout> blackouts = new ArrayList<Blackout>();
        blackouts.addAll(calendar.getBlackouts(fromDate, toDate));
       
        JSONArray entriesJsonArray = getJsonEntries(calendar, fromTime, toTime);
        
        JSONArray blackoutsJsonArray = CalendarResource.blackoutsToJSON(blackouts);
        
        calendarJson.put("entries", entriesJsonArray);
        calendarJson.put("blackouts", blackoutsJsonArray);
        
        return calendarJson;
    }
    
    /**
     * Treats the target instant as a zero-length window on every calendar the entry belongs to.
     * Any blackout found there is returned under "blackouts" and the entry is left unchanged.
     * Otherwise the entry is rescheduled and an empty object is returned, so callers tell success
     * from refusal by whether that key is present.
     */
    @GET 
    @Path("/entry/{entryId}/moveTo/{time}")
    public JSONObject moveProcess( 
            @PathParam("entryId") UUID entryId,
            @PathParam("time") Long time)
            throws Exception {
        JSONObject result = new JSONObject();
        JSONArray blackoutJsonArray = new JSONArray();
        
        Date date = new Date(time);
        
        CalendarEntry entry = CalendarFactory.getInstance().getEntryById(entryId);
        for (Calendar calendar : entry.getCalendars()) {
            List<Blackout> blackouts = calendar.getBlackouts(date, date);
            
            for (Blackout blackout : blackouts) {
                blackoutJsonArray.put(CalendarResource.blackoutToJSON(blackout));
            }
        }
        
        // Blackouts from all calendars are collected before deciding, so one calendar with a
        // blackout is enough to block the move.
        if (blackoutJsonArray.length() > 0) {
            result.put("blackouts", blackoutJsonArray);
        } else {
            entry.setScheduledDate(time);
        }
        
        return result;
    }
    
    /**
     * Same check-then-move rule as moveProcess, applied to a recurring entry's own scheduled date.
     */
    @GET 
    @Path("/recurring/{entryId}/moveTo/{time}")
    public JSONObject moveRecurringEntry( 
            @PathParam("entryId") UUID entryId,
            @PathParam("time") Long time)
            throws Exception {
        JSONObject result = new JSONObject();
        JSONArray blackoutJsonArray = new JSONArray();
        
        Date date = new Date(time);
        
        RecurringEntry entry = CalendarFactory.getInstance().getRecurringEntryById(entryId); 
        for (Calendar calendar : entry.getCalendars()) {
            List<Blackout> blackouts = calendar.getBlackouts(date, date);
            
            for (Blackout blackout : blackouts) {
                blackoutJsonArray.put(CalendarResource.blackoutToJSON(blackout));
            }
        }
        
        if (blackoutJsonArray.length() > 0) {
            result.put("blackouts", blackoutJsonArray);
        } else {
            entry.setScheduledDate(time);
        }
        
        return result;
    }
    
    /**
     * Upserts a blackout from a JSON body holding calendarId, name, startDate, endDate and an
     * optional blackoutId. The response is empty on success, or carries "errmsg" when creation
     * raises a CalendarException. An edit keeps the blackout on its existing calendar, and the
     * calendarId only gates the first permission check.
     */
    @PUT
    @Path("/blackout")
    public JSONObject scheduleBlackout(String input)
            throws Exception{
        JSONObject result = new JSONObject();
        
        JSONObject submittedJson = new JSONObject(input);
        
        UUID calendarId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "calendarId");
        
        Calendar calendar = CalendarFactory.getInstance().getCalendarById(calendarId);
        Environment environment = CalendarFactory.getInstance().getEnvironmentForCalendar(calendar);
        // This permission check runs before any other field is read or any change is made.
        environment.assertAction("Edit Basic Settings");
        
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        
        Long startDateMilliseconds = JSONUtilities.getLongFromJsonObject(submittedJson, "startDate");
        Date startDate = new Date(startDateMilliseconds);
        
        Long endDateMilliseconds = JSONUtilities.getLongFromJsonObject(submittedJson, "endDate");
        Date endDate = new Date(endDateMilliseconds);
        
        UUID blackoutId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "blackoutId");
        
        // A missing blackoutId means a new blackout is created on calendarId; otherwise the named
        // blackout is edited in place.
        if (blackoutId == null) {
            try {                
                calendar.createBlackout(name, startDate, endDate);
            } catch (CalendarException e) {
                // Creation failures are reported in the body instead of being thrown, so the call
                // still answers normally; the edit branch has no such catch.
                result.put("errmsg", e.getMessage());
            }
        } else {
            Blackout blackout = CalendarFactory.getInstance().getBlackoutById(blackoutId);
            Environment blackoutEnvironment = CalendarFactory.getInstance().getEnvironmentForCalendar(blackout.getCalendar());
            // An edit therefore needs the permission on both the submitted calendar's environment
            // and the blackout's own calendar's environment.
            blackoutEnvironment.assertAction("Edit Basic Settings");
            blackout.setName(name);
            blackout.setStartDate(startDateMilliseconds);
            blackout.setEndDate(endDateMilliseconds);
        }
        
        return result;
    }
    
    /**
     * Sets both ends of the blackout after the permission check and returns its updated JSON. No
     * overlap check is made, unlike entry moves.
     */
    @GET
    @Path("/blackout/{blackoutId}/moveTo/{startTime}/{endTime}")
    public JSONObject moveBlackout(
            @PathParam("blackoutId") UUID blackoutId,
            @PathParam("startTime") Long startTime,
            @PathParam("endTime") Long endTime)
            throws Exception {        
        Blackout blackout = CalendarFactory.getInstance().getBlackoutById(blackoutId);
        Environment environment = CalendarFactory.getInstance().getEnvironmentForCalendar(blackout.getCalendar());
        environment.assertAction("Edit Basic Settings");
        blackout.setStartDate(startTime);
        blackout.setEndDate(endTime);
        return CalendarResource.blackoutToJSON(blackout);
    }
    
    /**
     * Resolves the owning environment through the blackout's calendar and checks the permission
     * before deleting. Success answers 200 with no body.
     */
    @DELETE 
    @Path("/blackout/{blackoutId}")
    public Response deleteBlackout(
            @PathParam("blackoutId") UUID blackoutId) 
            throws Exception {        
        
        Blackout blackout = CalendarFactory.getInstance().getBlackoutById(blackoutId);
        Calendar calendar = blackout.getCalendar();
        
        Environment environment = CalendarFactory.getInstance().getEnvironmentForCalendar(calendar);
        environment.assertAction("Edit Basic Settings");
        
        CalendarFactory.getInstance().deleteBlackout(blackout);
        
        return Response.ok().build();
    }
    
    /**
     * The default view excludes the extra component requests that only the component calendar asks
     * for.
     */
    private JSONArray getJsonEntries(Calendar calendar, Long fromTime, Long toTime) throws Exception {
        return getJsonEntries(calendar, fromTime, toTime, false);
    }

    /**
     * Builds one array ordered as component requests, then application requests, then recurring
     * instances. A null calendar means no calendar scope for the request queries and all recurring
     * entries up to toTime. Requests in environments the user cannot read are dropped. Application
     * requests and recurring parents carry an executeEnvironment flag.
     */
    private JSONArray getJsonEntries(Calendar calendar, Long fromTime, Long toTime, Boolean includeAllComponentRequests) throws Exception {
        List<CalendarViewCompRequest> compRequests = DeployRuntimeFactory.getInstance()
                .getCalendarViewCompRequests(fromTime, toTime, calendar, includeAllComponentRequests);        
        List<CalendarViewAppRequest> appRequests = DeployRuntimeFactory.getInstance()
                .getCalendarViewAppRequests(fromTime, toTime, calendar);
        
        // Collects distinct environment resource ids across both request kinds, so each permission
        // query runs once over a set instead of per request.
        Set<String> envSecResourceIdSet = new HashSet<String>();
        for (CalendarViewAppRequest appRequest : appRequests) {
            envSecResourceIdSet.add(appRequest.getEnvironmentSecResourceId());
        }
        for (CalendarViewCompRequest compRequest : compRequests) {
            envSecResourceIdSet.add(compRequest.getEnvironmentSecResourceId());
        }

        Action environmentRead = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(Environment.class);
        Set<String> readableEnvironmentResourceIds = SecuritySchemaHelper.getInstance().getResourceIdSetUserHasActionTo(environmentRead, new ArrayList<String>(envSecResourceIdSet));
        
        Action environmentExecute = SecuritySchemaHelper.getInstance().getExecuteActionForSecuredClass(Environment.class);
        // Execute permission is asked only for readable ids, so the execute set is always a subset
        // of the readable set.
        Set<String> executableResourceIds = SecuritySchemaHelper.getInstance().getResourceIdSetUserHasActionTo(environmentExecute, new ArrayList<String>(readableEnvironmentResourceIds));
        
        // Filter out entries that the user does not have permission to see.
        // Note: Cannot modify the lists directly while looping over these.
        List<CalendarViewCompRequest> securityFilteredCompRequests = new ArrayList<CalendarViewCompRequest>();
        for (CalendarViewCompRequest compRequest : compRequests) {
            if (readableEnvironmentResourceIds.contains(compRequest.getEnvironmentSecResourceId())) {
                securityFilteredCompRequests.add(compRequest);
            }
        }
        // Replacing the list instead of removing from it avoids modifying the list while iterating
        // it.
        compRequests = securityFilteredCompRequests;
        
        List<CalendarViewAppRequest> securityFilteredAppRequests = new ArrayList<CalendarViewAppRequest>();
        for (CalendarViewAppRequest appRequest : appRequests) {
            if (readableEnvironmentResourceIds.contains(appRequest.getEnvironmentSecResourceId())) {
                securityFilteredAppRequests.add(appRequest);
            }
        }
        appRequests = securityFilteredAppRequests;
        
        JSONArray entriesJsonArray = new JSONArray();
        
        // Component entries carry no executeEnvironment flag; only application entries and
        // recurring parents get one.
        for (CalendarViewCompRequest compRequest : compRequests) {
            entriesJsonArray.put(
                    CalendarViewCompRequestResource.getInstance()
                    .toJSON(
                            compRequest,
                            JSONOutputType.BASIC, 
                            JSONOutputType.LINKED));
        }
        
        for (CalendarViewAppRequest appRequest : appRequests) {
            JSONObject appEntryJson = CalendarViewAppRequestResource.getInstance()
                    .toJSON(
                            appRequest, 
                            JSONOutputType.BASIC, 
                            JSONOutputType.LINKED);
            // For example, a request whose environment id is readable but not in the execute set
            // gets executeEnvironment false.
            appEntryJson.put("executeEnvironment", executableResourceIds.contains(appRequest
                    .getEnvironmentSecResourceId()));
            entriesJsonArray.put(appEntryJson);
        }
        
        Date fromDate = new Date(fromTime);
        Date toDate = new Date(toTime);
                
        List<RecurringEntry> recurringEntries = null;
        
        // Without a calendar, recurring entries scheduled from the epoch through toDate are taken.
        // With one, the calendar's whole recurring list is used. In both cases getInstances
        // narrows them to the window.
        if (calendar == null) {
            recurringEntries = 
                    CalendarFactory.getInstance().getRecurringEntriesByDate(new Date(0), toDate);
        } else {
            recurringEntries = calendar.getRecurringEntryList();
        }
        
        // The execute set is passed only for tagging; visibility of recurring entries is decided
        // inside that method.
        JSONArray recurringEntriesJson = getRecurringEntryChildren(recurringEntries, fromDate, toDate, executableResourceIds);
        for (int i = 0; i < recurringEntriesJson.length(); i++) {
            entriesJsonArray.put(recurringEntriesJson.get(i));
        }
        
        return entriesJsonArray;
    }
    
    /**
     * Expands each recurring entry into its instances inside the window. Each emitted instance is
     * a copy of the parent's full JSON overlaid with the instance's own fields, then marked
     * locked, typed "child" and linked to the parent. A SecurityException while building one entry
     * skips that entry only, while the others continue.
     */
    private JSONArray getRecurringEntryChildren(List<RecurringEntry> recurringEntries, Date fromDate, Date toDate, Set<String> executableResourceIds) throws Exception {
        JSONArray entriesJsonArray = new JSONArray();
        
        for (RecurringEntry recurringEntry : recurringEntries) {
            // Computed outside the try, so a failure here aborts the whole call instead of
            // skipping one entry.
            List<CalendarEntry> childEntryList = recurringEntry.getInstances(fromDate, toDate);
            
            try {
                JSONObject recurringEntryJson = RecurringEntryResource.getInstance().toJSON(recurringEntry, JSONOutputType.ALL);
                JSONObject eventJson = new JSONObject(recurringEntry.getEventData());
                String envIDString = JSONUtilities.getStringFromJsonObject(eventJson, "environmentId");
                // An empty or missing environmentId leaves the executeEnvironment key off the
                // parent and its children.
                if (!StringUtils.isEmpty(envIDString)) {
                    Environment env = EnvironmentResource.getInstance().restore(UUID.fromString(envIDString));
                    recurringEntryJson.put("executeEnvironment", executableResourceIds.contains(env.getSecurityResourceId()));
                }
                
                for (CalendarEntry childEntry : childEntryList) {
                    // The instance falling on the recurring entry's own scheduled date is
                    // excluded. For example, an entry whose own date and one later occurrence are
                    // both in the window yields one child.
                    if (!childEntry.getScheduledDate().equals(recurringEntry.getScheduledDate())) {
                        JSONObject childEntryJson = CalendarEntryResource.getInstance().toJSON(childEntry);
                        // Copying through toString gives each child an independent object, so its
                        // overrides never leak into the shared parent JSON that is nested below.
                        JSONObject finalChildJson = new JSONObject(recurringEntryJson.toString());
                        
                        Iterator<?> childEntryKeys = childEntryJson.keys();
                        while(childEntryKeys.hasNext()) {
                            String key = (String) childEntryKeys.next();
                            // Instance fields overwrite parent fields of the same name, so values
                            // such as the scheduled date come from the instance.
                            finalChildJson.put(key, childEntryJson.get(key));
                        }
                        
                        finalChildJson.put("parent", recurringEntryJson);
                        finalChildJson.put("locked", true);
                        finalChildJson.put("eventType", "child");
                        
                        entriesJsonArray.put(finalChildJson);
                    }
                }
            } catch (SecurityException e) {
                log.debug("Security error reading a recurring entry " + recurringEntry, e);
            }
        }
        
        return entriesJsonArray;
    }
}
