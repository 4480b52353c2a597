/*
 * Maps a configuration diff activity, which references one component, to and from JSON.
 * getBasicJSON describes the component in full, while getExportJSON keeps only its trimmed name.
 * traceToJSON adds the restored resource from a run trace while running as the system user. The
 * graph-aware fromJSON resolves the component by name, the import fromJSON uses the ghosting
 * lookup, and both then attach child activities.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.ConfigurationDiffActivity;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class ConfigurationDiffActivityResource
    extends AbstractActivityResource<ConfigurationDiffActivity>
{
    /**
     * Returns a fresh instance on every call rather than a shared one.
     */
    public static ConfigurationDiffActivityResource getInstance()
    {
        return new ConfigurationDiffActivityResource();
    }

    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);

        // temporarily become system user
        SecurityUser user = UserLookup.getUser();
        // The original user was captured before this try and is restored in finally, even if the
        // UUID is malformed or restoring the resource throws.
        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            // insert resource info, if present
            String resourceIdString = activityTrace.getPropertyValue("activity.resource.id");
            // resource and specialNameType are added together and only when the trace holds a
            // resource id. Otherwise the JSON keeps just the superclass output.
            if (resourceIdString != null) {
                UUID resourceId = UUID.fromString(resourceIdString);
                JSONObject resourceJson = ResourceResource.getInstance().restoreToJSON(resourceId);
                // add the resource properties to the json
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
    protected JSONObject getBasicJSON(ConfigurationDiffActivity target) throws Exception {
        JSONObject result = new JSONObject();
        Component component = target.getComponent();
        result.put("componentName", component.getName());
        result.put("component", ComponentResource.getInstance().toJSON(component));
        return (result);
    }

    protected JSONObject getExportJSON(ConfigurationDiffActivity target)
            throws Exception
    {
        JSONObject result = new JSONObject();

        Component component = target.getComponent();

        // Only the name is exported, and a null name becomes the empty string.
        result.put("componentName", StringUtils.trimToEmpty(component.getName()));

        return (result);
    }


    @Override
    protected String getSimpleType() {
        return ("configurationDiff");
    }


    @Override
    protected ConfigurationDiffActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) throws Exception
    {
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");

        // Looks up an existing component by name, in contrast to the ghosting lookup used on
        // import.
        Component component = componentFactory.getComponentForName(componentName);

        ConfigurationDiffActivity result = new ConfigurationDiffActivity(component);
        // Child activities are linked against the existing graph after the activity is built.
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);

        return (result);
    }

    @Override
    protected ConfigurationDiffActivity fromJSON(JSONObject activityJsonObject) throws Exception
    {
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");

        // May hand back a ghosted placeholder for the named component instead of requiring an
        // existing one.
        Component component = componentFactory.getOrCreateGhostedComponent(componentName);

        ConfigurationDiffActivity result = new ConfigurationDiffActivity(component);
        // Children are imported without a graph, as in the other import path.
        importChildrenFromJSON(result, activityJsonObject);

        return (result);
    }
}
