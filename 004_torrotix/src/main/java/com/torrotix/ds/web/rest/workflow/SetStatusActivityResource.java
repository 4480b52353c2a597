/*
 * Maps a set-status activity to JSON and back, its only state being a status value. The trace form
 * adds a translated display name built from the configuredStatus trace property, and the export
 * form is identical to the basic one.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.SetStatusActivity;

import org.codehaus.jettison.json.JSONObject;

public class SetStatusActivityResource extends AbstractActivityResource<SetStatusActivity> {
    
    public static SetStatusActivityResource getInstance() {
        return new SetStatusActivityResource();
    }
    
    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        
        String statusName = activityTrace.getPropertyValue("configuredStatus");
        json.put("displayName", 
                TranslateUtil.getInstance().getValue("Set Status: %s", new Object[] { statusName }));
        json.put("status", statusName);
        
        return json;
    }

    @Override
    protected JSONObject getBasicJSON(SetStatusActivity target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("status", target.getStatus());
        return result;
    }
    
    @Override
    protected JSONObject getExportJSON(SetStatusActivity target) throws Exception {
        return getBasicJSON(target);
    }

    @Override
    protected String getSimpleType() {
        return "setStatus";
    }

    @Override
    protected SetStatusActivity fromJSON(JSONObject activityJsonObject, ActivityGraph activityGraph) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String statusString = JSONUtilities.getStringFromJsonObject(activityJsonObject, "status");
        // Check.nonNull rejects a missing status before the enum lookup; valueOf then needs the
        // exact constant name and throws IllegalArgumentException for any other string.
        Check.nonNull(statusString);
        
        SetStatusActivity.SetStatusType status = SetStatusActivity.SetStatusType.valueOf(statusString);
        return new SetStatusActivity(name, status);
    }

    @Override
    protected SetStatusActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // The two-argument variant never reads the graph, so passing null gives the same result.
        return fromJSON(activityJsonObject, null);
    }
}
