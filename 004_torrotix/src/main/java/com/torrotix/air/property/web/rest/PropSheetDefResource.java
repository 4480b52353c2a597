/*
 * Turns property sheet definitions into JSON, in a basic form and an export form, by handing their
 * property definitions to PropDefResource. It also serves the choices of HTTP select properties,
 * always along one path. First an HttpPropInfo is taken from a stored definition or built from
 * request settings. read then fetches its allowed values, and toPage filters them by label, cuts
 * them to the requested range and writes Content-Range. Unsupported formats and read failures
 * become 400 answers with plain-text messages, and an unknown HTTP property becomes 404.
 */
package com.torrotix.air.property.web.rest;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.param.PropSheetDefParam;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The JSON of property sheet definitions, and the choices of their HTTP select properties. The
 * choices can be filtered by label and asked for a page at a time with a "Range: items=first-last"
 * header; the answer then says which ones it holds in its Content-Range header.
 */
@Path("/property/propSheetDef")
public class PropSheetDefResource extends AbstractResource<PropSheetDef> {

    /**
     * The one shared instance, returned by getInstance. The class has no instance fields, so this
     * object can serve every call.
     */
    private static final PropSheetDefResource instance = new PropSheetDefResource();

    /**
     * Matched against the whole trimmed Range header, so both bounds must be given as digits. For
     * example "items=10-19" asks for the eleventh to twentieth choices, both included. Any other
     * header, or no header, gives the whole filtered list.
     */
    private static final Pattern RANGE = Pattern.compile("items=(\\d+)-(\\d+)");

    /** The only format of the answers HTTP properties read. */
    private static final String JSON_FORMAT = "JSON";

    public static PropSheetDefResource getInstance() {
        return instance;
    }

    @Override
    protected JSONObject getBasicJSON(PropSheetDef target) throws Exception {
        // The id is always written. Name and description are written only when set, so readers
        // must treat them as optional.
        JSONObject result = new JSONObject();
        result.put("id", target.getId().toString());
        if (target.getName() != null) {
            result.put("name", target.getName());
        }
        if (target.getDescription() != null) {
            result.put("description", target.getDescription());
        }
        // Versioned definitions also carry their storage path and version data, read from the
        // persistence data.
        if (target.isVersioned()) {
            result.put("path", target.getPersistenceData().getPath());
            result.put("version", target.getPersistenceData().getRelativeVersion());
            result.put("versionCount", target.getPersistenceData().getVersionCount());
            result.put("commit", target.getPersistenceData().getCommit());
        }
        result.put("propDefs", getPropDefs(target));
        return result;
    }

    @Override
    protected JSONObject getExportJSON(PropSheetDef target) throws Exception {
        // The export form leaves out the id and version data and writes the property definitions
        // in their export form.
        JSONObject result = new JSONObject();
        if (target.getName() != null) {
            result.put("name", target.getName());
        }
        result.put("propDefs", getPropDefs(target, JSONOutputType.EXPORT));
        return result;
    }

    /**
     * @return the JSON of the definition's property definitions, its template's included
     */
    public JSONArray getPropDefs(PropSheetDef propSheetDef) throws Exception {
        return PropDefResource.getInstance().toJSON(propSheetDef.getPropDefList());
    }

    public JSONArray getPropDefs(PropSheetDef propSheetDef, JSONOutputType type) throws Exception {
        return PropDefResource.getInstance().toJSON(propSheetDef.getPropDefList(), type);
    }

    /**
     * @return the JSON of the property definitions with secure defaults in clear text, for the
     * server's own use only (never sent to a client)
     */
    public JSONArray getUnsafePropDefs(PropSheetDef propSheetDef) throws Exception {
        // Built one definition at a time through getUnsafeJSON instead of toJSON, keeping the
        // order of getPropDefList.
        JSONArray result = new JSONArray();
        for (PropDef propDef : propSheetDef.getPropDefList()) {
            result.put(PropDefResource.getInstance().getUnsafeJSON(propDef));
        }
        return result;
    }

    /**
     * @return the choices of the definition's HTTP select property
     */
    @GET
    @Path("{propSheetDef}/propDefs/resolveHttpValues/{propDefName}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray resolveHttpValues(
            @PathParam("propSheetDef") PropSheetDefParam propSheetDefParam,
            @PathParam("propDefName") String propDefName,
            @QueryParam("label") String labelFilter,
            @HeaderParam("Range") String range,
            @Context HttpServletResponse response) throws Exception {
        // Answers 404 before any choices are read when the name is not an HTTP property of the
        // definition.
        PropDef propDef = getHttpPropDef(propSheetDefParam.getValue(), propDefName);
        return toPage(read(propDef.getHttpPropInfo()), labelFilter, range, response);
    }

