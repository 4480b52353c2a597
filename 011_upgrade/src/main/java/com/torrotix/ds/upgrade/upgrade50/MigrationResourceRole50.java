/*
 * Represents a resource role: an id, a name, a resource type name and a list of actions. It
 * converts to and from the JSON objects that MigrationFactory50 keeps in resourceRoles.json. Each
 * instance starts with a freshly generated id, which fromJSON replaces with the stored one when
 * present, so roles read back keep their id across saves.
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

public class MigrationResourceRole50 implements Comparable<MigrationResourceRole50>{

    public static MigrationResourceRole50 fromJSON(JSONObject json) throws JSONException{
        UUID id = JSONUtilities.getUUIDFromJsonObject(json, "id");
        String name = JSONUtilities.getStringFromJsonObject(json, "name");
        String resourceTypeName = JSONUtilities.getStringFromJsonObject(json, "resourceTypeName");
        // When the array is absent (null here), the role gets no actions.
        JSONArray actions = JSONUtilities.getJsonArrayFromJsonObject(json, "actions");

        MigrationResourceRole50 result = new MigrationResourceRole50();
        if(id != null){
            result.id = id; //keep the stored id instead of the generated one
        }
        result.name = name;
        result.resourceTypeName = resourceTypeName;
        if(actions != null){
            for(int i = 0; i < actions.length(); i++){
                JSONObject actionJson = actions.getJSONObject(i);
                String actionName = JSONUtilities.getStringFromJsonObject(actionJson, "name");
                String typeName = JSONUtilities.getStringFromJsonObject(actionJson, "type");

                // An entry whose type and name getAction does not resolve yields null and is
                // skipped, so it is dropped on read and is gone after the next write. Entries
                // added here bypass the duplicate check that addAction applies.
                MigrationAction50 action = MigrationAction50.getAction(typeName, actionName);
                if(action != null){
                    result.actions.add(action);
                }
            }
        }

        return result;
    }

    /**
     * Writes the same keys fromJSON reads, with each action as a type and name pair. A role
     * therefore survives a write-then-read round trip, except for actions that getAction cannot
     * resolve.
     */
    public static JSONObject toJSON(MigrationResourceRole50 role) throws JSONException{
        JSONObject result = new JSONObject();
        result.put("id", role.id);
        result.put("name", role.name);
        result.put("resourceTypeName", role.resourceTypeName);

        JSONArray actionsJson = new JSONArray();
        for(MigrationAction50 action : role.actions){
            JSONObject actionJson = new JSONObject();
            actionJson.put("type", action.getTypeName());
            actionJson.put("name", action.getActionName());
            actionsJson.put(actionJson);
        }
        result.put("actions", actionsJson);

        return result;
    }

    //////
    //Member data
    ////
    private UUID id = IDGenerator.createID();
    private String name;
    private String resourceTypeName;

    /**
     * Keeps actions in insertion order; addAction skips any action the list already contains.
     */
    private List<MigrationAction50> actions = new ArrayList<MigrationAction50>();


    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getResourceTypeName() {
        return resourceTypeName;
    }

    public void removeAction(MigrationAction50 action){
        actions.remove(action);
    }

    public void addAction(MigrationAction50 action) {
        if(!actions.contains(action)){
            actions.add(action);
        }
    }

    @Override
    public int compareTo(MigrationResourceRole50 other) {
        int result = 0;
        if(this.name != null && other.name != null){
            result = this.name.toLowerCase().compareTo(other.name.toLowerCase());
        }

        return result;
    }

}
