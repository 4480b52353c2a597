package com.torrotix.commons.web.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Parses dates typed by users, trying each registered format in the order they were added.
 * Not safe for use by several threads at once, as DateFormat is not.
 */
public class DateParser {

    private final List<DateFormat> formats = new ArrayList<DateFormat>();

    public void addDateFormat(DateFormat format) {
        formats.add(format);
    }

    /**
     * The date of the first format that reads the whole text (surrounding spaces ignored), or
     * null when none does or the text is null.
     */
    public Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (DateFormat format : formats) {
            ParsePosition position = new ParsePosition(0);
            Date result = format.parse(trimmed, position);
            if (result != null && position.getIndex() == trimmed.length()) {
                return result;
            }
        }
        return null;
    }
}
