/*
 * Serializes AddDesiredSnapshotInventoryActivity, which has no settings of its own. Its basic and
 * export JSON are empty, so ActivityResource adds only the type, name, id and children. Reading
 * JSON uses the name alone, and the one-argument fromJSON forwards with a null graph.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.AddDesiredSnapshotInventoryActivity;

import org.codehaus.jettison.json.JSONObject;

public class AddDesiredSnapshotInventoryActivityResource 
    extends AbstractActivityResource<AddDesiredSnapshotInventoryActivity> {
    
    /**
     * Creates a new instance on every call; nothing is cached.
     */
    public static AddDesiredSnapshotInventoryActivityResource getInstance() {
        return new AddDesiredSnapshotInventoryActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        
        // The display text takes no arguments because this trace carries no status.
        json.put("displayName", TranslateUtil.getInstance().getValue("Add Snapshot to Inventory"));

        return json;
    }

    @Override
    protected JSONObject getBasicJSON(AddDesiredSnapshotInventoryActivity target) throws Exception {
        JSONObject result = new JSONObject();
        
        // nothing to do
        
        return result;
    }

    @Override
    protected JSONObject getExportJSON(AddDesiredSnapshotInventoryActivity target) throws Exception {
        JSONObject result = new JSONObject();
        
        // nothing to do
        
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "addDesiredSnapshotInventory";
    }

    @Override
    protected AddDesiredSnapshotInventoryActivity fromJSON(JSONObject activityJsonObject,
                                                           ActivityGraph existingActivityGraph) {
        // Only "name" is read; the graph parameter is ignored.
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        AddDesiredSnapshotInventoryActivity result = new AddDesiredSnapshotInventoryActivity();
        result.setName(name);
        return result;
    }

    @Override
    protected AddDesiredSnapshotInventoryActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // nothing to do - call regular fromJSON method
        return fromJSON(activityJsonObject, null);
    }
}
