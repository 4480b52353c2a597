/*
 * Converts uninstall-version-diff activities to and from JSON and adds the restored resource to
 * their traces. The activity holds a component, a status name and a rollback type, which both
 * directions write and read under the "selectionType" key. The editing fromJSON looks up the
 * component by name. The import fromJSON gets or creates a ghosted component and skips it when the
 * name is empty. Trace enrichment restores the resource as the system user and then restores the
 * caller.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.UninstallVersionDiffActivity;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

/**
 * Converter between UninstallVersionDiffActivity and its JSON representation.
 */
public class UninstallVersionDiffActivityResource
        extends AbstractActivityResource<UninstallVersionDiffActivity> {
    /**
     * Each call returns a new converter; components are fetched through getComponentFactory on
     * demand.
     */
    public static UninstallVersionDiffActivityResource getInstance() {
        return new UninstallVersionDiffActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        
        // The caller is saved so the finally block can restore it even if UUID.fromString or the
        // restore throws.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            String resourceIdString = activityTrace.getPropertyValue("activity.resource.id");
            if (resourceIdString != null) {
                UUID resourceId = UUID.fromString(resourceIdString);

                JSONObject resourceJson = ResourceResource.getInstance().restoreToJSON(resourceId);
                json.put("resource", resourceJson);
                // Marks that this trace entry carries a resource object.
                json.put("specialNameType", "resource");
            }
        } finally {
            UserLookup.setUser(user);
        }

        return json;
    }

    @Override
    protected JSONObject getExportJSON(UninstallVersionDiffActivity target) throws Exception {
        JSONObject result = new JSONObject();

        Component component = target.getComponent();
        if (component != null) {
            // trimToEmpty writes "" for a null name and strips whitespace.
            result.put("componentName", StringUtils.trimToEmpty(component.getName()));
            result.put("component", ComponentResource.getInstance().toJSON(component, JSONOutputType.EXPORT));
        }

        result.put("status", target.getStatusName());
        // The rollback type is written under "selectionType", and both fromJSON forms read that
        // same key; renaming either side breaks the round trip.
        result.put("selectionType", target.getRollbackType());

        return result;
    }

    @Override
    protected JSONObject getBasicJSON(UninstallVersionDiffActivity target) throws Exception {
        JSONObject result = new JSONObject();

        Component component = target.getComponent();
        if (component != null) {
            result.put("componentName", component.getName());
            result.put("component", ComponentResource.getInstance().toJSON(component));
        }

        result.put("status", target.getStatusName());
        result.put("selectionType", target.getRollbackType());

        return result;
    }
    
    @Override
    protected String getSimpleType() {
        return "uninstallVersionDiff";
    }
    
    @Override
    protected UninstallVersionDiffActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
            throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");

        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        // Whatever getComponentForName returns for an unknown name reaches the activity unchanged.
        Component component = getComponentFactory().getComponentForName(componentName);

        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");

        String rollbackTypeName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "selectionType");
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
        // when the key is missing.
        UninstallVersionDiffActivity.RollbackType rollbackType =
                UninstallVersionDiffActivity.RollbackType.valueOf(rollbackTypeName);

        UninstallVersionDiffActivity result = new UninstallVersionDiffActivity(component, statusName, rollbackType);

        result.setName(name);
        // Children are resolved against the existing graph here, but through
        // importChildrenFromJSON in the import form.
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);

        return result;
    }

    @Override
    protected UninstallVersionDiffActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");

        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        Component component = null;
        // An empty or missing name leaves the component null rather than creating a ghosted one.
        if (!StringUtils.isEmpty(componentName)) {
            component = getComponentFactory().getOrCreateGhostedComponent(componentName);
        }
        
        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");

        String rollbackTypeName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "selectionType");
        UninstallVersionDiffActivity.RollbackType rollbackType =
                UninstallVersionDiffActivity.RollbackType.valueOf(rollbackTypeName);

        UninstallVersionDiffActivity result = new UninstallVersionDiffActivity(component, statusName, rollbackType);

        result.setName(name);
        importChildrenFromJSON(result, activityJsonObject);

        return result;
    }

    /**
     * Looked up on each call rather than held in a field.
     */
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }
}
