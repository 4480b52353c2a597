package com.torrotix.air.property.web.rest;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;

import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * The JSON of the properties a process asks for.
 */
public class PropSheetDefTreeResource {

    private static final PropSheetDefTreeResource instance = new PropSheetDefTreeResource();

    public static PropSheetDefTreeResource getInstance() {
        return instance;
    }

    /**
     * @return the JSON of each property of the tree, named by its full name
     */
    public JSONArray getFlatPropDefArray(PropSheetDefTree tree) throws Exception {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, PropDef> entry : tree.getPropDefMap().entrySet()) {
            JSONObject json = PropDefResource.getInstance().toJSON(entry.getValue());
            json.put("name", entry.getKey());
            result.put(json);
        }
        return result;
    }
}
