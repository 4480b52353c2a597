/*
 * Models a resource role: a named set of actions on one resource type, identified by a UUID. It
 * converts to and from the JSON kept in resourceRoles.json. Its natural order, used when the
 * factory sorts the list, is by name ignoring case.
 */
package com.torrotix.ds.upgrade.upgrade50;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.persistence.IDGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class MigrationResourceRole50 implements Comparable<MigrationResourceRole50> {

    public static MigrationResourceRole50 fromJSON(JSONObject json) throws JSONException {
        UUID id = JSONUtilities.getUUIDFromJsonObject(json, "id");
        String name = JSONUtilities.getStringFromJsonObject(json, "name");
        String resourceTypeName = JSONUtilities.getStringFromJsonObject(json, "resourceTypeName");
        JSONArray actions = JSONUtilities.getJsonArrayFromJsonObject(json, "actions");
        
        MigrationResourceRole50 result = new MigrationResourceRole50();
        if (id != null) {
            result.id = id;
        }
        result.name = name;
        result.resourceTypeName = resourceTypeName;
        // A missing actions array gives a role with no actions rather than an error.
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                JSONObject actionJson = actions.getJSONObject(i);
                String actionName = JSONUtilities.getStringFromJsonObject(actionJson, "name");
                String typeName = JSONUtilities.getStringFromJsonObject(actionJson, "type");
                // Each entry is resolved by type and name. Entries for which getAction returns
                // null are dropped, so they are gone from the file after the next save.
                MigrationAction50 action = MigrationAction50.getAction(typeName, actionName);
                if (action != null) {
                    result.actions.add(action);
                }
            }
        }
        
        return result;
    }
    
    public static JSONObject toJSON(MigrationResourceRole50 role) throws JSONException {
        JSONObject result = new JSONObject();
        
        result.put("id", role.id);
        result.put("name", role.name);
        result.put("resourceTypeName", role.resourceTypeName);
        
        JSONArray actionsJson = new JSONArray();
        // Each action is written back as a type and name pair under the same keys fromJSON reads.
        for (MigrationAction50 action : role.actions) {
            JSONObject actionJson = new JSONObject();
            actionJson.put("type", action.getTypeName());
            actionJson.put("name", action.getActionName());
            actionsJson.put(actionJson);
        }
        result.put("actions", actionsJson);
        
        return result;
    }

    private UUID id;
    private String name;
    private String resourceTypeName;
    /**
     * Initialised here so fromJSON can add to it and toJSON can iterate it even for a role with no
     * actions.
     */
    private List<MigrationAction50> actions = new ArrayList<MigrationAction50>();
    
    public MigrationResourceRole50() {
        this.id = IDGenerator.createID();
    }

    public UUID getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }

    public String getResourceTypeName() {
        return resourceTypeName;
    }

    public void removeAction(MigrationAction50 action) {
        actions.remove(action);
    }

    public void addAction(MigrationAction50 action) {
        // Duplicates are judged by MigrationAction50's equals; removeAction relies on the same
        // equals.
        if (!actions.contains(action)) {
            actions.add(action);
        }
    }

    @Override
    public int compareTo(MigrationResourceRole50 other) {
        int result = 0;

        // If either name is null, the roles compare equal. Otherwise names are lower-cased first:
        // "admin" against "Apple" compares "admin" with "apple", which is negative, so admin sorts
        // first.
        if (this.name != null && other.name != null) {
            result = this.name.toLowerCase().compareTo(other.name.toLowerCase());
        }
        
        return result;
    }
}
