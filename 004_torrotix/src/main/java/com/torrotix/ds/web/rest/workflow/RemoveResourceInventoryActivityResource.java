/*
 * Converts remove-resource-inventory workflow activities to and from JSON, where the only setting
 * is an inventory status name. The basic and export forms are identical and hold just "status".
 * The trace output shows the recorded status name, both raw and inside a translated label. The
 * one-argument fromJSON creates the inventory status when this server lacks it, then delegates to
 * the two-argument form.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.RemoveResourceInventoryActivity;

import org.codehaus.jettison.json.JSONObject;

public class RemoveResourceInventoryActivityResource
        extends AbstractActivityResource<RemoveResourceInventoryActivity>{

    
    /**
     * Returns a new instance on every call; the class holds no fields.
     */
    public static RemoveResourceInventoryActivityResource getInstance(){
        return new RemoveResourceInventoryActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);

        // The status name comes from the trace properties, not from an activity. It fills the %s
        // placeholder, so "Live" yields the translated form of "Remove Inventory Status: Live".
        String statusName = activityTrace.getPropertyValue("statusName");
        json.put("status", statusName);
        json.put("displayName", TranslateUtil.getInstance().getValue("Remove Inventory Status: %s", statusName));
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(RemoveResourceInventoryActivity target) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("status", target.getStatusName());
        return result;
    }

    @Override
    protected JSONObject getExportJSON(RemoveResourceInventoryActivity target)
            throws Exception {
        // Reusing the basic form means a change to getBasicJSON changes the export output too.
        return getBasicJSON(target);
    }

    @Override
    protected String getSimpleType() {
        return "removeResourceInventory";
    }

    @Override
    protected RemoveResourceInventoryActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph){
        // Reads "status", the key both JSON builders write, plus "name". The status string is
        // passed to the constructor unchecked.
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        
        RemoveResourceInventoryActivity result = new RemoveResourceInventoryActivity(statusName);
        result.setName(name);
        return result;
    }

    @Override
    protected RemoveResourceInventoryActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        
        // Looks up the status by name among inventory statuses and creates it with the INVENTORY
        // type when absent, so later steps can refer to the name.
        Status status = getStatusFactory().getInventoryStatus(statusName);
        if (status == null) {
            // attempt to create the status if not found on this server
            getStatusFactory().createStatus(Status.StatusType.INVENTORY, statusName);
        }
        
        // Delegation happens only after the status exists, because the two-argument form does no
        // status handling.
        return fromJSON(activityJsonObject, null);
    }

    /**
     * Looked up from FactoryLookup on every call rather than held in a field.
     */
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

}
