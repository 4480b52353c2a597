/*
 * Holds a migrated task with a name, a path, an approval type and a list of selectors, each
 * pairing a role id with a resource. fromJSON and toJSON convert it to and from a JSON object with
 * name, path, approvalType and a selectors array. The public constructor sets the approval type to
 * "Any". The private constructor used by fromJSON does not, so there the approval type is whatever
 * the JSON supplies.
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

public class MigrationTask50 {

    /**
     * Builds the task through the private constructor, so it starts with a generated id and an
     * empty selector list, then copies id, name, path and approval type from the JSON.
     */
    public static MigrationTask50 fromJSON(JSONObject jsonObj) throws JSONException {
        UUID id = JSONUtilities.getUUIDFromJsonObject(jsonObj, "id");
        String name = JSONUtilities.getStringFromJsonObject(jsonObj, "name");
        String path = JSONUtilities.getStringFromJsonObject(jsonObj, "path");
        String type = JSONUtilities.getStringFromJsonObject(jsonObj, "approvalType");

        JSONArray selectors = JSONUtilities.getJsonArrayFromJsonObject(jsonObj, "selectors");

        MigrationTask50 result = new MigrationTask50();
        if (id != null) {
            result.id = id;
        }
        result.name = name;
        result.path = path;
        // No default is applied here, so the approval type is whatever the helper returned for
        // approvalType, including when that key is absent.
        result.approvalType = type;

        // selectors
        if (selectors != null) {
            for (int i = 0; i < selectors.length(); i++) {
                JSONObject entryJson = selectors.getJSONObject(i);
                String roleId = JSONUtilities.getStringFromJsonObject(entryJson, "roleId");
                String resource = JSONUtilities.getStringFromJsonObject(entryJson, "resource");

                // The selector constructor takes the resource first and the role id second, the
                // reverse of the JSON read order above.
                result.selectors.add(new MigrationTaskSelector50(resource, roleId));
            }
        }

        return result;
    }

    /**
     * Writes name, path, approval type and selectors. The id is not written, so reading this
     * output back with fromJSON gives the task a newly generated id.
     */
    public static JSONObject toJSON(MigrationTask50 task) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("name", task.name);
        result.put("path", task.path);
        result.put("approvalType", task.getApprovalType());
        
        // selectors
        JSONArray selectorsJson = new JSONArray();
        for (MigrationTaskSelector50 selector : task.selectors) {
            JSONObject selectorJson = new JSONObject();
            selectorJson.put("roleId", selector.getRoleId());
            selectorJson.put("resource", selector.getResourceId());

            selectorsJson.put(selectorJson);
        }
        result.put("selectors", selectorsJson);

        return result;
    }

    private UUID id;
    private String name;
    private String path;
    private String approvalType;
    private List<MigrationTaskSelector50> selectors;

    public MigrationTask50(String name, String path) {
        this.id = IDGenerator.createID();
        this.selectors = new ArrayList<>();
        this.name = name;
        this.path = path;
        this.approvalType = "Any";
    }

    private MigrationTask50() {
        this.id = IDGenerator.createID();
        this.selectors = new ArrayList<>();
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public String getApprovalType() {
        return this.approvalType;
    }

    public void setApprovalType(String type) {
        this.approvalType = type;
    }

    /**
     * Takes the role id first but passes the resource first, matching the argument order of the
     * MigrationTaskSelector50 constructor.
     */
    public void addSelector(String roleId, String resource) {
        this.selectors.add(new MigrationTaskSelector50(resource, roleId));
    }

    /**
     * Returns the live list, so additions made through it change this task.
     */
    public List<MigrationTaskSelector50> getSelectors() {
        return this.selectors;
    }

    /**
     * Replaces the list with a new empty one instead of clearing it. A list obtained earlier from
     * getSelectors therefore keeps its old entries and no longer affects this task.
     */
    public void clearSelectors() {
        this.selectors = new ArrayList<>();
    }
}
