package com.torrotix.air.property.web.rest;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.param.PropSheetParam;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.AbstractResource;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The JSON of property sheets, and sheets' values set from JSON. Secure values are shown masked,
 * exported encrypted, and a masked value sent back leaves the value as it is.
 */
public class PropSheetResource extends AbstractResource<PropSheet> {

    private static final PropSheetResource instance = new PropSheetResource();

    public static PropSheetResource getInstance() {
        return instance;
    }

    @Override
    protected JSONObject getBasicJSON(PropSheet target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId().toString());
        if (target.getName() != null) {
            result.put("name", target.getName());
        }
        if (target.isVersioned()) {
            result.put("path", target.getPersistenceData().getPath());
            result.put("version", target.getPersistenceData().getRelativeVersion());
            result.put("versionCount", target.getPersistenceData().getVersionCount());
            result.put("commit", target.getPersistenceData().getCommit());
        }
        result.put("properties", getPropValues(target));
        return result;
    }

    @Override
    protected JSONObject getExportJSON(PropSheet target) throws Exception {
        JSONObject result = new JSONObject();
        if (target.getName() != null) {
            result.put("name", target.getName());
        }
        result.put("properties", PropValueResource.getInstance().toJSON(target.getDirectPropValueList(),
                com.torrotix.commons.webext.util.JSONOutputType.EXPORT));
        return result;
    }

    /**
     * @return the JSON of the sheet's values, its template's included
     */
    public JSONArray getPropValues(PropSheet propSheet) throws Exception {
        return PropValueResource.getInstance().toJSON(propSheet.getPropValueList());
    }

    /**
     * Sets the sheet's values from the "properties" array of exported sheet JSON.
     */
    public void importPropSheet(PropSheet propSheet, JSONObject propSheetJson) throws Exception {
        importPropSheet(propSheet, propSheetJson, false);
    }

    public void importPropSheet(PropSheet propSheet, JSONObject propSheetJson, boolean isUpgrade)
            throws Exception {
        JSONArray properties = propSheetJson.optJSONArray("properties");
        if (properties != null) {
            importProperties(propSheet, properties, isUpgrade);
        }
    }

    public void importProperties(PropSheet propSheet, JSONArray propertiesJson) throws Exception {
        importProperties(propSheet, propertiesJson, false);
    }

    /**
     * Sets the values of the exported value JSON ({name, value, secure, label, description}). On
     * an upgrade, the sheet's own values that the JSON does not name are removed.
     */
    public void importProperties(PropSheet propSheet, JSONArray propertiesJson, boolean isUpgrade)
            throws Exception {
        Set<String> imported = new HashSet<String>();
        for (int i = 0; i < propertiesJson.length(); i++) {
            JSONObject json = propertiesJson.getJSONObject(i);
            imported.add(json.getString("name"));
            setValue(propSheet, json.getString("name"), json);
        }
        if (isUpgrade) {
            for (PropValue own : propSheet.getDirectPropValueList()) {
                if (!imported.contains(own.getName())) {
                    propSheet.removePropValue(own);
                }
            }
        }
    }

    /**
     * Sets each "name": "value" pair of the object as a value of the sheet.
     */
    public void setPropSheetValuesFromJson(PropSheet propSheet, JSONObject valuesJson) throws Exception {
        Iterator<?> names = valuesJson.keys();
        while (names.hasNext()) {
            String name = (String) names.next();
            String value = valuesJson.getString(name);
            PropValue existing = propSheet.getPropValueObject(name);
            if (!(existing != null && existing.isSecure() && PropValue.SECURE_MASK.equals(value))) {
                propSheet.setPropValue(name, value);
            }
        }
    }

    /**
     * Adds the value that the JSON describes ({name, value, secure, label, description}).
     *
     * @return the JSON of the new value
     */
    public JSONObject createPropValue(PropSheetParam propSheetParam, JSONObject json) throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        PropValue result = setValue(propSheet, json.getString("name"), json);
        return PropValueResource.getInstance().toJSON(result);
    }

    /**
     * Changes the value of that name as the JSON describes; a "name" in the JSON renames it.
     *
     * @return the JSON of the value
     */
    public JSONObject updatePropValue(PropSheetParam propSheetParam, String name, JSONObject json)
            throws Exception {
        PropSheet propSheet = propSheetParam.getValue();
        String newName = json.optString("name", name);
        if (!newName.equals(name)) {
            PropValue old = propSheet.getPropValueObject(name);
            if (old != null && old.getPropSheet() == propSheet) {
                if (!json.has("value")) {
                    json.put("value", old.getValue());
                    json.put("secure", old.isSecure());
                }
                propSheet.removePropValue(old);
            }
        }
        PropValue result = setValue(propSheet, newName, json);
        return PropValueResource.getInstance().toJSON(result);
    }

    private PropValue setValue(PropSheet propSheet, String name, JSONObject json) throws JSONException {
        PropValue existing = propSheet.getPropValueObject(name);
        boolean secure = json.has("secure") ? json.getBoolean("secure")
                : existing != null && existing.isSecure();
        String value = json.optString("value", null);
        PropValue result;
        if (secure && existing != null && existing.isSecure() && PropValue.SECURE_MASK.equals(value)) {
            // the mask sent back: keep the value
            result = existing;
            if (existing.getPropSheet() != propSheet) {
                result = new PropValue(existing);
                propSheet.addPropValue(result);
            }
        }
        else {
            String clear = value == null ? "" : value;
            if (secure && CryptStringUtil.isEncrypted(clear)) {
                try {
                    clear = CryptStringUtil.decrypt(clear);
                }
                catch (java.security.GeneralSecurityException e) {
                    throw new IllegalStateException("Cannot decrypt the value of " + name, e);
                }
            }
            result = secure ? propSheet.setSecurePropValue(name, clear) : propSheet.setPropValue(name, clear);
            if (!secure && result.isSecure()) {
                result.setSecure(false);
            }
        }
        if (json.has("label")) {
            result.setLabel(json.getString("label"));
        }
        if (json.has("description")) {
            result.setDescription(json.getString("description"));
        }
        return result;
    }
}
