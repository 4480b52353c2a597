/*
 * Converts remove-snapshot-from-inventory workflow activities to and from JSON. The activity has
 * no settings of its own, so both the basic and export forms are empty objects and parsing reads
 * only the "name" key. The trace output adds a fixed translated display label to the base trace
 * JSON.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.RemoveDesiredSnapshotInventoryActivity;

import org.codehaus.jettison.json.JSONObject;

public class RemoveDesiredSnapshotInventoryActivityResource
        extends AbstractActivityResource<RemoveDesiredSnapshotInventoryActivity>{

    /**
     * Returns a new instance on every call; the class keeps no state, so instances are
     * interchangeable.
     */
    public static RemoveDesiredSnapshotInventoryActivityResource getInstance(){
        return new RemoveDesiredSnapshotInventoryActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        // The label has no placeholder, unlike the status-based removal resources, because the
        // trace carries no status name to show.
        json.put("displayName", TranslateUtil.getInstance().getValue("Remove Snapshot from Inventory"));
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(RemoveDesiredSnapshotInventoryActivity target) throws Exception {
        // Empty because the activity carries nothing to serialise beyond what the base class adds.
        return new JSONObject();
    }

    @Override
    protected JSONObject getExportJSON(RemoveDesiredSnapshotInventoryActivity target)
            throws Exception {
        return new JSONObject();
    }

    @Override
    protected String getSimpleType() {
        return "removeDesiredSnapshotInventory";
    }

    @Override
    protected RemoveDesiredSnapshotInventoryActivity fromJSON(
            JSONObject activityJsonObject, ActivityGraph existingActivityGraph) {
        // "name" is the only key read; the activity is built with its no-argument constructor and
        // then named.
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        
        RemoveDesiredSnapshotInventoryActivity result = new RemoveDesiredSnapshotInventoryActivity();
        result.setName(name);

        return result;
    }

    @Override
    protected RemoveDesiredSnapshotInventoryActivity fromJSON(
            JSONObject activityJsonObject) throws Exception {
        // There is no status or component to prepare, so this form just delegates with a null
        // graph.
        return fromJSON(activityJsonObject, null);
    }

}