    /**
     * @return the choices that an HTTP select property with the given settings would have; a
     * password given as the mask is the stored one of the definition's property of that name
     */
    public JSONArray testDefaultHttpValues(PropSheetDefParam propSheetDefParam, String labelFilter,
            String range, HttpServletResponse response, String httpUrl, String httpUsername,
            String httpFormat, String httpBasePath, String httpValuePath, String httpLabelPath,
            String httpPassword, String propDefName) throws Exception {
        // The settings come from the request, not from a stored definition. createInfo rejects a
        // non-JSON format with 400 before anything is read.
        HttpPropInfo info = createInfo(httpUrl, httpUsername, httpFormat, httpBasePath, httpValuePath,
                httpLabelPath);
        // The mask stands for a password the client does not hold, so the encrypted password of
        // the stored property of that name is copied in. If no such property or HTTP settings
        // exist, no password is set. Without a name, the given text is used as the password, even
        // if it is the mask.
        if (PropValue.SECURE_MASK.equals(httpPassword) && propDefName != null) {
            PropDef propDef = propSheetDefParam.getValue().getPropDef(propDefName);
            if (propDef != null && propDef.getHttpPropInfo() != null) {
                info.setEncryptedPassword(propDef.getHttpPropInfo().getEncryptedPassword());
            }
        }
        else {
            info.setPassword(httpPassword);
        }
        return toPage(read(info), labelFilter, range, response);
    }

    /**
     * @return the choices that an HTTP select property with the given settings would have
     */
    public JSONArray testDefaultHttpValuesNoPropSheet(String labelFilter, String range,
            HttpServletResponse response, String httpUrl, String httpUsername, String httpFormat,
            String httpBasePath, String httpValuePath, String httpLabelPath, String httpPassword)
            throws Exception {
        HttpPropInfo info = createInfo(httpUrl, httpUsername, httpFormat, httpBasePath, httpValuePath,
                httpLabelPath);
        // No stored definition exists to take a password from, so the given one is used as it is,
        // even if it is the mask.
        info.setPassword(httpPassword);
        return toPage(read(info), labelFilter, range, response);
    }

    /**
     * Builds the settings shared by both test paths and leaves the password for the caller to set.
     */
    private static HttpPropInfo createInfo(String httpUrl, String httpUsername, String httpFormat,
            String httpBasePath, String httpValuePath, String httpLabelPath) {
        // A missing or empty format counts as JSON, and the check ignores case, so "json" and
        // "Json" pass. Any other format gives a 400.
        if (httpFormat != null && !httpFormat.isEmpty() && !JSON_FORMAT.equalsIgnoreCase(httpFormat)) {
            throw badRequest("Unsupported format: " + httpFormat);
        }
        HttpPropInfo result = new HttpPropInfo();
        result.setUrl(httpUrl);
        result.setUsername(httpUsername);
        result.setBasePath(httpBasePath);
        result.setValueKey(httpValuePath);
        result.setLabelKey(httpLabelPath);
        return result;
    }

    /**
     * A missing property, a property whose type is not HTTP based, and an HTTP type without
     * settings all give the same 404.
     */
    private static PropDef getHttpPropDef(PropSheetDef propSheetDef, String propDefName) {
        PropDef result = propSheetDef.getPropDef(propDefName);
        if (result == null || !result.getType().isHttpBased() || result.getHttpPropInfo() == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                    .entity("No HTTP property named " + propDefName)
                    .type(MediaType.TEXT_PLAIN_TYPE).build());
        }
        return result;
    }

    /**
     * An IllegalStateException from reading the choices becomes a 400 carrying its message. Any
     * other exception passes through unchanged.
     */
    private static List<PropDefAllowedValue> read(HttpPropInfo info) {
        try {
            return info.getAllowedValues();
        }
        catch (IllegalStateException e) {
            throw badRequest(e.getMessage());
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw badRequest(...)".
     */
    private static WebApplicationException badRequest(String message) {
        return new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                .entity(message).type(MediaType.TEXT_PLAIN_TYPE).build());
    }

    private static JSONArray toPage(List<PropDefAllowedValue> values, String labelFilter, String range,
            HttpServletResponse response) throws JSONException {
        List<PropDefAllowedValue> filtered = new ArrayList<PropDefAllowedValue>();
        // Labels are matched by case-insensitive substring, lowered with Locale.ROOT so the result
        // does not depend on the server's locale. A null or empty filter keeps every choice. For
        // example "ab" keeps "Cabin" and "LAB".
        String filter = labelFilter == null ? null : labelFilter.toLowerCase(Locale.ROOT);
        for (PropDefAllowedValue value : values) {
            if (filter == null || filter.isEmpty()
                    || value.getLabel().toLowerCase(Locale.ROOT).contains(filter)) {
                filtered.add(value);
            }
        }
        int first = 0;
        int last = filtered.size() - 1;
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher != null && matcher.matches()) {
            // Both bounds are clamped to the filtered list. With 10 choices, "items=5-24" gives
            // first 5 and last 9. "items=12-20" gives first 10 and last 9, so the loop adds
            // nothing and the page is empty.
            first = Math.min(Integer.parseInt(matcher.group(1)), filtered.size());
            last = Math.min(Integer.parseInt(matcher.group(2)), filtered.size() - 1);
        }
        JSONArray result = new JSONArray();
        for (int i = first; i <= last; i++) {
            JSONObject json = new JSONObject();
            json.put("value", filtered.get(i).getValue());
            json.put("label", filtered.get(i).getLabel());
            result.put(json);
        }
        // The header repeats the clamped, inclusive bounds and the filtered total, for example
        // "items 5-9/10". When no response is given, only the array is returned.
        if (response != null) {
            response.setHeader("Content-Range", "items " + first + "-" + last + "/" + filtered.size());
        }
        return result;
    }
}
