/*
 * Abstract factory through which CalendarEntryNotificationService obtains a notifier task for each
 * entry id and NotifierType.
 */
package com.torrotix.ds.subsys.calendar.service;

import java.util.UUID;

public abstract class CalendarEntryNotifierFactory {

    public CalendarEntryNotifierFactory() {
        super();
    }

    public abstract CalendarEntryNotifierBase createNotifier(UUID entryId, CalendarEntryNotifierBase.NotifierType type);

}
