package com.ibm.uclab.csrepl.codestation;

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
            if (matches(p, path)) {
                included = true;
                break;
            }
        }
        if (!included) {
            return false;
        }
        for (String p : excludes) {
            if (matches(p, path)) {
                return false;
            }
        }
        return true;
    }

    static boolean matches(String pattern, String path) {
        String p = pattern.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        if (p.endsWith("/")) {
            p = p + "**";
        }
        return matchSegments(p.split("/"), 0, path.split("/"), 0);
    }

    private static boolean matchSegments(String[] pat, int pi, String[] path, int si) {
        if (pi == pat.length) {
            return si == path.length;
        }
        if (pat[pi].equals("**")) {
            for (int k = si; k <= path.length; k++) {
                if (matchSegments(pat, pi + 1, path, k)) {
                    return true;
                }
            }
            return false;
        }
        return si < path.length && matchName(pat[pi], 0, path[si], 0)
            && matchSegments(pat, pi + 1, path, si + 1);
    }

    private static boolean matchName(String pat, int pi, String name, int ni) {
        if (pi == pat.length()) {
            return ni == name.length();
        }
        char c = pat.charAt(pi);
        if (c == '*') {
            for (int k = ni; k <= name.length(); k++) {
                if (matchName(pat, pi + 1, name, k)) {
                    return true;
                }
            }
            return false;
        }
        return ni < name.length() && (c == '?' || c == name.charAt(ni))
            && matchName(pat, pi + 1, name, ni + 1);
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
