/*
 * Converts finish activities to and from JSON: they carry nothing but a name, so both renderings
 * are an empty object and both parsers only read "name".
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.FinishActivity;

import org.codehaus.jettison.json.JSONObject;

public class FinishActivityResource extends AbstractActivityResource<FinishActivity> {
    public static FinishActivityResource getInstance() {
        return new FinishActivityResource();
    }

    @Override
    protected JSONObject getBasicJSON(FinishActivity target) throws Exception
    {
        // Empty because a finish activity has no settings of its own to render here.
        return new JSONObject();
    }

    @Override
    protected JSONObject getExportJSON(FinishActivity finishActivity) throws Exception {
        return getBasicJSON(finishActivity);
    }

    @Override
    protected String getSimpleType() { return "finish"; }


    @Override
    protected FinishActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
            throws Exception
    {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject,
                "name");
        // Any other keys in the JSON are ignored.
        return new FinishActivity(name);
    }

    @Override
    protected FinishActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // The graph argument is unused by the two-argument overload, so import and update parse
        // identically.
        return fromJSON(activityJsonObject, null);
    }
}
