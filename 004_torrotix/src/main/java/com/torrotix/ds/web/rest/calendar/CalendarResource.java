/*
 * Holds static helpers that render recurring calendar entries, blackouts and errors as JSON. The
 * class is mapped at /calendar but declares no request methods. Blackouts are enriched with the
 * environment and application of the calendar they belong to, found through the calendar factory.
 */
package com.torrotix.ds.web.rest.calendar;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.calendar.entity.Blackout;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.config.EnvironmentResource;

import java.util.Collection;

import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/calendar")
public class CalendarResource {
    
    @Context
    UriInfo uriInfo;

    /**
     * The "recurring" event type separates these from one-off entries. Unlike
     * CalendarEntryResource, the calendar ids are included in the same object instead of a
     * separate linked level.
     */
    public static JSONObject entryToJSON(RecurringEntry entry)
            throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", entry.getId())
            .put("eventType", "recurring")
            .put("name", entry.getName())
            .put("scheduledDate", entry.getScheduledDate().getTime());

        JSONArray calendarIds = new JSONArray();
        
        for (Calendar calendar : entry.getCalendars()) {
            calendarIds.put(calendar.getId());
        }
        
        result.put("calendarIds", calendarIds);
    
        return result;
    }

    public static JSONObject blackoutToJSON(Blackout blackout)
            throws Exception {
        JSONObject blackoutJson = new JSONObject();
    
        // Start and end dates are epoch milliseconds from Date.getTime().
        blackoutJson
            .put("id", blackout.getId())
            .put("calendarId", blackout.getCalendar().getId())
            .put("name", blackout.getName())
            .put("startDate", blackout.getStartDate().getTime())
            .put("endDate", blackout.getEndDate().getTime());
        
        // Environment and application are added only when the calendar factory maps the blackout's
        // calendar to an environment. Both are rendered at the BASIC level.
        Environment environment = getCalendarFactory().getEnvironmentForCalendar(blackout.getCalendar());
        
        if (environment != null) {
            blackoutJson.put("environment", EnvironmentResource.getInstance().toJSON(environment, JSONOutputType.BASIC));
            blackoutJson.put("application", ApplicationResource.getInstance().toJSON(environment.getApplication(), JSONOutputType.BASIC));
        }
        
        return blackoutJson;
    }

    /**
     * Output order follows the collection's iteration order, and an empty collection gives an
     * empty array.
     */
    public static JSONArray blackoutsToJSON(Collection<Blackout> blackouts)
            throws Exception {
        JSONArray blackoutsJson = new JSONArray();
        
        for (Blackout blackout : blackouts) {
            blackoutsJson.put(blackoutToJSON(blackout));
        }
        
        return blackoutsJson;
    }

    public static JSONObject errorToJSON(Throwable error)
            throws JSONException {
        JSONObject errorJson = new JSONObject();
        // The Throwable object itself is stored under "error", not its message. How it appears in
        // the output depends on how JSONObject writes a non-JSON value.
        errorJson.put("error", error);
        return errorJson;
    }

    private static CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }
}
