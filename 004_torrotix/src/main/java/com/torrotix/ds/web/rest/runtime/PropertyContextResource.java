package com.torrotix.ds.web.rest.runtime;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextGroupMapping;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * PropertyContextResource is a RESTful web resource for contexts 
 * that contain property values (e.g. ApplicationProcessRequest)
 */
public class PropertyContextResource extends AbstractResource<PropertyContext> {

    /**
     * Injected only when the JAX-RS container creates the instance. Instances from getInstance do
     * not get it injected.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Returns a new instance on every call, so nothing is shared between callers.
     */
    public static PropertyContextResource getInstance() {
        return new PropertyContextResource();
    }

    @Override
    public JSONObject getBasicJSON(PropertyContext target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("id", target.getId());

        return result;
    }

    /**
     * Retrieve all the property values in the context's propSheet, and any 
     * propSheets mapped to this context
     * @param target PropertyContext
     * @return Basic list of property values
     * @throws Exception
     */
    public JSONArray getAllPropValues(PropertyContext target) throws Exception {
        // The context's own properties come first, unprefixed. Properties from mapped sheets
        // follow, in mapping order.
        JSONArray result = new JSONArray();

        // look up property resolution
        target.getPropertyResolutionMap();

        // look up secure props/values
        SecurePropSet securePropSet =  target.getSecureValues();


        // add propSheet
        for (PropValue propValue : target.getPropSheet().getPropValueList()) {
            JSONObject propValueJson = PropValueResource.getInstance().toJSON(propValue);
            // Values are redacted only when a secure set exists. Otherwise the value stays as
            // PropValueResource wrote it.
            if (securePropSet != null) {
                propValueJson.put("value", securePropSet.redactSecureValues(propValue.getValue()));
            }
            result.put(propValueJson);
        }

        // add mapped propSheets
        for (PropertyContextGroupMapping mapping : target.getPropSheetMappings()) {
            PropSheet propSheet = mapping.getPropSheet();
            String prefix = mapping.getPrefix();

            // prefix all the property names and redact any secure values
            for (PropValue propValue : propSheet.getPropValueList()) {
                JSONObject propValueJson = PropValueResource.getInstance().toJSON(propValue);
                if (securePropSet != null) {
                    propValueJson.put("value", securePropSet.redactSecureValues(propValue.getValue()));
                }
                // Replaces the name written by PropValueResource. For example, prefix "env" and
                // name "port" give "env/port".
                propValueJson.put("name", prefix + "/" + propValue.getName());
                result.put(propValueJson);
            }
        }

        return result;
    }
}
