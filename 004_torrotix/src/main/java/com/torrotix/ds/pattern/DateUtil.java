/*
 * Supplies the date and time format patterns for the current user. When UserLookup finds no user,
 * it uses the fixed month-first, 12-hour defaults. Otherwise the patterns come from that user's
 * preferences. The date-time pattern and the parser are both built from the date pattern, a space,
 * and then the time pattern.
 */
package com.torrotix.ds.pattern;

import com.torrotix.commons.web.util.DateParser;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.security.UserPreferences;
import com.torrotix.security.SecurityUser;

import java.text.SimpleDateFormat;

public class DateUtil {
    
    /**
     * Created lazily by getInstance. The object holds no state of its own, so any instance gives
     * the same answers.
     */
    private static DateUtil instance = null;
          
    private static final String DEFAULT_DATE_PATTERN = "MM/dd/yyyy"; //$NON-NLS-1$
    private static final String DEFAULT_TIME_PATTERN = "hh:mm a"; //$NON-NLS-1$
    private static final String DEFAULT_DATE_TIME_PATTERN = "MM/dd/yyyy hh:mm a"; //$NON-NLS-1$
    
    public static DateUtil getInstance() {
        if (instance == null) {
            instance = new DateUtil();
        }
        return instance;
    }
    
    public static String getDefaultDatePattern() {
        return DEFAULT_DATE_PATTERN;
    }
    
    public static String getDefaultTimePattern() {
        return DEFAULT_TIME_PATTERN;
    }
    
    public static String getDefaultDateTimePattern() {
        return DEFAULT_DATE_TIME_PATTERN;
    }
    
    /**
     * With no current user the default is returned. Otherwise a new UserPreferences is read, and
     * its value replaces the default without any further check.
     */
    public String getCurrentDatePattern() {
        String result = DEFAULT_DATE_PATTERN;
        
        SecurityUser user = UserLookup.getUser();
        if (user != null) {
            UserPreferences preferences = new UserPreferences(user);
            result = preferences.getDatePattern();
        }
        return result;
    }

    public String getCurrentTimePattern() {
        String result = DEFAULT_TIME_PATTERN;
        
        SecurityUser user = UserLookup.getUser();
        if (user != null) {
            UserPreferences preferences = new UserPreferences(user);
            result = preferences.getTimePattern();
        }
        return result;
    }

    public String getCurrentDateTimePattern() {
        // Joined with a single space, so the defaults give "MM/dd/yyyy hh:mm a". This is the same
        // text as DEFAULT_DATE_TIME_PATTERN.
        return getCurrentDatePattern() + ' ' + getCurrentTimePattern();
    }
    
    /**
     * Each call builds a fresh parser with a new SimpleDateFormat holding just this one combined
     * pattern. Input text must therefore carry both the date and the time in the current user's
     * format.
     */
    public DateParser getDateParser() {
        DateParser result = new DateParser();
        result.addDateFormat(new SimpleDateFormat(getCurrentDateTimePattern()));
        return result;
    }
}
