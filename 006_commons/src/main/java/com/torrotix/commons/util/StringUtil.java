package com.torrotix.commons.util;

/**
 * Small string helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null and for the empty string; whitespace is not empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Trims the value and gives null when nothing is left.
     */
    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }

    /**
     * Percent-escapes control characters and '%' itself (e.g. a newline becomes "%0A"), so the
     * text can be shown on one line.
     */
    public static String escapePercent(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' || Character.isISOControl(c)) {
                sb.append('%').append(String.format("%02X", (int) c));
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
