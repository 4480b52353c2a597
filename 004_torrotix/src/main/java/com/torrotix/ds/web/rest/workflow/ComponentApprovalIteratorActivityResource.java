/*
 * Converts the component-approval iterator activity to and from JSON. The activity carries only a
 * name and its children, so there is little to convert. The basic and export views are the same
 * object, holding just the translated display name. The two fromJSON overloads differ only in how
 * they attach children: setChildrenFromJSON resolves them against an existing graph, while
 * importChildrenFromJSON rebuilds them without one.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.task.domain.activity.ComponentApprovalIteratorActivity;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class ComponentApprovalIteratorActivityResource 
       extends AbstractActivityResource<ComponentApprovalIteratorActivity> {

    public static final Logger log = Logger.getLogger(ComponentApprovalIteratorActivityResource.class);

    public static ComponentApprovalIteratorActivityResource getInstance() {
        return new ComponentApprovalIteratorActivityResource();
    }

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject result = super.traceToJSON(activityTrace);
        // Unlike the changed-resource iterator, this always replaces any displayName the base
        // trace set with the translated fixed label.
        result.put("displayName", TranslateUtil.getInstance().getValue("Component Approvals"));
        return result;
    }

    @Override
    protected JSONObject getBasicJSON(ComponentApprovalIteratorActivity target) throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("displayName", TranslateUtil.getInstance().getValue("Component Approvals"));
        
        return result;
    }

    @Override
    protected JSONObject getExportJSON(ComponentApprovalIteratorActivity target) throws Exception {
        // Export reuses the basic view, so an exported activity holds only the display name.
        // Import relies on the name and children instead.
        return getBasicJSON(target);
    }

    @Override
    protected String getSimpleType() {
        return "componentApprovalIterator";
    }

    @Override
    protected ComponentApprovalIteratorActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {

        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        // Only the name is read from the JSON. Any displayName present in the input is ignored.
        ComponentApprovalIteratorActivity result = new ComponentApprovalIteratorActivity(name);
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        return result;
    }

    @Override
    protected ComponentApprovalIteratorActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        ComponentApprovalIteratorActivity result = new ComponentApprovalIteratorActivity(name);
        importChildrenFromJSON(result, activityJsonObject);
        return result;
    }

}
