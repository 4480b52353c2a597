/*
 * Converts inventory version diff activities between domain objects and JSON, and adds the
 * referenced resource to their trace output. traceToJSON briefly runs as the system user to
 * restore the resource named by the trace's activity.resource.id property. The basic form embeds
 * the full component JSON, while the export form carries only the trimmed component name. The two
 * fromJSON variants turn that name back into a component, either by lookup or, on import, by
 * getting or creating a ghosted one.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.InventoryVersionDiffActivity;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class InventoryVersionDiffActivityResource
        extends AbstractActivityResource<InventoryVersionDiffActivity> {
    public static InventoryVersionDiffActivityResource getInstance() {
        return new InventoryVersionDiffActivityResource();
    }
    /**
     * Looked up once when each instance is constructed; getInstance constructs a new instance on
     * every call.
     */
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        // The caller's user is captured before the switch so the finally block can restore it,
        // even when UUID parsing or the resource restore throws.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            String resourceIdString = activityTrace.getPropertyValue("activity.resource.id");
            // Without a resource id, the trace JSON is returned with neither resource nor
            // specialNameType.
            if (resourceIdString != null) {
                UUID resourceId = UUID.fromString(resourceIdString);
                JSONObject resourceJson = ResourceResource.getInstance().restoreToJSON(resourceId);
                json.put("resource", resourceJson);
                json.put("specialNameType", "resource");
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(InventoryVersionDiffActivity target) throws Exception {
        JSONObject result = new JSONObject();

        Component component = target.getComponent();
        if (component != null) {
            result.put("componentName", component.getName());
            result.put("component", ComponentResource.getInstance().toJSON(component));
        }
        result.put("status", target.getStatusName());

        return result;
    }

    @Override
    protected JSONObject getExportJSON(InventoryVersionDiffActivity target) throws Exception {
        JSONObject result = new JSONObject();

        Component component = target.getComponent();
        if (component != null) {
            result.put("componentName", StringUtils.trimToEmpty(component.getName()));
        }
        result.put("status", target.getStatusName());

        return result;
    }

    @Override
    protected String getSimpleType() {
        return "inventoryVersionDiff";
    }

    @Override
    protected InventoryVersionDiffActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {
        // Here an empty componentName is still passed to getComponentForName, whereas the import
        // variant treats an empty name as absent.
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        Component component = null;
        if (componentName != null) {
            component = componentFactory.getComponentForName(componentName);
        }

        InventoryVersionDiffActivity result = new InventoryVersionDiffActivity(component, statusName);

        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);

        return result;
    }

    @Override
    protected InventoryVersionDiffActivity fromJSON(JSONObject activityJsonObject)
            throws Exception {
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        Component component = null;
        // A null or empty name gives a null component. Any other name goes to
        // getOrCreateGhostedComponent, so a name with no existing component still yields one.
        if (componentName != null && componentName.length() > 0) {
            component = componentFactory.getOrCreateGhostedComponent(componentName);
        }

        InventoryVersionDiffActivity result = new InventoryVersionDiffActivity(component, statusName);

        importChildrenFromJSON(result, activityJsonObject);

        return result;
    }
}
