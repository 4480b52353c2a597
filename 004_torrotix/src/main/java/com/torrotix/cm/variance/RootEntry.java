package com.torrotix.cm.variance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The top of a set of variance results: the entries at the root of the compared trees. The JSON
 * form is {"rootEntries": [entry, ...]}; a missing array means no entries.
 */
public class RootEntry {

    private final List<Entry> rootEntries;

    RootEntry(List<Entry> rootEntries) {
        this.rootEntries = rootEntries;
    }

    public static RootEntry createRootEntryFromJSONObject(JSONObject o) throws JSONException {
        List<Entry> entries = new ArrayList<Entry>();
        JSONArray roots = o.optJSONArray("rootEntries");
        if (roots != null) {
            for (int i = 0; i < roots.length(); i++) {
                entries.add(Entry.createEntryFromJSONObject(roots.getJSONObject(i)));
            }
        }
        return new RootEntry(Collections.unmodifiableList(entries));
    }

    public int getRootEntryCount() {
        return rootEntries.size();
    }

    public Entry getRootEntry(int index) {
        return rootEntries.get(index);
    }

    /**
     * The single root entry of results that compare one pair of entries, or null when the pair
     * does not vary.
     */
    public Entry getRootEntry() {
        return rootEntries.isEmpty() ? null : rootEntries.get(0);
    }
}
