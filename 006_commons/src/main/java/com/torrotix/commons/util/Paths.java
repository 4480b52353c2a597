package com.torrotix.commons.util;

/**
 * Checks on relative paths received from outside, such as log paths sent by agents or entry
 * names in an uploaded zip. Both '/' and '\' count as separators.
 */
public class Paths {

    private Paths() {
    }

    /**
     * Removes leading separators and a leading drive letter, so "/a/b", "\\a\\b" and "C:\\a\\b"
     * all become relative to whatever directory they are later resolved against. Null stays null.
     */
    public static String forceRelativePath(String path) {
        if (path == null) {
            return null;
        }
        String result = path;
        if (result.length() >= 2 && result.charAt(1) == ':' && Character.isLetter(result.charAt(0))) {
            result = result.substring(2);
        }
        int start = 0;
        while (start < result.length() && isSeparator(result.charAt(start))) {
            start++;
        }
        return result.substring(start);
    }

    /**
     * True when the path is relative and none of its segments is "..", so that it resolves below
     * the directory it is joined to. Empty segments and "." are allowed ("a//./b", "dir/"); an
     * absolute path, a drive letter, a NUL character or null is not.
     */
    public static boolean isPathSafe(String path) {
        if (path == null || path.indexOf('\0') >= 0) {
            return false;
        }
        if (path.length() > 0 && isSeparator(path.charAt(0))) {
            return false;
        }
        if (path.length() >= 2 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0))) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSeparator(char c) {
        return c == '/' || c == '\\';
    }
}
