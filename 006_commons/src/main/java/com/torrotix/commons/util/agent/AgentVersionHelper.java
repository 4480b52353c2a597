package com.torrotix.commons.util.agent;

/**
 * Compares agent version strings such as "6.2.1.0.1234567" with a minimum version.
 */
public class AgentVersionHelper {

    private AgentVersionHelper() {
    }

    /**
     * True when the leading numeric parts of the version are at least the given parts, compared
     * part by part from the left: "6.2.1.0.99" is at least (6, 2, 1, 0) and "6.1.9" is not at
     * least (6, 2). A part the version lacks counts as 0, so "4.8" is at least (4, 8, 0). Reading
     * stops at the first part that does not start with a digit, and the digits that start a part
     * count ("6.2.1-resend-exec" reads as 6.2.1). A version with no leading number, such as "dev",
     * or a null version is never at least any minimum.
     */
    public static boolean versionIsAtLeast(String version, Integer... minimumParts) {
        if (version == null) {
            return false;
        }
        String[] parts = version.trim().split("\\.");
        long[] actual = new long[parts.length];
        int count = 0;
        for (String part : parts) {
            int end = 0;
            while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
                end++;
            }
            if (end == 0) {
                break;
            }
            actual[count++] = Long.parseLong(part.substring(0, end));
            if (end < part.length()) {
                break;
            }
        }
        if (count == 0) {
            return false;
        }
        for (int i = 0; i < minimumParts.length; i++) {
            long have = (i < count) ? actual[i] : 0L;
            long need = minimumParts[i].longValue();
            if (have != need) {
                return have > need;
            }
        }
        return true;
    }
}
