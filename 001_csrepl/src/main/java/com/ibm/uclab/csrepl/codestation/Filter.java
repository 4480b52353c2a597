package com.ibm.uclab.csrepl.codestation;

import com.torrotix.commons.fileutils.filelister.PathPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Selects paths of an artifact set by Ant-style patterns ('*' and '?' within a name, '**' for
 * any number of directories, a trailing '/' for everything below a directory). A path is
 * selected when it matches an include (or there are no includes) and no exclude.
 */
public class Filter {

    private final List<String> includes;
    private final List<String> excludes;

    private Filter(List<String> includes, List<String> excludes) {
        this.includes = includes;
        this.excludes = excludes;
    }

    /**
     * @param includes the include patterns, or null for all paths
     * @param excludes the exclude patterns, or null for none
     */
    public static Filter compile(List<String> includes, List<String> excludes) {
        return new Filter(copy(includes), copy(excludes));
    }

    /**
     * Reads {"includes": [...], "excludes": [...]}; both are optional.
     */
    public static Filter fromJSON(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return new Filter(readList(o, "includes"), readList(o, "excludes"));
    }

    public String toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("includes", new JSONArray(includes));
        o.put("excludes", new JSONArray(excludes));
        return o.toString();
    }

    public List<String> getIncludes() {
        return includes;
    }

    public List<String> getExcludes() {
        return excludes;
    }

    public boolean matches(String path) {
        boolean included = includes.isEmpty();
        for (String p : includes) {
            if (PathPattern.matches(p, path)) {
                included = true;
                break;
            }
        }
        if (!included) {
            return false;
        }
        for (String p : excludes) {
            if (PathPattern.matches(p, path)) {
                return false;
            }
        }
        return true;
    }

    private static List<String> copy(List<String> patterns) {
        if (patterns == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<String>(patterns));
    }

    private static List<String> readList(JSONObject o, String key) throws JSONException {
        List<String> result = new ArrayList<String>();
        JSONArray a = o.optJSONArray(key);
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                result.add(a.getString(i));
            }
        }
        return Collections.unmodifiableList(result);
    }
}
