/*
 * Converts release-lock workflow steps to and from JSON, where the step's only setting is the lock
 * name. Trace JSON adds a translated display name and the lock name recorded at run time. Both
 * fromJSON overloads share one path, because the existing graph is not consulted.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.ReleaseLockActivity;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class ReleaseLockActivityResource extends AbstractActivityResource<ReleaseLockActivity> {
    public static ReleaseLockActivityResource getInstance() {
        return new ReleaseLockActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        
        // The display name is fixed and passed through TranslateUtil, so it follows the current
        // locale rather than the step's own name.
        json.put("displayName", TranslateUtil.getInstance().getValue("Release Lock"));
        
        // The lock name comes from the "traceLockName" trace property, not from the step
        // definition.
        json.put("lockName", activityTrace.getPropertyValue("traceLockName"));
        return json;
    }
    
    @Override
    protected ReleaseLockActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
            throws Exception {
        String lockName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "lockName");
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        
        // The constructor takes only the lock name, so the step name is set afterwards.
        ReleaseLockActivity result = new ReleaseLockActivity(lockName);
        result.setName(name);
        return result;
    }

    @Override
    protected ReleaseLockActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        return fromJSON(activityJsonObject, null);
    }

    @Override
    protected String getSimpleType() {
        return "releaseLock";
    }

    @Override
    protected JSONObject getBasicJSON(ReleaseLockActivity target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("lockName", target.getLockName());
        return result;
    }

    @Override
    protected JSONObject getExportJSON(ReleaseLockActivity target) throws Exception {
        JSONObject result = new JSONObject();
        // Export trims the lock name, and a null name becomes "".
        result.put("lockName", StringUtils.trimToEmpty(target.getLockName()));
        return result;
    }
}
