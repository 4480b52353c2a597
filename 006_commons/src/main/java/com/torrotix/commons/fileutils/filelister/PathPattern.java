/*
 * Matches by recursive backtracking: pattern and path are split at '/', matchSegments pairs their
 * segments and lets "**" absorb any number of them, and matchSegment compares one segment
 * character by character, with '*' and '?' as wildcards.
 */
package com.torrotix.commons.fileutils.filelister;

/**
 * Matches a relative '/'-separated path against an Ant-style pattern (see FileListerBuilder).
 */
public final class PathPattern {

    private PathPattern() {
    }

    public static boolean matches(String pattern, String path) {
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
            // "**" takes zero or more segments.
            for (int k = si; k <= path.length; k++) {
                if (matchSegments(pat, pi + 1, path, k)) {
                    return true;
                }
            }
            return false;
        }
        return si < path.length && matchSegment(pat[pi], 0, path[si], 0)
                && matchSegments(pat, pi + 1, path, si + 1);
    }

    private static boolean matchSegment(String pat, int pi, String name, int ni) {
        if (pi == pat.length()) {
            return ni == name.length();
        }
        char c = pat.charAt(pi);
        if (c == '*') {
            for (int k = ni; k <= name.length(); k++) {
                if (matchSegment(pat, pi + 1, name, k)) {
                    return true;
                }
            }
            return false;
        }
        // '?' stands for any one character; "*.jar" matches "one.jar" once the star has taken
        // "one".
        return ni < name.length() && (c == '?' || c == name.charAt(ni))
                && matchSegment(pat, pi + 1, name, ni + 1);
    }
}
