/*
 * Checked exception carrying a message and the blackouts involved; getBlackoutList returns a
 * read-only view over the list passed in.
 */
package com.torrotix.ds.subsys.calendar.entity;

import java.util.Collections;
import java.util.List;

public class CalendarEntryOnBlackoutException extends Exception {

    private static final long serialVersionUID = 2452063806469272770L;
    private List<Blackout> boList;

    public CalendarEntryOnBlackoutException(String msg, List<Blackout> list) {
        super(msg);
        this.boList = list;
    }

    public List<Blackout> getBlackoutList() {
        return Collections.unmodifiableList(boList);
    }
}
