package com.torrotix.ds.subsys.calendar.service;

import java.util.UUID;

/**
 * The base class for a "task" which notifies about a calendar entry. Implementing classes must
 * provide the ability to perform two different types of notifications, calendar entry and recurring
 * calendar event, on the provided entry id.
 */
public abstract class CalendarEntryNotifierBase implements Runnable {
    
    /**
     * Selects whether the id refers to a CalendarEntry or a RecurringEntry.
     */
    public enum NotifierType {
        ENTRY, RECURRING_ENTRY
    }
    
    private final UUID entryId;

    private final NotifierType type;

    /**
     * Id and type are fixed at construction. The service makes a new instance for each row of each
     * sweep.
     */
    public CalendarEntryNotifierBase(UUID entryId, NotifierType type) {
        this.entryId = entryId;
        this.type = type;
    }
    
    /**
     * Returns the ID of the calendar entry.
     */
    protected UUID getEntryId() {
        return entryId;
    }
    
    /**
     * Returns the NotifierType represented by this instance.
     */
    protected NotifierType getType() {
        return type;
    }

    @Override
    public abstract void run();
    
}
