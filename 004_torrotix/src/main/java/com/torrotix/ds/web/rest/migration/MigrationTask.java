/*
 * Holds a migration task and converts it to and from Jettison JSON. The task is a name, a path, an
 * approval type and a list of role/resource selectors. fromJSON builds an instance through the
 * private no-arg constructor and copies each JSON key into the matching field. toJSON writes the
 * same keys back but no id, so a task read back from that output keeps its freshly generated id.
 * Tasks built with the public constructor start with approval type "Any".
 */
package com.torrotix.ds.web.rest.migration;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.persistence.IDGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class MigrationTask {

    /**
     * Pairs a resource with a role id. The constructor takes resource first, while addSelector
     * takes roleId first.
     */
    private static class Selector {
        private String resource;
        private String roleId;

        private Selector(String resource, String roleId) {
            this.resource = resource;
            this.roleId = roleId;
        }
    }

    public static MigrationTask fromJSON(JSONObject json) throws JSONException {
        UUID id = JSONUtilities.getUUIDFromJsonObject(json, "id");
        String name = JSONUtilities.getStringFromJsonObject(json, "name");
        String path = JSONUtilities.getStringFromJsonObject(json, "path");
        String type = JSONUtilities.getStringFromJsonObject(json, "approvalType");
        JSONArray selectors = JSONUtilities.getJsonArrayFromJsonObject(json, "selectors");
        
        MigrationTask result = new MigrationTask();
        
        // When the JSON carries no id, the id generated by the field initializer is kept.
        if (id != null) {
            result.id = id;
        }
        result.name = name;
        result.path = path;
        result.approvalType = type;

        // A missing selectors array leaves the list empty. Every element present must be a JSON
        // object, or getJSONObject throws.
        if (selectors != null) {
            for (int i = 0; i < selectors.length(); ++i) {
                JSONObject entryJson = selectors.getJSONObject(i);
                String roleId = JSONUtilities.getStringFromJsonObject(entryJson, "roleId");
                String resource = JSONUtilities.getStringFromJsonObject(entryJson, "resource");
                result.selectors.add(new Selector(resource, roleId));
            }
        }

        return result;
    }

    public static JSONObject toJSON(MigrationTask task) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("name", task.name);
        result.put("path", task.path);
        // The approval type is written through its getter, and the selectors key is always
        // written, even as an empty array.
        result.put("approvalType", task.getApprovalType());

        JSONArray selectorJson = new JSONArray();

        for (Selector roleApproval : task.selectors) {
            JSONObject selector = new JSONObject();
            selector.put("roleId", roleApproval.roleId);
            selector.put("resource", roleApproval.resource);
            selectorJson.put(selector);
        }

        result.put("selectors", selectorJson);

        return result;
    }

    /**
     * Assigned when the object is constructed, so fromJSON also calls IDGenerator before it may
     * overwrite the id.
     */
    private UUID id = IDGenerator.createID();
    private String name;
    private String path;
    private String approvalType;
    private List<Selector> selectors = new ArrayList<Selector>();

    public MigrationTask(String name, String path) {
        this.name = name;
        this.path = path;
        this.approvalType = "Any";
    }

    /**
     * Used only by fromJSON. Unlike the public constructor, it gives approvalType no "Any"
     * default.
     */
    private MigrationTask() {
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getApprovalType() {
        return approvalType;
    }

    public void setApprovalType(String type) {
        approvalType = type;
    }

    public void addSelector(String roleId, String resource) {
        selectors.add(new Selector(resource, roleId));
    }

    /**
     * Swaps in a new list rather than emptying the old one.
     */
    public void clearSelectors() {
        selectors = new ArrayList<Selector>();
    }
}
