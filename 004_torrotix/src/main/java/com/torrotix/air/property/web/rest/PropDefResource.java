/*
 * Turns property definitions into JSON and writes JSON back into them. getUnsafeJSON builds the
 * complete form with the default in clear text. getBasicJSON masks a secure default, and
 * getExportJSON drops the id and carries a secure default encrypted. setValuesFromJSON accepts
 * either of those forms: the mask leaves the default as it is, and an encrypted value is
 * decrypted. importPropertyDefs matches definitions by name, because export drops the id, and
 * passes each match to setValuesFromJSON.
 */
package com.torrotix.air.property.web.rest;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.AbstractResource;

import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The JSON of property definitions, and definitions set from JSON. The default of a secure
 * definition is shown masked; the export form carries it encrypted.
 */
public class PropDefResource extends AbstractResource<PropDef> {

    private static final PropDefResource instance = new PropDefResource();

    public static PropDefResource getInstance() {
        return instance;
    }

    @Override
    protected JSONObject getBasicJSON(PropDef target) throws Exception {
        // This starts from the clear-text form and overwrites only the fields that must be hidden.
        JSONObject result = getUnsafeJSON(target);
        // The default is masked only when a secure default is set and not empty. A secure
        // definition with no default shows "", so a client can tell that it is unset.
        if (target.isSecure() && target.getRawDefaultValue() != null && !target.getRawDefaultValue().isEmpty()) {
            result.put("value", PropValue.SECURE_MASK);
        }
        return result;
    }

    @Override
    protected JSONObject getExportJSON(PropDef target) throws Exception {
        JSONObject result = getUnsafeJSON(target);
        // The id is removed so that an import matches definitions by name, as importPropertyDefs
        // does, rather than by an id from the source system.
        result.remove("id");
        if (target.isSecure()) {
            // A secure default is exported in its encrypted stored form. On import,
            // setValuesFromJSON sees through CryptStringUtil.isEncrypted that it is encrypted and
            // decrypts it.
            result.put("value", nullToEmpty(target.getRawDefaultValue()));
        }
        return result;
    }

