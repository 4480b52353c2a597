/*
 * Converts workflow activity traces into JSON for REST responses and rebuilds activity trees from
 * submitted JSON. Subclasses supply the type label and the type-specific parsing. traceToJSON
 * builds one object of state, timing, result, fault and property details, then recurses into child
 * traces through WorkflowTraceResource. setChildrenFromJSON and importChildrenFromJSON recurse the
 * other way through ActivityResource, adding each parsed child to its parent. getChildByName and
 * getChildById find activities that already exist, so a submitted tree can be matched against a
 * saved graph.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang.ObjectUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractActivityResource<T extends Activity> extends AbstractResource<T> {
    
    /**
     * Keys such as startDate, endDate, error, fault and children are only written when the trace
     * has that data, so readers must treat them as optional.
     */
    protected JSONObject traceToJSON(ActivityTrace activityTrace)
            throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", activityTrace.getId());
        json.put("type", getSimpleType());
        String displayName = activityTrace.getPropertyValue("displayName");
        json.put("displayName", displayName);
        json.put("name", activityTrace.getName());

        // A null status is written as an empty string rather than left out, so "state" is always
        // present.
        json.put("state", activityTrace.getStatus() == null ? "" : activityTrace.getStatus().name());
        ExecutionResult result = activityTrace.getResult();
        if (result == null) {
            // A missing result is reported as NONE, so "result" is always present.
            result = ExecutionResult.NONE;
        }
        json.put("result", result.toString());
        long startTime = 0;
        long endTime = 0;
        if (activityTrace.getStartedOn() != null) {
            startTime = activityTrace.getStartedOn().getTime();
            json.put("startDate", startTime);
        }
        if (activityTrace.getEndedOn() != null) {
            endTime = activityTrace.getEndedOn().getTime();
            json.put("endDate", endTime);
        }
        else {
            // A trace with no end date is treated as still running, so its duration is measured up
            // to now. For example, a trace that started 10000 ms ago and has no end date reports
            // about 10000, and the figure grows on each call.
            endTime = new Date().getTime();
        }
        // Without a start date the duration is 0, even when an end date exists.
        json.put("duration", activityTrace.getStartedOn() == null ? 0 : endTime - startTime);
        
        if (activityTrace.getParent() == null) {
            // Only a top-level trace (one with no parent) carries the paused flag, which is read
            // from its workflow trace.
            json.put("paused", activityTrace.getWorkflowTrace().isPaused());
        }
        
        json.put("workflowTraceId", activityTrace.getWorkflowTrace().getId());
        
        json.put("notNeeded", activityTrace.getPropertyValue("activity.not.needed"));
        
        // Handle the case when SYS_FAILURE_CAUGHT property is set or not.
        String failureCaught = activityTrace.getPropertyValue("_SYS_FAILURE_CAUGHT");
        if (failureCaught != null) {
             // Only the presence of the property matters; its value is not looked at.
             json.put("failureCaught", true);
        }
        String detailsLink = activityTrace.getPropertyValue("detailsLink");
        if (detailsLink != null) {
            json.put("detailsLink", detailsLink);
        }

        String errorMessage = activityTrace.getPropertyValue("error");
        if (errorMessage != null) {
            json.put("error", errorMessage);
        }
                
        String faultMessage = activityTrace.getPropertyValue("activity.fault.message");
        String faultType = activityTrace.getPropertyValue("activity.fault.type");
        // A fault object is built when either the message or the type is present, and the trace
        // text is added alongside them.
        if (faultMessage != null || faultType != null) {
            JSONObject fault = new JSONObject();
            String faultTrace = activityTrace.getPropertyValue("activity.fault.trace");
            fault.put("message", faultMessage);
            fault.put("type", faultType);
            fault.put("trace", faultTrace);
            json.put("fault", fault);
        }
        
        String iterationProperties = activityTrace.getPropertyValue("traceIterationProperties");
        if (iterationProperties != null) {
            // The property holds JSON text that is parsed into a nested object; malformed text
            // makes this method throw.
            json.put("iterationProperties", new JSONObject(iterationProperties));
        }
        
        JSONArray childrenJson = new JSONArray();
        for (ActivityTrace child : activityTrace.getChildren()) {
            // Each child is rendered through WorkflowTraceResource. Null results are skipped, and
            // the "children" key is left out when nothing remains.
            JSONObject childJson = WorkflowTraceResource.getInstance().toJSON(child);
            if (childJson != null) {
                childrenJson.put(childJson);
            }
        }
        if (childrenJson.length() > 0){
            json.put("children", childrenJson);
        }
        
        return json;
    }

    /**
     * Builds an activity from JSON. The existing graph lets implementations match the submitted
     * activity against the saved one.
     */
    protected abstract T fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph)
            throws Exception;
    
    /**
     * Builds an activity from JSON without an existing graph to match against.
     */
    protected abstract T fromJSON(JSONObject activityJsonObject)
            throws Exception;

    @SuppressWarnings("unchecked")
    protected void setChildrenFromJSON(T activity, JSONObject activityJsonObject, ActivityGraph existingActivityGraph) 
            throws Exception {
        // Each child is parsed through ActivityResource with the same existing graph and appended
        // in array order. If the array is absent, the activity is left unchanged.
        JSONArray children = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "children");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject childJson = children.getJSONObject(i);
                Activity childActivity = ActivityResource.getInstance().fromJSON(childJson, existingActivityGraph);
                activity.addChild(childActivity);
            }
        }
    }
    
    protected void importChildrenFromJSON(T activity, JSONObject activityJsonObject) throws Exception {
        // JSON read errors are wrapped in a RuntimeException; any other exception from parsing a
        // child propagates unchanged.
        try {
            JSONArray children = JSONUtilities.getJsonArrayFromJsonObject(activityJsonObject, "children");
            if (children != null) {
                for (int i = 0; i < children.length(); i++) {
                    JSONObject childJson = children.getJSONObject(i);
                    Activity childActivity = ActivityResource.getInstance().importFromJSON(childJson);
                    activity.addChild(childActivity);
                }
            }
        }
        catch (JSONException e) {
            throw new RuntimeException("Could not read activity children from JSON", e);
        }
    }
    
    protected Activity importFromJSON(JSONObject activityJson) throws Exception {
           
        // By default an import is a plain parse with no existing graph; subclasses can override
        // this.
        return fromJSON(activityJson);
    }

    
    /**
     * @return The type this resource provides.
     */
    protected abstract String getSimpleType();
    
    /**
     * Get an existing child by name
     * @param parent The parent
     * @param name The name of the child to retreive
     * @return The child or null if not found
     */
    protected Activity getChildByName(Activity parent, String name) {
        Activity result = null;
        // Only direct children are searched, and the loop does not stop early, so when two
        // children share a name the last one wins.
        for (Activity child : parent.getChildren()) {
            if (ObjectUtils.equals(child.getName(), name)) {
                result = child;
            }
        }
        
        return result;
    }
    
    /**
     * Get an existing descendant by the id given in the submitted JSON
     * @param graph The graph to search
     * @param submittedJson The JSON holding the id of the child to retreive
     * @return The child or null if not found
     */
    protected Activity getChildById(ActivityGraph graph, JSONObject submittedJson) {
        Activity result = null;
        
        // If the id is missing or no graph is given, the result is null.
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "id");
        if (existingId != null && graph != null) {
            // The search starts at the root's children, so the root activity itself never matches.
            result = getChildById(graph.getRootActivity(), existingId);
        }
        
        return result;
    }
    
    /**
     * A depth-first search: each child is tested, then its subtree, and the loop stops at the
     * first non-null result, so the first match in that order is returned.
     */
    private Activity getChildById(Activity parent, UUID id) {
        Activity result = null;
        if (parent != null) {
            for (Activity child : parent.getChildren()) {
                if (child.getId().equals(id)) {
                    result = child;
                }
                else {
                    result = getChildById(child, id);
                }
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

}
