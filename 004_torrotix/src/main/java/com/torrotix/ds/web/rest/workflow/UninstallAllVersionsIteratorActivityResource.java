/*
 * Converts uninstall-all-versions iterator activities to and from JSON and enriches their
 * execution traces with a translated display name and the restored resource. The activity holds a
 * component, an optional resource role, a status name and a selection type. Basic JSON includes
 * the role id, while export omits it and uses the export form of the component. The editing
 * fromJSON looks up the component by name, and the import fromJSON gets or creates a ghosted
 * component. Both then resolve the role by id, parse the selection type and build the children.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.UninstallAllVersionsIteratorActivity;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONObject;

/**
 * Converter between UninstallAllVersionsIteratorActivity and its JSON
 * representation.
 */
public class UninstallAllVersionsIteratorActivityResource
        extends AbstractActivityResource<UninstallAllVersionsIteratorActivity> {
    /**
     * Each call returns a new instance, which looks up its two factories once at construction.
     */
    public static UninstallAllVersionsIteratorActivityResource getInstance() {
        return new UninstallAllVersionsIteratorActivityResource();
    }

    private final ResourceFactory resourceFactory = FactoryLookup.getResourceFactory();
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        
        // The caller's user is saved so the finally block below can restore it.
        SecurityUser user = UserLookup.getUser();

        // The %s is filled with the trace's statusName. With "Active" and an untranslated
        // template, this gives "Remove All Existing Active in Inventory".
        json.put("displayName", TranslateUtil.getInstance().getValue("Remove All Existing %s in Inventory",
                new Object[]{activityTrace.getPropertyValue("statusName")}));
        
        try {
            // The resource lookup runs as the system user. The finally block restores the caller
            // even if UUID.fromString throws on a malformed id or the restore fails.
            UserLookup.setUser(UserLookup.getSystemUser());
            String resourceIdString = activityTrace.getPropertyValue("activity.resource.id");
            if (resourceIdString != null) {
                UUID resourceId = UUID.fromString(resourceIdString);

                JSONObject resourceJson = ResourceResource.getInstance().restoreToJSON(resourceId);
                json.put("resource", resourceJson);
                // Marks that this trace entry carries a resource object under "resource".
                json.put("specialNameType", "resource");
            }
        } finally {
            UserLookup.setUser(user);
        }

        return json;
    }

    @Override
    protected JSONObject getBasicJSON(UninstallAllVersionsIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();

        Component component = target.getComponent();
        if (component != null) {
            result.put("componentName", component.getName());
            result.put("component", ComponentResource.getInstance().toJSON(component));
        }

        // The role id is written only in the basic form; export leaves it out.
        UUID roleId = target.getRoleId();
        if (roleId != null) {
            result.put("roleId", roleId.toString());
        }

        result.put("status", target.getStatusName());
        result.put("selectionType", target.getSelectionType());

        return result;
    }

    @Override
    protected JSONObject getExportJSON(UninstallAllVersionsIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();

        Component component = target.getComponent();
        if (component != null) {
            // trimToEmpty turns a null name into "" and strips surrounding whitespace.
            result.put("componentName", StringUtils.trimToEmpty(component.getName()));
            result.put("component", ComponentResource.getInstance().toJSON(component, JSONOutputType.EXPORT));
        }

        result.put("status", target.getStatusName());
        result.put("selectionType", target.getSelectionType());

        return result;
    }
    
    @Override
    protected String getSimpleType() {
        return "uninstallAllVersionsIterator";
    }
    
    @Override
    protected UninstallAllVersionsIteratorActivity fromJSON(
            JSONObject activityJsonObject, ActivityGraph existingActivityGraph) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");

        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        // Whatever getComponentForName returns for an unknown name is passed straight to the
        // activity.
        Component component = componentFactory.getComponentForName(componentName);

        UUID resourceRoleId = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "roleId");
        ResourceRole resourceRole = null;
        // The role is optional: a missing roleId leaves it null.
        if (resourceRoleId != null) {
            resourceRole = resourceFactory.getResourceRoleForId(resourceRoleId);
        }

        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        
        String selectionTypeName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "selectionType");
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when selectionType is absent.
        UninstallAllVersionsIteratorActivity.SelectionType selectionType =
                UninstallAllVersionsIteratorActivity.SelectionType.valueOf(selectionTypeName);
        
        UninstallAllVersionsIteratorActivity result = new UninstallAllVersionsIteratorActivity(
                component, resourceRole, statusName, selectionType);

        result.setName(name);
        // The editing path resolves children against the existing graph, while the import path
        // below uses importChildrenFromJSON.
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);

        return result;
    }


    @Override
    protected UninstallAllVersionsIteratorActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");

        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");
        Component component = null;
        // A missing or empty componentName leaves the component null instead of creating a ghosted
        // one.
        if (!StringUtils.isEmpty(componentName)) {
            component = componentFactory.getOrCreateGhostedComponent(componentName);
        }

        UUID resourceRoleId = JSONUtilities.getUUIDFromJsonObject(activityJsonObject, "roleId");
        ResourceRole resourceRole = null;
        if (resourceRoleId != null) {
            resourceRole = resourceFactory.getResourceRoleForId(resourceRoleId);
        }

        String statusName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        
        String selectionTypeName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "selectionType");
        UninstallAllVersionsIteratorActivity.SelectionType selectionType =
                UninstallAllVersionsIteratorActivity.SelectionType.valueOf(selectionTypeName);
        
        UninstallAllVersionsIteratorActivity result = new UninstallAllVersionsIteratorActivity(
                component, resourceRole, statusName, selectionType);

        result.setName(name);
        importChildrenFromJSON(result, activityJsonObject);

        return result;
    }
}
