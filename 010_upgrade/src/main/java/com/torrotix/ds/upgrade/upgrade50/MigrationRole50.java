/*
 * Holds a migrated role: a name, an id and a list of action mappings, each pairing an action with
 * an optional resource role id. fromJSON and toJSON convert between this object and a JSON object
 * with id, name and an actions array of type, name and resourceRoleId entries. addAction and
 * removeAction both look up an existing mapping through getActionMapping, so addAction stores a
 * given action and resource role pair at most once. Roles sort by name, ignoring case.
 */
package com.torrotix.ds.upgrade.upgrade50;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.persistence.IDGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.ObjectUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class MigrationRole50
    implements Comparable<MigrationRole50> {

    /**
     * Reads id, name and actions from the JSON object and builds the role through the no-argument
     * constructor, so it already has a generated id and an empty mapping list before any field is
     * filled in.
     */
    public static MigrationRole50 fromJSON(JSONObject jsonObj) throws JSONException {
        UUID id = JSONUtilities.getUUIDFromJsonObject(jsonObj, "id");
        String name = JSONUtilities.getStringFromJsonObject(jsonObj, "name");
        JSONArray actions = JSONUtilities.getJsonArrayFromJsonObject(jsonObj, "actions");

        MigrationRole50 result = new MigrationRole50();
        // When the JSON has no id, the id generated by the constructor is kept, so a role parsed
        // without an id gets a new one.
        if (id != null) {
            result.id = id;
        }
        result.name = name;

        // actions
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                JSONObject actionJson = actions.getJSONObject(i);
                
                String actionName = JSONUtilities.getStringFromJsonObject(actionJson, "name");
                String typeName = JSONUtilities.getStringFromJsonObject(actionJson, "type");
                UUID resourceRoleId = JSONUtilities.getUUIDFromJsonObject(actionJson, "resourceRoleId");
                MigrationAction50 action = MigrationAction50.getAction(typeName, actionName);
                // The action is resolved from its type and name; when that lookup returns null,
                // the entry is skipped and no mapping is added.
                if (action != null) {
                    // Mappings parsed here are added directly rather than through addAction, so
                    // duplicate entries in the JSON stay duplicated.
                    result.actionMappings.add(new MigrationRoleActionMapping50(action, resourceRoleId));
                }
            }
        }

        return result;
    }

    /**
     * Does the reverse of fromJSON. Each mapping becomes an object with the resolved action's type
     * name, action name and resource role id, and the id is written too, so reading the result
     * back with fromJSON keeps the same id.
     */
    public static JSONObject toJSON(MigrationRole50 role) throws JSONException {
        JSONObject result = new JSONObject();

        result.put("id", role.id);
        result.put("name", role.name);

        // actions
        JSONArray actionsJson = new JSONArray();
        for (MigrationRoleActionMapping50 mapping : role.actionMappings) {
            JSONObject actionJson = new JSONObject();

            actionJson.put("type", mapping.getAction().getTypeName());
            actionJson.put("name", mapping.getAction().getActionName());
            actionJson.put("resourceRoleId", mapping.getResourceRoleId());
                
            actionsJson.put(actionJson);
        }
        result.put("actions", actionsJson);
        
        return result;
    }

    private UUID id;
    private String name;
    private List<MigrationRoleActionMapping50> actionMappings;

    public MigrationRole50() {
        this.id = IDGenerator.createID();
        this.actionMappings = new ArrayList<>();
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Removes the first matching mapping, if any; a pair that is not present is ignored.
     */
    public void removeAction(MigrationAction50 action, UUID resourceRoleId) {
        MigrationRoleActionMapping50 mapping = this.getActionMapping(action, resourceRoleId);
        if (mapping != null) {
            this.actionMappings.remove(mapping);
        }
    }

    /**
     * Finds the first mapping whose resource role id matches and whose resolved action equals the
     * given one, or returns null when none matches. ObjectUtils.equals lets a null id match a null
     * id. Cost grows linearly with the number of mappings.
     */
    private MigrationRoleActionMapping50 getActionMapping(MigrationAction50 action, UUID resourceRoleId) {
        MigrationRoleActionMapping50 result = null;
        for (MigrationRoleActionMapping50 mapping : this.actionMappings) {
            if (ObjectUtils.equals(resourceRoleId, mapping.getResourceRoleId()) 
                    && mapping.getAction().equals(action)) {
                result = mapping;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the role's own list rather than a copy, so changes made through it skip the
     * duplicate check in addAction.
     */
    public List<MigrationRoleActionMapping50> getActionMappings() {
        return this.actionMappings;
    }

    /**
     * Adds the mapping only when getActionMapping finds no equal one, so calling this twice with
     * the same action and resource role id leaves a single mapping.
     */
    public void addAction(MigrationAction50 action, UUID resourceRoleId) {
        MigrationRoleActionMapping50 mapping = this.getActionMapping(action, resourceRoleId);

        if (mapping == null) {
            this.actionMappings.add(new MigrationRoleActionMapping50(action, resourceRoleId));
        }
    }

    /**
     * Orders by name ignoring case: for example "Admins" comes before "editors" because "admins"
     * sorts before "editors". When either name is null the result is 0, so such a role counts as
     * equal to every other role in a sort.
     */
    @Override
    public int compareTo(MigrationRole50 other) {
        int result = 0;
        if (this.name != null && other.name != null) {
            result = this.name.toLowerCase().compareTo(other.name.toLowerCase());
        }
        return result;
    }
}
