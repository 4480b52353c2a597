/*
 * Serves notification schemes over REST under /notification/notificationScheme, with handlers that
 * list schemes, fetch one, list a scheme's entries, save and delete. The entries, save and delete
 * handlers first check the "Manage Notification Schemes" action; listing and single fetch do not.
 * Saving goes through importNotificationScheme, which updates the scheme found by the submitted id
 * or else creates one. Every scheme is rendered by toJSON, with its name passed through
 * translation.
 */
package com.torrotix.ds.web.rest.notification;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;

import java.util.List;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/notification/notificationScheme")
public class NotificationSchemeResource {

    /**
     * These keys are shared by toJSON and importNotificationScheme, so a save body uses the keys a
     * GET returns. On import, "id" names the scheme to update.
     */
    private static final String DESCRIPTION = "description";
    private static final String NAME = "name";
    private static final String ID = "id";

    @Context
    UriInfo uriInfo;

    public static JSONObject toJSON(NotificationScheme notificationScheme) throws Exception {
        JSONObject notificationSchemeJsonObject = new JSONObject();
        notificationSchemeJsonObject.put(ID, notificationScheme.getId());
        // The stored name is looked up as a translation key with no arguments, and the output
        // carries the translated value.
        notificationSchemeJsonObject.put(NAME, TranslateUtil.getInstance().getValue(notificationScheme.getName(), new Object[0]));
        notificationSchemeJsonObject.put(DESCRIPTION, notificationScheme.getDescription());
        return notificationSchemeJsonObject;
    }

    @GET
    @Produces("application/json")
    public JSONArray getNotificationSchemes() throws Exception {
        JSONArray notificationSchemeJsonArray = new JSONArray();
        List<NotificationScheme> notificationSchemes = getNotificationFactory().getAllNotificationSchemes();
        for (NotificationScheme notificationScheme : notificationSchemes) {
            notificationSchemeJsonArray.put(toJSON(notificationScheme));
        }
        return notificationSchemeJsonArray;
    }

    @GET
    @Path("/{notificationSchemeId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getNotificationScheme(@PathParam("notificationSchemeId") UUID notificationSchemeId) throws Exception {
        NotificationScheme notificationScheme = getNotificationFactory().getNotificationSchemeForId(notificationSchemeId);
        return toJSON(notificationScheme);
    }

    @GET
    @Path("/{notificationSchemeId}/entries")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getNotificationSchemeEntries(@PathParam("notificationSchemeId") UUID notificationSchemeId) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Manage Notification Schemes");

        NotificationScheme notificationScheme = getNotificationFactory().getNotificationSchemeForId(notificationSchemeId);
        List<NotificationEntry> entries = notificationScheme.getNotificationEntryList();

        JSONArray notificationEntryJsonArray = new JSONArray();
        for (NotificationEntry entry : entries) {
            // Entries are rendered through NotificationEntryResource.toJSON, so they have the same
            // shape that resource returns.
            notificationEntryJsonArray.put(NotificationEntryResource.toJSON(entry));
        }
        return notificationEntryJsonArray;
    }
    
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveNotificationScheme(String input) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Manage Notification Schemes");

        JSONObject submittedJson = new JSONObject(input);
        NotificationScheme notificationScheme = importNotificationScheme(submittedJson);
        return toJSON(notificationScheme);
    }

    @DELETE
    @Path("/{notificationSchemeId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject deleteNotificationScheme(@PathParam("notificationSchemeId") UUID notificationSchemeId) {
        SecuritySchemaHelper.getInstance().assertAction("Manage Notification Schemes");
        NotificationScheme notificationScheme = getNotificationFactory().getNotificationSchemeForId(notificationSchemeId);
        getNotificationFactory().deleteNotificationScheme(notificationScheme);
        return new JSONObject();
    }

    /**
     * Import the notificationScheme from json. Creates a new NotificationScheme if needed.
     * @param submittedJson - notificationScheme json
     * @return Returns NotificationScheme entity
     */
    public NotificationScheme importNotificationScheme(JSONObject submittedJson) {
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, ID);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, NAME);
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, DESCRIPTION);

        NotificationScheme notificationScheme = null;
        // For example, an id whose lookup throws IllegalArgumentException is swallowed, and the
        // scheme falls through to creation below. The new scheme gets the factory's own id, not
        // the submitted one.
        if (existingId != null) {
            try {
                notificationScheme = getNotificationFactory().getNotificationSchemeForId(existingId);
                // The name is set here only on the update path; the create path passes it to
                // createNotificationScheme instead.
                notificationScheme.setName(name);
            }
            catch (IllegalArgumentException e) {
                // No existing notification scheme with that id; a new one is created below
            }
        }

        if (notificationScheme == null) {
            notificationScheme = getNotificationFactory().createNotificationScheme(name);
        }
        // The description is applied on both paths, after the scheme is known to be non-null.
        notificationScheme.setDescription(description);
        return notificationScheme;
    }

    private NotificationFactory getNotificationFactory() {
        return FactoryLookup.getNotificationFactory();
    }

}
