/*
 * Maps acquire-lock activities to and from JSON, where the lock name is the only type-specific
 * field. Traces get a translated "Acquire Lock" label and the lock name from the trace's
 * traceLockName property.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.AcquireLockActivity;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class AcquireLockActivityResource extends AbstractActivityResource<AcquireLockActivity> {
    
    public static AcquireLockActivityResource getInstance() {
        // A new instance is returned on each call; the resource keeps no state.
        return new AcquireLockActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace)
            throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        json.put("displayName", TranslateUtil.getInstance().getValue("Acquire Lock"));
        json.put("lockName", activityTrace.getPropertyValue("traceLockName"));
        return json;
    }

    @Override
    protected AcquireLockActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
            throws Exception {
        String lockName = JSONUtilities.getStringFromJsonObject(activityJsonObject, "lockName");
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        // The name and lock name are null when absent from the JSON; the existing graph is not
        // used.
        AcquireLockActivity result = new AcquireLockActivity(lockName);
        result.setName(name);
        
        return result;
    }

    @Override
    protected String getSimpleType() {
        return "acquireLock";
    }

    @Override
    protected JSONObject getBasicJSON(AcquireLockActivity target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("lockName", target.getLockName());
        return result;
    }

    @Override
    protected JSONObject getExportJSON(AcquireLockActivity target) throws Exception {
        JSONObject result = new JSONObject();
        // Export trims the lock name and writes a null one as an empty string, whereas
        // getBasicJSON writes it unchanged.
        result.put("lockName", StringUtils.trimToEmpty(target.getLockName()));
        return result;
    }

    @Override
    protected AcquireLockActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // Parsing without a graph gives the same result, because the graph is ignored anyway.
        return fromJSON(activityJsonObject, null);
    }

}
