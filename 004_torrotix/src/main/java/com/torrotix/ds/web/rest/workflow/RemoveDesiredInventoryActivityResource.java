/*
 * Converts remove-desired-inventory workflow activities to and from JSON. The basic form carries
 * the status plus the component's id, name and full component JSON; the export form keeps only the
 * status and the trimmed component name. Parsing reads the status, name and component name,
 * resolves the component by name and builds the activity. The one-argument fromJSON first makes
 * sure an inventory status with that name exists on this server, then delegates to the
 * two-argument form with a null graph.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.RemoveDesiredInventoryActivity;
import com.torrotix.ds.web.rest.config.ComponentResource;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class RemoveDesiredInventoryActivityResource
        extends AbstractActivityResource<RemoveDesiredInventoryActivity>{

    /**
     * Each call builds a new instance, and each instance looks up its own component factory when
     * it is constructed.
     */
    public static RemoveDesiredInventoryActivityResource getInstance(){
        return new RemoveDesiredInventoryActivityResource();
    }

    /**
     * Resolved once per instance; only the two-argument fromJSON uses it.
     */
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);

        // The status name is read from the recorded trace properties rather than from an activity.
        // It is exposed raw under "status" and also fills the %s placeholder of the translated
        // label.
        String statusName = activityTrace.getPropertyValue("statusName");
        json.put("status", statusName);
        json.put("displayName", TranslateUtil.getInstance().getValue("Remove Inventory Status: %s", statusName));
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(RemoveDesiredInventoryActivity target) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("status", target.getStatusName());
        
        // The component is written three ways: its id, its name, and the full JSON produced by
        // ComponentResource.
        Component component = target.getComponent();
        result.put("componentId", component.getId());
        result.put("componentName", component.getName());
        result.put("component", ComponentResource.getInstance().toJSON(component));
        return result;
    }

    @Override
    protected JSONObject getExportJSON(RemoveDesiredInventoryActivity target)
            throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("status", target.getStatusName());
        
        Component component = target.getComponent();
        // Only the name is exported, trimmed so that a null name becomes "". This matches
        // fromJSON, which resolves the component by name alone.
        result.put("componentName", StringUtils.trimToEmpty(component.getName()));
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "removeDesiredInventory";
    }

    @Override
    protected RemoveDesiredInventoryActivity fromJSON(
            JSONObject activityJsonObject, ActivityGraph existingActivityGraph) {
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        
        // "componentName" is written by both JSON builders above; "name" is not written by either
        // of them.
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        // The component is found through the factory's get-or-create call using only its name, so
        // no id or graph lookup is involved.
        Component component = componentFactory.getOrCreateGhostedComponent(componentName);
        
        RemoveDesiredInventoryActivity result = new RemoveDesiredInventoryActivity(component, statusName);
        result.setName(name);

        return result;
    }

    @Override
    protected RemoveDesiredInventoryActivity fromJSON(
            JSONObject activityJsonObject) throws Exception {
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        
        // The lookup and the creation both use the INVENTORY status type. As a result, a missing
        // name such as "Retired" gets created before the activity that refers to it is built.
        Status status = getStatusFactory().getInventoryStatus(statusName);
        if (status == null) {
            // attempt to create the status if not found on this server
            getStatusFactory().createStatus(Status.StatusType.INVENTORY, statusName);
        }
        
        // The two-argument form never touches the status factory, so the status check has to
        // happen here first.
        return fromJSON(activityJsonObject, null);
    }

    /**
     * Fetched from FactoryLookup on every call instead of being cached in a field like
     * componentFactory.
     */
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

}
