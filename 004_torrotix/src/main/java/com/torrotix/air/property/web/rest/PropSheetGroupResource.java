/*
 * Turns property sheet groups into JSON by handing their sheets to PropSheetResource, flattens the
 * values of every sheet into one list, and loads a group from its exported JSON. Import walks the
 * exported sheets in order and finds or creates each sheet by name. It then passes that sheet's
 * JSON to PropSheetResource.importPropSheet, which sets the values.
 */
package com.torrotix.air.property.web.rest;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * The JSON of property sheet groups: the group and its sheets.
 */
public class PropSheetGroupResource extends AbstractResource<PropSheetGroup> {

    private static final PropSheetGroupResource instance = new PropSheetGroupResource();

    public static PropSheetGroupResource getInstance() {
        return instance;
    }

    @Override
    protected JSONObject getBasicJSON(PropSheetGroup target) throws Exception {
        JSONObject result = new JSONObject();
        // The basic form carries the id, the storage path and the sheets in their basic form. The
        // export form keeps only the sheets, in export form.
        result.put("id", target.getId().toString());
        result.put("path", target.getPersistenceData().getPath());
        result.put("propSheets", PropSheetResource.getInstance().toJSON(target.getPropSheetSet()));
        return result;
    }

    @Override
    protected JSONObject getExportJSON(PropSheetGroup target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("propSheets", PropSheetResource.getInstance().toJSON(target.getPropSheetSet(),
                JSONOutputType.EXPORT));
        return result;
    }

    /**
     * @return the values of every sheet of the group, each with its sheet's name as "propSheet"
     */
    public JSONArray getPropertyValueArray(PropSheetGroup group) throws Exception {
        // Values come sheet by sheet in the order the set iterates. Each value's JSON gets a
        // "propSheet" field, so values with the same name in different sheets stay apart.
        JSONArray result = new JSONArray();
        for (PropSheet propSheet : group.getPropSheetSet()) {
            for (PropValue propValue : propSheet.getPropValueList()) {
                JSONObject json = PropValueResource.getInstance().toJSON(propValue);
                json.put("propSheet", propSheet.getName());
                result.put(json);
            }
        }
        return result;
    }

    /**
     * Sets the group's sheets from exported group JSON, by sheet name, creating sheets the group
     * lacks; sheets whose names are excluded are left alone.
     */
    public void importPropSheetGroup(PropSheetGroup group, JSONObject groupJson, boolean isUpgrade,
            List<String> excludePropSheetNames) throws Exception {
        // A group JSON without a "propSheets" array changes nothing.
        JSONArray sheets = groupJson.optJSONArray("propSheets");
        if (sheets != null) {
            for (int i = 0; i < sheets.length(); i++) {
                JSONObject sheetJson = sheets.getJSONObject(i);
                String name = sheetJson.optString("name", null);
                // Sheet entries without a name are skipped. The exclusion list is checked for
                // every named entry, so it must not be null.
                if (name != null && !excludePropSheetNames.contains(name)) {
                    PropSheet propSheet = group.getPropSheet(name);
                    if (propSheet == null) {
                        // A sheet the group lacks is created as a versioned sheet in this group
                        // before its values are imported.
                        propSheet = PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(null, group, name);
                    }
                    // With isUpgrade set, the sheet's own values that its JSON does not name are
                    // removed. Sheets of the group that the JSON does not mention are left
                    // untouched.
                    PropSheetResource.getInstance().importPropSheet(propSheet, sheetJson, isUpgrade);
                }
            }
        }
    }
}
