package com.torrotix.cm.variance;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * One item of a configuration tree (a file, a folder, a setting) with its attributes and
 * children, each marked with how it varies between two states of a system: NONE, ADDED, REMOVED
 * or CHANGED. The JSON form is
 * {"name", "varianceType", "attributes": [{"name", "value", "varianceType"}], "children": [...]};
 * every field but "name" may be missing.
 */
public class Entry {

    public static final String NONE = "NONE";
    public static final String ADDED = "ADDED";
    public static final String REMOVED = "REMOVED";
    public static final String CHANGED = "CHANGED";

    /**
     * A named value of an entry. The value is a string or a number, as read from JSON.
     */
    static class Attribute {
        final String name;
        final Object value;
        final String varianceType;

        Attribute(String name, Object value, String varianceType) {
            this.name = name;
            this.value = value;
            this.varianceType = varianceType;
        }

        Attribute withType(String type) {
            return new Attribute(name, value, type);
        }

        boolean hasSameValue(Attribute a) {
            return value == null ? a.value == null : value.equals(a.value);
        }
    }

    final String name;
    final String varianceType;
    final List<Attribute> attributes;
    final List<Entry> children;

    Entry(String name, String varianceType, List<Attribute> attributes, List<Entry> children) {
        this.name = name;
        this.varianceType = varianceType;
        this.attributes = attributes;
        this.children = children;
    }

    public static Entry createEntryFromJSONObject(JSONObject o) throws JSONException {
        String name = o.getString("name");
        String type = o.has("varianceType") && !o.isNull("varianceType")
            ? o.getString("varianceType") : null;

        List<Attribute> attributes = new ArrayList<Attribute>();
        JSONArray atts = o.optJSONArray("attributes");
        if (atts != null) {
            for (int i = 0; i < atts.length(); i++) {
                JSONObject a = atts.getJSONObject(i);
                String attType = a.has("varianceType") && !a.isNull("varianceType")
                    ? a.getString("varianceType") : null;
                Object value = a.isNull("value") ? null : a.get("value");
                attributes.add(new Attribute(a.getString("name"), value, attType));
            }
        }

        List<Entry> children = new ArrayList<Entry>();
        JSONArray kids = o.optJSONArray("children");
        if (kids != null) {
            for (int i = 0; i < kids.length(); i++) {
                children.add(createEntryFromJSONObject(kids.getJSONObject(i)));
            }
        }

        return new Entry(name, type, attributes, children);
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("name", name);
        if (varianceType != null) {
            o.put("varianceType", varianceType);
        }
        JSONArray atts = new JSONArray();
        for (Attribute a : attributes) {
            JSONObject ao = new JSONObject();
            ao.put("name", a.name);
            ao.put("value", a.value);
            if (a.varianceType != null) {
                ao.put("varianceType", a.varianceType);
            }
            atts.put(ao);
        }
        o.put("attributes", atts);
        JSONArray kids = new JSONArray();
        for (Entry c : children) {
            kids.put(c.getJSONObject());
        }
        o.put("children", kids);
        return o;
    }

    /**
     * A copy of this entry and everything below it with every variance type set to the given
     * one.
     */
    Entry markedAll(String type) {
        List<Attribute> atts = new ArrayList<Attribute>();
        for (Attribute a : attributes) {
            atts.add(a.withType(type));
        }
        List<Entry> kids = new ArrayList<Entry>();
        for (Entry c : children) {
            kids.add(c.markedAll(type));
        }
        return new Entry(name, type, atts, kids);
    }

    /**
     * The index of the first attribute in the list with the name whose slot is not yet used, or
     * -1.
     */
    static int indexOfAttribute(List<Attribute> list, boolean[] used, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (!used[i] && list.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first entry in the list with the name whose slot is not yet used, or -1.
     */
    static int indexOfEntry(List<Entry> list, boolean[] used, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (!used[i] && list.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
