/*
 * Turns a property value into JSON. The basic form holds the value's safe form, and the export
 * form is the basic form without the id and with the raw value instead.
 */
package com.torrotix.air.property.web.rest;

import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.webext.util.AbstractResource;

import org.codehaus.jettison.json.JSONObject;

/**
 * The JSON of property values. A secure value is shown masked; the export form carries it
 * encrypted, never in clear text.
 */
public class PropValueResource extends AbstractResource<PropValue> {

    private static final PropValueResource instance = new PropValueResource();

    public static PropValueResource getInstance() {
        return instance;
    }

    @Override
    protected JSONObject getBasicJSON(PropValue target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId().toString());
        result.put("name", target.getName());
        // A null safe value is written as an empty string, so "value" is always present. Label and
        // description appear only when set.
        result.put("value", target.getSafeValue() == null ? "" : target.getSafeValue());
        result.put("secure", target.isSecure());
        if (target.getLabel() != null) {
            result.put("label", target.getLabel());
        }
        if (target.getDescription() != null) {
            result.put("description", target.getDescription());
        }
        return result;
    }

    @Override
    protected JSONObject getExportJSON(PropValue target) throws Exception {
        // Starting from the basic form keeps name, secure, label and description the same in both
        // forms; only the id and the value differ.
        JSONObject result = getBasicJSON(target);
        result.remove("id");
        result.put("value", target.getRawValue() == null ? "" : target.getRawValue());
        return result;
    }
}
