/*
 * Converts join activities to and from JSON. A join has no settings of its own, so both JSON forms
 * are empty and reading one back needs only the name; trace output adds a translated Join display
 * name.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.JoinActivity;

import org.codehaus.jettison.json.JSONObject;

public class JoinActivityResource extends
        AbstractActivityResource<JoinActivity> {
    public static JoinActivityResource getInstance() {
        return new JoinActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        json.put("displayName", TranslateUtil.getInstance().getValue("Join"));
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(JoinActivity target) throws Exception {
        return new JSONObject();
    }

    @Override
    protected JSONObject getExportJSON(JoinActivity target) throws Exception {
        return getBasicJSON(target);
    }

    @Override
    protected String getSimpleType() {
        return "join";
    }

    @Override
    protected JoinActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
            throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        // Only name is read and the existing graph is ignored, which is why the import variant
        // below can pass null.
        return new JoinActivity(name);
    }

    @Override
    protected JoinActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        return fromJSON(activityJsonObject, null);
    }
}
