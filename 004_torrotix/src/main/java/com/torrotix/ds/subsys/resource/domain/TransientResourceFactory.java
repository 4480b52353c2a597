package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.web.rest.resource.ResourceRoleResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Factory for creating transient resources that do not need to be persisted.
 */
public class TransientResourceFactory {

    private final ResourceFactory resourceFactory;

    public TransientResourceFactory() {
        resourceFactory = FactoryLookup.getResourceFactory();
    }

    /**
     * Creates a list of TransientResources from a JSON array.
     * @param resourcesJson the JSONArray defining OUR TransientResources
     * @return the list of created TransientResources
     * @throws JSONException if there was a problem traversing the JSON
     * @throws TranslatableException if there was an invalid named ResourceRole defined
     */
    public List<TransientResource> createResourcesFromJson(JSONArray resourcesJson) throws JSONException {
        // Entries are returned in the order of the JSON array.
        ArrayList<TransientResource> result = new ArrayList<TransientResource>();
        // Per-call cache, so each role name is fetched from the database at most once per array.
        Map<String, ResourceRole> nameToRole = new HashMap<String, ResourceRole>();

        // traverse the JSON and create the objects
        for (int i = 0; i < resourcesJson.length(); i++) {
            JSONObject entry = resourcesJson.getJSONObject(i);
            String name = JSONUtilities.getStringFromJsonObject(entry, "name");
            String description = JSONUtilities.getStringFromJsonObject(entry, "description");
            String roleName = JSONUtilities.getStringFromJsonObject(entry, "roleName");
            String path = JSONUtilities.getStringFromJsonObject(entry, "path");
            JSONObject rolePropertyJson = JSONUtilities.getJsonObjectFromJsonObject(entry, "roleProperties");
            TransientResource transientResource = new TransientResource(name, path);
            transientResource.setDescription(description);
            ResourceRole role = null;
            // Entries without a roleName get no role, no role property definition and no default
            // children.
            if (roleName != null) {
                role = nameToRole.get(roleName);
                if (role == null) {
                    role = resourceFactory.getResourceRoleForName(roleName);
                    nameToRole.put(roleName, role);
                }
                // An unknown role name throws, stopping the whole array, so no partial list is
                // returned.
                if (role == null) {
                    throw new TranslatableException("Could not find resource role with name %s.",
                            new Object[]{roleName});
                }
                // The role's property definition is attached before any role property values are
                // added.
                transientResource.getPropertiesForRole().setPropSheetDef(role.getPropSheetDef());
            }
            transientResource.setRole(role);

            // Add the properties
            if (rolePropertyJson != null) {
                @SuppressWarnings("unchecked")
                Iterator<String> keys = rolePropertyJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each role property value is read as a string with getString.
                    transientResource.addRoleProperty(key, rolePropertyJson.getString(key));
                }
            }

            // Runs after the role is set, since default children come from the role.
            transientResource.createDefaultChildren();

            result.add(transientResource);
        }
        return result;
    }

    /**
     * Creates a new TransientResource with a default ID and the supplied path under the given parent.
     * @param name the leaf folder name.
     * @param parent the parent of the resource
     * @return a new TransientResource
     */
    public TransientResource createTransientResource(String name, TransientResource parent) {
        // The child path is always derived from the parent's path, e.g. parent "/top" and name "a"
        // give "/top/a".
        TransientResource resource = new TransientResource(name, parent.getPath() + "/" + name);
        resource.setParent(parent);
        return resource;
    }

    /**
     * Converts a TransientResource to JSON.
     * @param tResource TransientResource object to convert to JSON.
     * @return JSONObject representing the TransientResource
     * @throws Exception if there was a problem converting to JSON
     */
    public JSONObject getJson(TransientResource tResource) throws Exception {
        // Only name, description, path and role are written; children and properties are not
        // included.
        JSONObject result = new JSONObject();

        result.put("name", tResource.getName());
        result.put("description", tResource.getDescription());
        result.put("path", tResource.getPath());
        result.put("role", ResourceRoleResource.getInstance().toJSON(tResource.getRole()));
        result.put("transient", true);

        return result;
    }
}
