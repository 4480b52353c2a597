/*
 * Serializes AddDesiredInventoryActivity, which pairs a component with an inventory status name,
 * to JSON and back, and renders its execution traces. Normal JSON carries the component id, its
 * name and a basic component object. Export JSON carries only the status and the trimmed component
 * name, and fromJSON resolves that name back to a component through the component factory. The
 * one-argument fromJSON first makes sure the named inventory status exists, then delegates to the
 * two-argument form.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.AddDesiredInventoryActivity;
import com.torrotix.ds.web.rest.config.ComponentResource;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class AddDesiredInventoryActivityResource extends AbstractActivityResource<AddDesiredInventoryActivity> {
    /**
     * Returns a new instance on each call; ActivityResource registers one of them.
     */
    public static AddDesiredInventoryActivityResource getInstance() {
        return new AddDesiredInventoryActivityResource();
    }

    /**
     * Fetched when the instance is created and used by fromJSON to resolve components by name.
     */
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();
    
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);

        // The status comes from the trace's "statusName" property, not from the activity, and
        // fills the %s in the display text.
        String statusName = activityTrace.getPropertyValue("statusName");
        json.put("status", statusName);
        json.put("displayName", TranslateUtil.getInstance().getValue("Add Inventory Status: %s", statusName));

        return json;
    }

    @Override
    protected JSONObject getBasicJSON(AddDesiredInventoryActivity target) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("status", target.getStatusName());
        Component component = target.getComponent();
        result.put("componentId", component.getId());
        result.put("componentName", component.getName());
        result.put("component", ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC));
        
        return result;
    }

    @Override
    protected JSONObject getExportJSON(AddDesiredInventoryActivity target) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("status", target.getStatusName());
        Component component = target.getComponent();
        // Ids are left out of export; trimToEmpty turns a null name into an empty string.
        result.put("componentName", StringUtils.trimToEmpty(component.getName()));
        
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "addDesiredInventory";
    }

    @Override
    protected AddDesiredInventoryActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) {
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        
        Component component = componentFactory.getOrCreateGhostedComponent(componentName);
        AddDesiredInventoryActivity result = new AddDesiredInventoryActivity(component, statusName);
        result.setName(name);
        return result;
    }

    @Override
    protected AddDesiredInventoryActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        Status status  = getStatusFactory().getInventoryStatus(statusName);
        // A missing inventory status is created under the name from the JSON before the activity
        // is built, so the activity refers to a status that exists.
        if (status == null) {
            getStatusFactory().createStatus(Status.StatusType.INVENTORY, statusName);
        }
        return fromJSON(activityJsonObject, null);
    }
    
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }
}
