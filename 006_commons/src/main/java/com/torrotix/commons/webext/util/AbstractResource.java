package com.torrotix.commons.webext.util;

import com.torrotix.commons.util.query.QueryResult;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Base of the REST resources that turn one kind of object into JSON. A subclass writes the parts
 * (basic, extended, linked, security, export); toJSON merges the parts that a caller asks for, in
 * that order, a later part's key replacing an earlier one's.
 *
 * @param <T> the kind of object the resource serves
 */
public abstract class AbstractResource<T> {

    public AbstractResource() {
    }

    /*
     * =============================================================================================
     * Parts written by subclasses
     * =============================================================================================
     */

    /**
     * The object's own fields.
     */
    protected abstract JSONObject getBasicJSON(T target) throws Exception;

    /**
     * Details beyond the basic fields; none unless the subclass adds them.
     */
    protected JSONObject getExtendedJSON(T target) throws Exception {
        return new JSONObject();
    }

    /**
     * Related objects; none unless the subclass adds them.
     */
    protected JSONObject getLinkedJSON(T target) throws Exception {
        return new JSONObject();
    }

    /**
     * What the current user may do with the object; nothing unless the subclass adds it.
     */
    protected JSONObject getSecurityJSON(T target) throws Exception {
        return new JSONObject();
    }

    /**
     * The form written by exports; the basic fields unless the subclass writes its own.
     */
    protected JSONObject getExportJSON(T target) throws Exception {
        return getBasicJSON(target);
    }

    /**
     * The object with the given id. A subclass that is asked to restore objects overrides this.
     *
     * @throws UnsupportedOperationException if the subclass does not restore objects by id
     */
    public T restore(Object id) {
        throw new UnsupportedOperationException(getClass().getSimpleName()
                + " does not restore objects by id");
    }

    /*
     * =============================================================================================
     * JSON
     * =============================================================================================
     */

    /**
     * The requested parts of the object's JSON merged into one object. No types means BASIC;
     * ALL means BASIC, EXTENDED, LINKED and SECURITY.
     *
     * @return null for a null target
     */
    public JSONObject toJSON(T target, JSONOutputType... types) throws Exception {
        JSONObject result = null;

        if (target != null) {
            Set<JSONOutputType> parts = getParts(types);
            if (parts.contains(JSONOutputType.BASIC)) {
                result = merge(result, getBasicJSON(target));
            }
            if (parts.contains(JSONOutputType.EXTENDED)) {
                result = merge(result, getExtendedJSON(target));
            }
            if (parts.contains(JSONOutputType.LINKED)) {
                result = merge(result, getLinkedJSON(target));
            }
            if (parts.contains(JSONOutputType.SECURITY)) {
                result = merge(result, getSecurityJSON(target));
            }
            if (parts.contains(JSONOutputType.EXPORT)) {
                result = merge(result, getExportJSON(target));
            }
            if (result == null) {
                result = new JSONObject();
            }
        }

        return result;
    }

    /**
     * Each object's JSON, in the collection's order.
     *
     * @return null for a null collection
     */
    public JSONArray toJSON(Collection<? extends T> targets, JSONOutputType... types) throws Exception {
        JSONArray result = null;

        if (targets != null) {
            result = new JSONArray();
            for (T target : targets) {
                result.put(toJSON(target, types));
            }
        }

        return result;
    }

    /**
     * The JSON of the object that restore finds for the id.
     */
    public JSONObject restoreToJSON(Object id, JSONOutputType... types) throws Exception {
        return toJSON(restore(id), types);
    }

    /**
     * A 200 response with one page of a table query: the JSON array of its results and a
     * Content-Range header saying which rows of how many they are.
     */
    public Response toResponse(QueryResult<T> result, JSONOutputType... types) throws Exception {
        return Response.ok(toJSON(result.getResults(), types))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .header("Content-Range", result.getContentRangeString())
                .build();
    }

    /*
     * =============================================================================================
     * Helpers
     * =============================================================================================
     */

    private Set<JSONOutputType> getParts(JSONOutputType... types) {
        Set<JSONOutputType> result = EnumSet.noneOf(JSONOutputType.class);

        if (types == null || types.length == 0) {
            result.add(JSONOutputType.BASIC);
        }
        else {
            for (JSONOutputType type : types) {
                if (type == JSONOutputType.ALL) {
                    result.add(JSONOutputType.BASIC);
                    result.add(JSONOutputType.EXTENDED);
                    result.add(JSONOutputType.LINKED);
                    result.add(JSONOutputType.SECURITY);
                }
                else if (type != null) {
                    result.add(type);
                }
            }
        }

        return result;
    }

    /**
     * Copies the part's keys into the result; the first part becomes the result itself.
     */
    private JSONObject merge(JSONObject result, JSONObject part) throws JSONException {
        if (result == null) {
            result = part;
        }
        else if (part != null) {
            Iterator<?> keys = part.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                result.put(key, part.opt(key));
            }
        }
        return result;
    }
}
