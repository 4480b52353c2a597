/*
 * Holds one process role requirement (process path, activity name, role ID and team type, under
 * its own UUID) and converts it to and from the JSON objects kept in
 * migrationProcessRoleRequirements.json.
 */
package com.torrotix.ds.upgrade.upgrade50;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.persistence.IDGenerator;

import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class MigrationProcessRoleRequirement50 {

    public static MigrationProcessRoleRequirement50 fromJSON(JSONObject json) throws JSONException {
        UUID id = JSONUtilities.getUUIDFromJsonObject(json, "id");
        String processPath = JSONUtilities.getStringFromJsonObject(json, "processPath");
        String activityName = JSONUtilities.getStringFromJsonObject(json, "activityName");
        UUID roleId = JSONUtilities.getUUIDFromJsonObject(json, "roleId");
        String teamType = JSONUtilities.getStringFromJsonObject(json, "teamType");
        
        MigrationProcessRoleRequirement50 result = new MigrationProcessRoleRequirement50();
        // When the JSON gives no id, the constructor's generated ID is kept. Such a record then
        // gets a new ID on each load until it is saved.
        if (id != null) {
            result.id = id;
        }
        result.processPath = processPath;
        result.activityName = activityName;
        result.roleId = roleId;
        result.teamType = teamType;
        
        return result;
    }
    
    public static JSONObject toJSON(MigrationProcessRoleRequirement50 roleRequirement) throws JSONException {
        JSONObject result = new JSONObject();
        
        // All five fields are written, including activityName, so a load-then-save round trip
        // keeps the record whole.
        result.put("id", roleRequirement.id);
        result.put("processPath", roleRequirement.processPath);
        result.put("activityName", roleRequirement.activityName);
        result.put("roleId", roleRequirement.roleId);
        result.put("teamType", roleRequirement.teamType);
        
        return result;
    }

    private UUID id;
    private String processPath;
    private String activityName;
    private UUID roleId;
    private String teamType;
    
    /**
     * Every new instance gets a generated ID, which fromJSON replaces when the JSON has one.
     */
    public MigrationProcessRoleRequirement50() {
        this.id = IDGenerator.createID();
    }

    public UUID getId() {
        return id;
    }
    
    public String getProcessPath() {
        return processPath;
    }

    public UUID getRoleId() {
        return roleId;
    }

    public String getTeamType() {
        return teamType;
    }
}
