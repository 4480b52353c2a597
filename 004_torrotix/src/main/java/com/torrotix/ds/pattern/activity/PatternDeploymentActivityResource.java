/*
 * Converts PatternDeploymentActivity to and from the JSON used by the workflow REST layer, under
 * the type name "patternDeployment". Only the activity name is read or written. Every JSON object
 * produced, including traces, is flagged with patternActivity set to true.
 */
package com.torrotix.ds.pattern.activity;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.web.rest.workflow.AbstractActivityResource;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class PatternDeploymentActivityResource 
    extends AbstractActivityResource<PatternDeploymentActivity> {
    
    /**
     * Returns a new resource on each call; nothing is cached.
     */
    public static PatternDeploymentActivityResource getInstance() {
        return new PatternDeploymentActivityResource();
    }
    
    /**
     * The existing graph is ignored, so this builds the same activity as the one-argument form.
     */
    @Override
    protected PatternDeploymentActivity fromJSON(JSONObject activityJsonObject, 
            ActivityGraph existingActivityGraph) throws Exception {
        return fromJSON(activityJsonObject);
    }
    
    @Override
    protected PatternDeploymentActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // Only "name" is read; any other fields in the object are ignored.
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        
        return new PatternDeploymentActivity(name);
    }
    
    @Override
    protected String getSimpleType() {
        return "patternDeployment";
    }
    
    @Override
    protected JSONObject getBasicJSON(PatternDeploymentActivity target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("name", target.getName());
        result.put("patternActivity", true);

        return result;
    }
    
    @Override
    protected JSONObject getExportJSON(PatternDeploymentActivity target) throws Exception {
        JSONObject result = new JSONObject();

        // Unlike getBasicJSON, the export trims the name and turns a null name into an empty
        // string.
        result.put("name", StringUtils.trimToEmpty(target.getName()));
        result.put("patternActivity", true);

        return result;
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        json.put("patternActivity", true);
        // The trace's display name is a translated fixed label rather than the activity's own
        // name.
        json.put("displayName", TranslateUtil.getInstance().getValue("Provisioning Blueprint"));
        return json;
    }
}