    /**
     * @return the JSON with the default value in clear text, for the server's own use only
     */
    JSONObject getUnsafeJSON(PropDef target) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", target.getId().toString());
        result.put("name", target.getName());
        result.put("label", nullToEmpty(target.getLabel()));
        result.put("type", target.getType().name());
        // Unlike the other two forms, this one holds the secure default in clear text.
        result.put("value", nullToEmpty(target.getDefaultValue()));
        result.put("description", nullToEmpty(target.getDescription()));
        result.put("required", target.isRequired());
        result.put("hidden", target.isHidden());
        // pattern is written only when it is set. Because setValuesFromJSON sets it only when
        // present, leaving it out keeps the target's pattern.
        if (target.getPattern() != null) {
            result.put("pattern", target.getPattern());
        }
        JSONArray allowedValues = new JSONArray();
        for (PropDefAllowedValue allowedValue : target.getAllowedValues()) {
            JSONObject allowedJson = new JSONObject();
            allowedJson.put("value", allowedValue.getValue());
            allowedJson.put("label", allowedValue.getLabel());
            allowedValues.put(allowedJson);
        }
        result.put("allowedValues", allowedValues);
        HttpPropInfo info = target.getHttpPropInfo();
        if (info != null) {
            result.put("httpUrl", nullToEmpty(info.getUrl()));
            result.put("httpUsername", nullToEmpty(info.getUsername()));
            // Even this form never carries the password: it holds the mask, or "" if there is
            // none. An exported password therefore comes back as the mask, and setValuesFromJSON
            // ignores it, so the target keeps its own.
            result.put("httpPassword", info.getEncryptedPassword() == null ? "" : PropValue.SECURE_MASK);
            result.put("httpBasePath", nullToEmpty(info.getBasePath()));
            result.put("httpValuePath", nullToEmpty(info.getValueKey()));
            result.put("httpLabelPath", nullToEmpty(info.getLabelKey()));
            result.put("resolveHttpValuesUrl", nullToEmpty(info.getResolveHttpValuesUrl()));
        }
        return result;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Sets the definition's fields that the JSON holds. A secure default given as the mask keeps
     * the current default; an encrypted one (from an export) is taken as it is.
     */
    public void setValuesFromJSON(PropDef propDef, JSONObject json) throws JSONException {
        // type is applied first because the HTTP block at the end checks propDef.getType(), and it
        // must see the new type.
        if (json.has("type")) {
            propDef.setType(PropDef.PropDefType.valueOf(json.getString("type")));
        }
        if (json.has("label")) {
            propDef.setLabel(json.getString("label"));
        }
        if (json.has("description")) {
            propDef.setDescription(json.getString("description"));
        }
        if (json.has("required")) {
            propDef.setRequired(json.getBoolean("required"));
        }
        if (json.has("hidden")) {
            propDef.setHidden(json.getBoolean("hidden"));
        }
        if (json.has("pattern")) {
            propDef.setPattern(json.getString("pattern"));
        }
        if (json.has("value")) {
            String value = json.getString("value");
            // There are three cases for a secure definition. An encrypted string from an export is
            // decrypted and set. The mask "****" from getBasicJSON leaves the default unchanged.
            // Any other string is taken as clear text. For a definition that is not secure, the
            // string is set as it is, even if it looks encrypted.
            if (propDef.isSecure() && CryptStringUtil.isEncrypted(value)) {
                try {
                    propDef.setDefaultValue(CryptStringUtil.decrypt(value));
                }
                catch (GeneralSecurityException e) {
                    throw new RuntimeException("Unable to decrypt the default of property " + propDef.getName(), e);
                }
            }
            else if (!(propDef.isSecure() && PropValue.SECURE_MASK.equals(value))) {
                propDef.setDefaultValue(value);
            }
        }
        JSONArray allowedValues = json.optJSONArray("allowedValues");
        if (allowedValues != null) {
            // When the array is present, it replaces all the allowed values, so an empty array
            // clears them. When it is absent, they stay unchanged.
            propDef.removeAllAllowedValues();
            for (int i = 0; i < allowedValues.length(); i++) {
                JSONObject allowedJson = allowedValues.getJSONObject(i);
                String value = allowedJson.getString("value");
                // A missing label falls back to the value. For example, {"value":"eu"} adds "eu"
                // with the label "eu".
                propDef.addAllowedValue(value, allowedJson.optString("label", value));
            }
        }
        // The HTTP fields are read only when the type, which may just have been set from the JSON,
        // is HTTP-based. For any other type they are ignored.
        if (propDef.getType().isHttpBased()) {
            HttpPropInfo info = propDef.getHttpPropInfo();
            if (json.has("httpUrl")) {
                info.setUrl(json.getString("httpUrl"));
            }
            if (json.has("httpUsername")) {
                info.setUsername(json.getString("httpUsername"));
            }
            // The mask means the password was not changed, so only a real new password replaces
            // the stored one.
            if (json.has("httpPassword") && !PropValue.SECURE_MASK.equals(json.getString("httpPassword"))) {
                info.setPassword(json.getString("httpPassword"));
            }
            if (json.has("httpBasePath")) {
                info.setBasePath(json.getString("httpBasePath"));
            }
            if (json.has("httpValuePath")) {
                info.setValueKey(json.getString("httpValuePath"));
            }
            if (json.has("httpLabelPath")) {
                info.setLabelKey(json.getString("httpLabelPath"));
            }
            propDef.setHttpPropInfo(info);
        }
    }

    /**
     * Sets the sheet definition's property definitions from exported JSON, creating those it
     * lacks. On an upgrade, its own definitions that the JSON does not name are removed.
     */
    public void importPropertyDefs(PropSheetDef propSheetDef, JSONArray propDefsJson, boolean isUpgrade)
            throws JSONException {
        // This collects every name in the JSON. On an upgrade, these names decide which of the
        // sheet definition's own property definitions survive.
        Set<String> imported = new HashSet<String>();
        for (int i = 0; i < propDefsJson.length(); i++) {
            JSONObject json = propDefsJson.getJSONObject(i);
            String name = json.getString("name");
            imported.add(name);
            PropDef propDef = null;
            // The loop has no break, so if the sheet definition holds two definitions with the
            // same name, the last one is updated.
            for (PropDef own : propSheetDef.getDirectPropDefList()) {
                if (own.getName().equals(name)) {
                    propDef = own;
                }
            }
            if (propDef == null) {
                // A new definition takes the JSON's type, or TEXT if no type is given.
                // setValuesFromJSON then fills in the rest.
                propDef = propSheetDef.createPropDef(
                        PropDef.PropDefType.valueOf(json.optString("type", PropDef.PropDefType.TEXT.name())), name);
            }
            setValuesFromJSON(propDef, json);
        }
        // Without an upgrade, definitions missing from the JSON are kept. With one, only the names
        // found in the JSON remain.
        if (isUpgrade) {
            for (PropDef own : propSheetDef.getDirectPropDefList()) {
                if (!imported.contains(own.getName())) {
                    propSheetDef.removePropDef(own);
                }
            }
        }
    }
}
