/*
 * Converts note activities, which carry a name and free text, to and from JSON; both readers build
 * the note from those two keys alone.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.NoteActivity;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONObject;

public class NoteActivityResource extends AbstractActivityResource<NoteActivity> {
    public static NoteActivityResource getInstance() {
        return new NoteActivityResource();
    }
    
    /**
     * Adds the trace's text property and marks the result with specialNameType "note" on top of
     * the base trace JSON.
     */
    protected JSONObject traceToJSON(ActivityTrace activityTrace) throws Exception {
        JSONObject json = super.traceToJSON(activityTrace);
        
        json.put("text", activityTrace.getPropertyValue("text"));
        json.put("specialNameType", "note");
        
        return json;
    }
    
	/**
	 * Ignores the graph and delegates to the one-argument form, so no children are attached to a
	 * note.
	 */
	protected NoteActivity fromJSON(JSONObject activityJsonObject,
			ActivityGraph existingActivityGraph) throws Exception {
		return fromJSON(activityJsonObject);
	}
    
    protected NoteActivity fromJSON(JSONObject activityJsonObject) throws Exception {
    	String name = JSONUtilities.getStringFromJsonObject(activityJsonObject, "name");
        String text = JSONUtilities.getStringFromJsonObject(activityJsonObject, "text");
        return new NoteActivity(name, text);
    }

	@Override
	protected String getSimpleType() {
		return "note";
	}


	@Override
	protected JSONObject getBasicJSON(NoteActivity target) throws Exception {
        return new JSONObject()
            .put("name", target.getName())
            .put("text", target.getText());
	}
	
	@Override
	protected JSONObject getExportJSON(NoteActivity target) throws Exception {
		// trimToEmpty turns a null name into an empty string so the export always has a string
		// name, while the basic form passes the name unchanged.
		return new JSONObject()
			.put("name", StringUtils.trimToEmpty(target.getName()))
			.put("text", target.getText());
	}
}
