package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Compares two collections of property sheets. Sheets are paired by name; sheets without a name
 * are paired by their position in the collections. Values are compared in clear text but
 * reported as they may be shown, secure ones masked.
 */
public class PropSheetDiffReport {

    private final Map<String, PropSheet> left;
    private final Map<String, PropSheet> right;

    public PropSheetDiffReport(Collection<PropSheet> leftPropSheets, Collection<PropSheet> rightPropSheets) {
        this.left = byKey(leftPropSheets);
        this.right = byKey(rightPropSheets);
    }

    private static Map<String, PropSheet> byKey(Collection<PropSheet> propSheets) {
        Map<String, PropSheet> result = new LinkedHashMap<String, PropSheet>();
        int index = 0;
        for (PropSheet propSheet : propSheets) {
            if (propSheet != null) {
                result.put(propSheet.getName() != null ? propSheet.getName() : "#" + index, propSheet);
            }
            index++;
        }
        return result;
    }

    private Set<String> getKeys() {
        Set<String> result = new LinkedHashSet<String>(left.keySet());
        result.addAll(right.keySet());
        return result;
    }

    /**
     * @return whether both sides have the same sheets holding the same values
     */
    public boolean arePropSheetsEquivalent() {
        boolean result = left.keySet().equals(right.keySet());
        for (String key : left.keySet()) {
            if (result) {
                result = left.get(key).getPropMap().equals(right.get(key).getPropMap());
            }
        }
        return result;
    }

    /**
     * @return whether the properties that paired sheets' definitions both define have the same
     * types
     */
    public boolean doPropDefTypesMatch() {
        boolean result = true;
        for (String key : left.keySet()) {
            PropSheet rightSheet = right.get(key);
            PropSheetDef leftDef = left.get(key).getPropSheetDef();
            PropSheetDef rightDef = rightSheet == null ? null : rightSheet.getPropSheetDef();
            if (leftDef != null && rightDef != null) {
                for (PropDef leftPropDef : leftDef.getPropDefList()) {
                    PropDef rightPropDef = rightDef.getPropDef(leftPropDef.getName());
                    if (rightPropDef != null && rightPropDef.getType() != leftPropDef.getType()) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return one object per property of either side: its "name", the "propSheet" name (if any),
     * "leftValue" and "rightValue" (absent on a side without it, secure values masked) and
     * whether they are "different"
     */
    public JSONArray toJSON() throws JSONException {
        JSONArray result = new JSONArray();
        for (String key : getKeys()) {
            PropSheet leftSheet = left.get(key);
            PropSheet rightSheet = right.get(key);
            Map<String, String> leftMap = leftSheet == null ? new LinkedHashMap<String, String>() : leftSheet.getPropMap();
            Map<String, String> rightMap = rightSheet == null ? new LinkedHashMap<String, String>() : rightSheet.getPropMap();
            Set<String> names = new TreeSet<String>(leftMap.keySet());
            names.addAll(rightMap.keySet());
            for (String propName : names) {
                JSONObject property = new JSONObject();
                property.put("name", propName);
                if (!key.startsWith("#")) {
                    property.put("propSheet", key);
                }
                if (leftMap.containsKey(propName)) {
                    property.put("leftValue", leftSheet.getSafePropValue(propName));
                }
                if (rightMap.containsKey(propName)) {
                    property.put("rightValue", rightSheet.getSafePropValue(propName));
                }
                String leftValue = leftMap.get(propName);
                String rightValue = rightMap.get(propName);
                property.put("different", !(leftMap.containsKey(propName) && rightMap.containsKey(propName)
                        && (leftValue == null ? rightValue == null : leftValue.equals(rightValue))));
                result.put(property);
            }
        }
        return result;
    }
}
