/*
 * Maps a sequence activity to JSON and back. It has no fields of its own, so both basic and export
 * JSON are empty objects, and fromJSON only builds the container and hands its children to
 * setChildrenFromJSON, passing any existing graph along.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.SequenceActivity;

import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

public class SequenceActivityResource extends AbstractActivityResource<SequenceActivity> {
    
    public static SequenceActivityResource getInstance() {
        return new SequenceActivityResource();
    }
    
    @Override
    protected JSONObject getBasicJSON(SequenceActivity target) throws Exception {
        return new JSONObject();
    }
    
    @Override
    protected JSONObject getExportJSON(SequenceActivity target) throws Exception {
        return new JSONObject();
    }

    @Override
    protected String getSimpleType() {
        return "sequential";
    }

    @Override
    protected SequenceActivity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) throws Exception {
        // No name is read from the JSON, so each call names the new sequence with a fresh random
        // UUID string.
        SequenceActivity result = new SequenceActivity(UUID.randomUUID().toString());
        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);
        return result;
    }

    /**
     * Creates an activity from an activityJsonObject without an existing activity graph.
     */
    @Override
    protected SequenceActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        return fromJSON(activityJsonObject, null);
    }
}
