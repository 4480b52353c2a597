package com.torrotix.commons.util;

/**
 * Helpers for writing comma-separated values.
 */
public class CSVUtil {

    private CSVUtil() {
    }

    /**
     * Returns the value as one CSV field. A value holding a comma, a double quote, a carriage
     * return or a line feed is wrapped in double quotes, with each double quote inside doubled:
     * {@code a"b,c} becomes {@code "a""b,c"}. Any other value is returned unchanged; null gives
     * an empty field.
     */
    public static String escapeValue(String value) {
        if (value == null) {
            return "";
        }
        boolean quote = false;
        for (int i = 0; i < value.length() && !quote; i++) {
            char c = value.charAt(i);
            quote = (c == ',' || c == '"' || c == '\r' || c == '\n');
        }
        if (!quote) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
