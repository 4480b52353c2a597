package com.torrotix.ds.subsys.calendar;

/**
 * A calendar operation that cannot be done: an entry fired twice, a blackout that is not in the
 * calendar, entries already scheduled in a blackout.
 */
public class CalendarException extends Exception {

    private static final long serialVersionUID = 1L;

    public CalendarException(String message) {
        super(message);
    }
}
