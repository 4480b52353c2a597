/*
 * Exposes recurring calendar entries over REST: three JSON builders render an entry at increasing
 * depth, and the DELETE and PUT endpoints load an entry by id, check permissions on the
 * environment named in its stored event data and on that environment's application, and then
 * delete or update it. Event data is kept on the entity as a JSON string. The extended view parses
 * that string and rewrites its versions into one flat array with component details, accepting both
 * an array form and a keyed-object form. The PUT endpoint only edits existing entries, and it
 * replaces the stored versions wholesale with what the client sends.
 */
package com.torrotix.ds.web.rest.calendar;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.web.rest.config.ApplicationProcessResource;
import com.torrotix.ds.web.rest.config.ApplicationResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.user.UserResource;

import java.util.Iterator;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Provides REST access to {@link RecurringEntry} data.
 */
@Path("/calendar/recurring")
public class RecurringEntryResource extends AbstractResource<RecurringEntry> {

    /**
     * Returns a new resource on each call rather than a shared one.
     */
    public static RecurringEntryResource getInstance() {
        return new RecurringEntryResource();
    }

    /**
     * @return The {@link ApplicationProcessFactory}
     */
    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    @Override
    protected JSONObject getBasicJSON(RecurringEntry entry) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", entry.getId());
        result.put("eventType", "recurring");
        result.put("name", entry.getName());
        // The date goes out as the numeric getTime() value, in the same form as the Long that
        // saveRecurringEntry reads from the "date" field.
        result.put("scheduledDate", entry.getScheduledDate().getTime());
        result.put("recurrencePattern", entry.getRecurrencePattern());
        return result;
    }

    @Override
    protected JSONObject getLinkedJSON(RecurringEntry entry) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray calendarIds = new JSONArray();
        // The linked view carries only calendar ids, not nested calendar JSON.
        for (Calendar calendar : entry.getCalendars()) {
            calendarIds.put(calendar.getId());
        }
        result.put("calendarIds", calendarIds);
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(RecurringEntry entry) throws Exception {
        JSONObject result = new JSONObject();
        String eventData = entry.getEventData();
        // The stored event data is parsed on every request, so a malformed string fails the whole
        // extended rendering.
        JSONObject eventJson = new JSONObject(eventData);
        JSONArray versionsArrayWithNames = new JSONArray();
        // Each helper is asked for its own type under the same "versions" key. Both returning
        // something is treated as corrupt stored data and fails the request, while neither
        // returning something leaves the output versions array empty.
        JSONArray versionsArray = JSONUtilities.getJsonArrayFromJsonObject(eventJson, "versions");
        JSONObject versionsObject = JSONUtilities.getJsonObjectFromJsonObject(eventJson, "versions");
        if (versionsArray != null && versionsObject != null) {
            throw new RuntimeException("Attempting to retrieve RecurringEntry Json Failed:  The stored versions JSON claims to be both a JSONArray and a JSONObject.");
        }
        if (versionsArray != null) {
            for (int i = 0; i < versionsArray.length(); i++) {
                // Array form: each element already carries componentId and its selector, and the
                // component JSON is added to that same element. An element without componentId
                // makes getString throw.
                JSONObject selectorJson = versionsArray.getJSONObject(i);
                Component component = ComponentResource.getInstance().restore(
                        UUID.fromString(selectorJson.getString("componentId")));
                selectorJson.put("component", ComponentResource.getInstance().toJSON(component));
                versionsArrayWithNames.put(selectorJson);
            }
        }

        if (versionsObject != null) {
            // Object form: keys are component UUID strings, and a key that is not a UUID makes
            // UUID.fromString throw.
            Iterator<String> keys = versionsObject.keys();
            while (keys.hasNext()) {
                String componentId = keys.next();
                Component component = ComponentResource.getInstance().restore(UUID.fromString(componentId));
                JSONArray versions = versionsObject.optJSONArray(componentId);
                // If the value is not an array, it is read as a single selector string and copied
                // through unchanged.
                if (versions == null) { //older format specified a single existing version record
                    JSONObject selectorJson = new JSONObject();
                    selectorJson.put("componentId", componentId);
                    selectorJson.put("versionSelector", versionsObject.getString(componentId));
                    selectorJson.put("component", ComponentResource.getInstance().toJSON(component));
                    versionsArrayWithNames.put(selectorJson);
                } else { // newer format can specify multiple Versions
                    // Each listed version becomes its own selector with a "Version/" prefix. For
                    // example, ["a","b"] under one component id yields two entries, "Version/a"
                    // and "Version/b", and both carry the same component JSON.
                    for (int i = 0; i < versions.length(); i++) {
                        JSONObject selectorJson = new JSONObject();
                        selectorJson.put("componentId", componentId);
                        selectorJson.put("versionSelector", "Version/".concat(versions.getString(i)));
                        selectorJson.put("component", ComponentResource.getInstance().toJSON(component));
                        versionsArrayWithNames.put(selectorJson);
                    }
                }
            }
        }

        // Only the parsed copy gets the rewritten versions. The entity's stored event data string
        // is left as it was.
        eventJson.put("versions", versionsArrayWithNames);
        result.put("eventData", eventJson);
        
        // Environment is optional here. The application comes from the environment, not from the
        // event data, and the application process is looked up only when an environment is
        // present.
        UUID environmentId = JSONUtilities.getUUIDFromJsonObject(eventJson, "environmentId");
        if (environmentId != null) {
            Environment environment = EnvironmentResource.getInstance().restore(environmentId);
            Application application = environment.getApplication();
            result.put("environment", EnvironmentResource.getInstance().toJSON(environment));
            result.put("application", ApplicationResource.getInstance().toJSON(application));
            UUID applicationProcessId = JSONUtilities.getUUIDFromJsonObject(eventJson, "applicationProcessId");
            if (applicationProcessId != null) {
                ApplicationProcess applicationProcess = getApplicationProcessFactory()
                        .getApplicationProcessForId(applicationProcessId);
                result.put("applicationProcess", ApplicationProcessResource.getInstance()
                        .toJSON(applicationProcess));
            }
        }
        String userId = JSONUtilities.getStringFromJsonObject(eventJson,  "userId");
        // Unlike the environment, the user is looked up and rendered whether or not userId is
        // present in the event data.
        SecurityUser user = SecurityConfiguration.getUserFactory().getUserById(userId);
        result.put("user", new UserResource().toJSON(user));
        return result;
    }

    @DELETE
    @Path("/{entryId}")
    @Produces("application/json")
    public JSONObject deleteRecurringEntry(@PathParam("entryId") UUID recurringEntryId) throws Exception {
        RecurringEntry entry = getCalendarFactory().getRecurringEntryById(recurringEntryId);

        JSONObject eventDataJson = new JSONObject(entry.getEventData());
        // Permission checks use the environment stored in the entry, not anything sent by the
        // client.
        UUID environmentId = JSONUtilities.getUUIDFromJsonObject(eventDataJson, "environmentId");

        // check permissions for delete
        Environment environment = EnvironmentResource.getInstance().restore(environmentId);
        // Read and execute on the environment, then read on its application, must all pass before
        // deletion. A failing assert stops the request with the entry still stored.
        environment.assertRead();
        environment.assertExecute();
        Application application = environment.getApplication();
        application.assertRead();

        getCalendarFactory().deleteRecurringEntry(entry);

        // An empty object is the success body.
        return new JSONObject();
    }
    
    @PUT
    @Produces("application/json")
    public JSONObject saveRecurringEntry(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        Long date = JSONUtilities.getLongFromJsonObject(submittedJson, "date");
        String pattern = JSONUtilities.getStringFromJsonObject(submittedJson, "recurrencePattern");
        JSONArray versionsList = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "versions");

        if (existingId == null) {
            // Creation is rejected: only an entry identified by existingId can be edited through
            // this endpoint.
            throw new TranslatableException("Cannot create recurring entries here.", new Object[0]);
        }

        RecurringEntry result = getCalendarFactory().getRecurringEntryById(existingId);
        JSONObject eventDataJson = new JSONObject(result.getEventData());
        // As with delete, the environment for the permission check comes from the stored event
        // data, so a client cannot point the check at another environment.
        UUID environmentId = JSONUtilities.getUUIDFromJsonObject(eventDataJson, "environmentId");

        // check permissions for update
        Environment environment = EnvironmentResource.getInstance().restore(environmentId);
        environment.assertRead();
        environment.assertExecute();
        Application application = environment.getApplication();
        application.assertRead();

        // replace the stored versions with the submitted ones
        eventDataJson.remove("versions");
        eventDataJson.put("versions", versionsList);        
        result.setEventData(eventDataJson.toString());

        // These setters run only after the permission checks, so a rejected request leaves the
        // entity unchanged.
        result.setName(name);
        result.setScheduledDate(date);
        result.setRecurrencePattern(pattern);

        // The response is the updated entry rendered through the inherited toJSON.
        return toJSON(result);
    }

    /**
     * @return The {@link CalendarFactory}
     */
    private CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }
}
