/*
 * Serializes AddResourceInventoryActivity, which holds only an inventory status name, to JSON and
 * back, and renders its traces with a translated display name. Export and basic JSON are the same
 * single "status" field. The one-argument fromJSON makes sure the inventory status exists,
 * creating it when the factory lookup returns null. It then builds the activity through the
 * two-argument form.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.AddResourceInventoryActivity;

import org.codehaus.jettison.json.JSONObject;

public class AddResourceInventoryActivityResource extends AbstractActivityResource<AddResourceInventoryActivity> {
    /**
     * Creates a new instance on every call.
     */
    public static AddResourceInventoryActivityResource getInstance() {
        return new AddResourceInventoryActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);

        // Read from the trace's "statusName" property and used both as the status field and to
        // fill %s; for example, a status named Active gives the text key with Active substituted.
        String statusName = activityTrace.getPropertyValue("statusName");
        json.put("status", statusName);
        json.put("displayName", TranslateUtil.getInstance().getValue("Add Inventory Status: %s", statusName));

        return json;
    }

    @Override
    protected JSONObject getBasicJSON(AddResourceInventoryActivity target) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("status", target.getStatusName());
        
        return result;
    }

    @Override
    protected JSONObject getExportJSON(AddResourceInventoryActivity target) throws Exception {
        // Export has no ids to drop, so it reuses the basic form.
        return getBasicJSON(target);
    }

    @Override
    protected String getSimpleType() {
        return "addResourceInventory";
    }

    @Override
    protected AddResourceInventoryActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) {
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        
        AddResourceInventoryActivity result = new AddResourceInventoryActivity(statusName);
        result.setName(name);
        return result;
    }

    @Override
    protected AddResourceInventoryActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        Status status  = getStatusFactory().getInventoryStatus(statusName);
        // Status creation happens only on this path, not when the two-argument fromJSON is called
        // directly.
        if (status == null) {
            getStatusFactory().createStatus(Status.StatusType.INVENTORY, statusName);
        }
        return fromJSON(activityJsonObject, null);
    }
    
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
}
