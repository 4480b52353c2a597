/*
 * Converts all-versions iterator activities to and from JSON for the REST layer by overriding
 * hooks of the base activity resource. getBasicJSON and getExportJSON both write the target
 * component's name, and only the basic form also embeds the component's own JSON. The two fromJSON
 * overloads read "name" and "componentName" back: the graph-aware one looks the component up by
 * name, and the import one gets or creates a ghosted component. traceToJSON adds the component's
 * name to a trace's display name and, when the trace names a resource, embeds that resource read
 * as the system user.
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
import com.torrotix.ds.subsys.deploy.workflow.activity.AllVersionsIteratorActivity;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.security.SecurityUser;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class AllVersionsIteratorActivityResource extends AbstractActivityResource<AllVersionsIteratorActivity> {
    /**
     * Returns a new instance on each call, so each caller gets its own componentFactory lookup.
     */
    public static AllVersionsIteratorActivityResource getInstance() {
        return new AllVersionsIteratorActivityResource();
    }

    /**
     * Resolved once per instance and shared by traceToJSON and both fromJSON overloads.
     */
    private final ComponentFactory componentFactory = FactoryLookup.getComponentFactory();

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        String resourceIdString = activityTrace.getPropertyValue("activity.resource.id");
        // The resource id is optional in a trace; without it neither "resource" nor
        // "specialNameType" is added.
        if (resourceIdString != null) {
            UUID resourceId = UUID.fromString(resourceIdString);
            // Keeps the calling user so the finally block can put it back even if building the
            // resource JSON throws.
            SecurityUser user = UserLookup.getUser();
            try {
                // The resource lookup runs as the system user; the swap is undone in the finally
                // block, so later work in this thread keeps the original user.
                UserLookup.setUser(UserLookup.getSystemUser());
                JSONObject resourceJson = ResourceResource.getInstance().restoreToJSON(resourceId);
                json.put("resource", resourceJson);
            } finally {
                UserLookup.setUser(user);
            }
            json.put("specialNameType", "resource");
        }
        // Unlike the resource id, the component id is read unconditionally; UUID.fromString throws
        // on a null or malformed value.
        String componentIDString = activityTrace.getPropertyValue("activity.component.id");
        UUID componentID = UUID.fromString(componentIDString);
        Component traceComponent = componentFactory.getComponentForId(componentID);
        // The component name fills the pattern's %s, so a component named "web" yields "All
        // Versions for: web" after translation of the pattern.
        json.put("displayName", TranslateUtil.getInstance().getValue("All Versions for: %s", new Object[] {traceComponent.getName()}));
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(AllVersionsIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();
        //add the component related info
        Component component = target.getComponent();
        result.put("componentName", component.getName());
        // The basic form embeds the component at BASIC detail next to its bare name.
        result.put("component", ComponentResource.getInstance().toJSON(component, JSONOutputType.BASIC));
        return result;
    }

    @Override
    protected JSONObject getExportJSON(AllVersionsIteratorActivity target) throws Exception {
        // The export form holds names only, trimmed so that a null name is written as an empty
        // string.
        JSONObject result = new JSONObject();
        //add the activity related info
        result.put("name", StringUtils.trimToEmpty(target.getName()));

        //add the component related info
        Component component = target.getComponent();
        result.put("componentName", StringUtils.trimToEmpty(component.getName()));
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "allVersionsIterator";
    }

    @Override
    protected AllVersionsIteratorActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {
        String name =  JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");

        // Looks up an existing component by name, unlike the import overload below, which may
        // create a ghosted one.
        Component component = componentFactory.getComponentForName(componentName);
        AllVersionsIteratorActivity result = new AllVersionsIteratorActivity(component);
        result.setName(name);
        // Children are attached after the name is set, using the existing graph.
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        return result;
    }


    @Override
    protected AllVersionsIteratorActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String name =  JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String componentName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "componentName");

        // On import the component is fetched by name or created as a ghosted component, so the
        // activity can be built even when no such component exists here yet.
        Component component = componentFactory.getOrCreateGhostedComponent(componentName);
        AllVersionsIteratorActivity result = new AllVersionsIteratorActivity(component);
        result.setName(name);
        // With no existing graph, children go through importChildrenFromJSON rather than
        // setChildrenFromJSON.
        importChildrenFromJSON(result, activityJsonObject);
        return result;
    }
}
