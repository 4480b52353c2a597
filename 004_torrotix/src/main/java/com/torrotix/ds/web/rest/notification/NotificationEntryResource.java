/*
 * Serves notification entries over REST under /notification/notificationEntry, with handlers that
 * list template names, save an entry and delete one. Save and delete both first check the
 * "Settings Tab" action. toJSON, also used by the scheme resource to render entries, writes the
 * stored ids and adds display names for the role and resource role from the security factories.
 * Saving either updates the entry found by existingId or creates one in the scheme given by
 * notificationSchemeId. It then sets the template name and returns the rendered entry.
 */
package com.torrotix.ds.web.rest.notification;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.rest.resourcetype.ResourceTypeParam;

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
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/notification/notificationEntry")
public class NotificationEntryResource {

    @Context
    UriInfo uriInfo;

    /**
     * resourceTypeName is kept in a local so the resource-role fallback below can reuse it.
     */
    public static JSONObject toJSON(NotificationEntry notificationEntry) throws Exception {
        JSONObject notificationEntryJsonObject = new JSONObject();
        notificationEntryJsonObject.put("id", notificationEntry.getId());
        SecurityResourceType resourceType = notificationEntry.getResourceType();
        String resourceTypeName = null;
        // An entry without a resource type gets no resourceTypeName key, and it also loses the
        // fallback role name below.
        if (resourceType != null) {
            resourceTypeName = resourceType.getName();
            notificationEntryJsonObject.put("resourceTypeName", resourceTypeName);
        }
        notificationEntryJsonObject.put("roleId", notificationEntry.getRoleId());
        notificationEntryJsonObject.put("type", notificationEntry.getType());
        notificationEntryJsonObject.put("resourceRoleId", notificationEntry.getResourceRoleId());
        notificationEntryJsonObject.put("templateName", notificationEntry.getTemplateName());

        // roleName is added only when the role id resolves to a role; an unknown id leaves the key
        // out.
        Role role = SecurityConfiguration.getRoleFactory().getRoleById(notificationEntry.getRoleId());
        if (role != null) {
            notificationEntryJsonObject.put("roleName", role.getName());
        }

        //try to pull the resourceRoleName from the ID. If it doesn't exist, then use the
        //name of the resource type to figure out which one it is
        ResourceRoleFactory resourceRoleFactory = SecurityConfiguration.getResourceRoleFactory();
        String resRoleId = notificationEntry.getResourceRoleId();
        SecurityResourceRole resourceRole = null;
        // A stored resource role id takes priority. If that id resolves to nothing, no
        // resourceRoleName is written and the type fallback is not tried. For example, with no
        // resource role id and a type named Component, the name is the translated "Standard %s"
        // filled with Component.
        if (resRoleId != null) {
            resourceRole = resourceRoleFactory.getResourceRoleById(resRoleId);
            if (resourceRole != null) {
                notificationEntryJsonObject.put("resourceRoleName", resourceRole.getName());
            }
        }
        else if (resourceTypeName != null) {
            notificationEntryJsonObject.put("resourceRoleName",
                TranslateUtil.i18n("Standard %s", new Object[] { resourceTypeName }));
        }

        return notificationEntryJsonObject;
    }

    @GET
    @Path("/templateNames")
    @Produces("application/json")
    public JSONArray getTemplateNames() {
        JSONArray result = new JSONArray();
        // Names come back in the set's iteration order.
        Set<String> names = NotificationConfig.getInstance().getTemplateLoader().getTemplateNames();
        for (String name : names) {
            result.put(name);
        }
        return result;
    }
    
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject saveNotificationEntry(String input) throws Exception {
        // The permission check runs before the body is parsed, so a caller without the action
        // fails before anything is read or saved.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        JSONObject submittedJson = new JSONObject(input);
        String resourceTypeName = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceTypeName");
        // The submitted type name is resolved to a SecurityResourceType, and only its id is stored
        // on the entry.
        SecurityResourceType resourceType = new ResourceTypeParam(resourceTypeName).getValue();
        String resourceRoleId = JSONUtilities.getStringFromJsonObject(submittedJson, "resourceRoleId");
        String roleId = JSONUtilities.getStringFromJsonObject(submittedJson, "roleId");
        String rawType= JSONUtilities.getStringFromJsonObject(submittedJson, "type");
        // valueOf accepts only an exact constant name; any other string throws
        // IllegalArgumentException before anything is changed.
        NotificationEntry.NotificationEntryType type = NotificationEntry.NotificationEntryType.valueOf(rawType);
        String templateName = JSONUtilities.getStringFromJsonObject(submittedJson, "templateName");

        NotificationEntry notificationEntry;
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");

        // The update path keeps the entry's current scheme. notificationSchemeId is read only when
        // creating.
        if (existingId != null) {
            notificationEntry = getNotificationFactory().getNotificationEntryForId(existingId);
            notificationEntry.setResourceTypeId(resourceType.getId());
            notificationEntry.setResourceRoleId(resourceRoleId);
            notificationEntry.setRoleId(roleId);
            notificationEntry.setType(type);
        }
        else {
            UUID notificationSchemeId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "notificationSchemeId");
            NotificationScheme notificationScheme = getNotificationFactory().getNotificationSchemeForId(notificationSchemeId);
            notificationEntry = getNotificationFactory().createNotificationEntry(
                notificationScheme, type, resourceType.getId(), resourceRoleId, roleId, templateName);
        }
        // Applied on both paths. On the create path the factory already received templateName, so
        // this sets the same value again.
        notificationEntry.setTemplateName(templateName);
        return toJSON(notificationEntry);
    }

    @DELETE
    @Path("/{notificationEntryId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject deleteNotificationEntry(@PathParam("notificationEntryId") UUID notificationEntryId) {
        // The same guard as save, so only callers allowed the action can delete.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        NotificationEntry notificationEntry = getNotificationFactory().getNotificationEntryForId(notificationEntryId);
        getNotificationFactory().deleteNotificationEntry(notificationEntry);
        return new JSONObject();
    }

    private NotificationFactory getNotificationFactory() {
        return FactoryLookup.getNotificationFactory();
    }
}
