/*
 * Converts a switch activity to and from JSON and adds the switch's evaluated value and property
 * name to its execution trace. The activity carries only a name and the property it switches on.
 * As a result, the basic and export forms are the same object, and both fromJSON paths build the
 * activity the same way.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.SwitchActivity;

import org.codehaus.jettison.json.JSONObject;

public class SwitchActivityResource extends AbstractActivityResource<SwitchActivity> {
    public static SwitchActivityResource getInstance() {
        return new SwitchActivityResource();
    }
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        // The keys put below overwrite any keys of the same name in the base trace JSON.
        JSONObject json = super.traceToJSON(activityTrace);

        String value = activityTrace.getPropertyValue("value");
        json.put("value", value);

        String propertyName = activityTrace.getPropertyValue("propertyName");
        json.put("propertyName", propertyName);

        return json;
    }

    @Override
    protected JSONObject getBasicJSON(SwitchActivity target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("propertyName", target.getPropertyName());
        return result;
    }

    @Override
    protected JSONObject getExportJSON(SwitchActivity target) throws Exception {
        // Export reuses the basic form because the property name is the only setting written.
        return getBasicJSON(target);
    }

    @Override
    protected String getSimpleType() {
        return "switch";
    }

    @Override
    protected SwitchActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
            throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String propertyName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "propertyName");

        return new SwitchActivity(name, propertyName);
    }

    @Override
    protected SwitchActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // The two-argument form never reads the graph, so passing null gives the same activity.
        return fromJSON(activityJsonObject, null);
    }
}
