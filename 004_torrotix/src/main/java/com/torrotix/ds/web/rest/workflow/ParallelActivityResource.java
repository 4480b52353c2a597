/*
 * Converts parallel activities, which carry no properties of their own, to and from JSON; only the
 * graph-based reader is supported.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.ParallelActivity;

import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

public class ParallelActivityResource
        extends AbstractActivityResource<ParallelActivity> {

    public static ParallelActivityResource getInstance() {
        return new ParallelActivityResource();
    }

    @Override
    protected JSONObject getBasicJSON(ParallelActivity target) throws Exception {
        return new JSONObject();
    }


    @Override
    protected JSONObject getExportJSON(ParallelActivity target) throws Exception {
        // the export form is the same as the basic form
        return getBasicJSON(target);
    }


    @Override
    protected String getSimpleType() {
        return "parallel";
    }


    @Override
    protected ParallelActivity fromJSON(JSONObject activityJsonObject,
            ActivityGraph existingActivityGraph) throws Exception {

        // Each call names the activity with a new random UUID, so loading the same JSON twice
        // yields two differently named activities; only the children come from the JSON.
        ParallelActivity result = new ParallelActivity(UUID.randomUUID().toString());

        setChildrenFromJSON(result, activityJsonObject, existingActivityGraph);

        return result;

    }


    @Override
    protected ParallelActivity fromJSON(JSONObject activityJsonObject) throws Exception {
        // Reading the export form is not supported and always throws.
        throw new UnsupportedOperationException();
    }
}
