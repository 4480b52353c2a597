/*
 * Runs the notification for one calendar entry or recurring entry on an executor thread. Inside
 * its own transaction and as the system user, it reloads the entry by id and marks it fired. It
 * then builds an Event from the entry's JSON event data, with an added calEntryId key. The Event
 * is sent through DeployServerEventManager only after the transaction has committed and ended, and
 * any failure is logged rather than thrown.
 */
package com.torrotix.ds.subsys.calendar.event;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.subsys.calendar.service.CalendarEntryNotifierBase;
import com.torrotix.ds.subsys.deploy.event.DeployServerEventManager;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Sends an event for a calendar entry.
 * 
 */
class EventSendingNotifier extends CalendarEntryNotifierBase {
    private static Logger logger = Logger.getLogger(EventSendingNotifier.class);

    private final CalendarFactory calendarFactory = FactoryLookup.getCalendarFactory();

    EventSendingNotifier(UUID entryId, NotifierType type) {
        super(entryId, type);
    }

    @Override
    public void run() {
        
        // Stays null when nothing fires, so the send step after the transaction is skipped.
        Event event = null;
        
        try {
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                // The entry is loaded and changed under the system user; the inner finally clears
                // it again whether or not loading succeeds.
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    if (getType().equals(NotifierType.ENTRY)) {
                        CalendarEntry entry = calendarFactory.getLockedEntryById(getEntryId());
                        logger.debug("Running notifier for " + entry);
                        // An unfired entry can be scheduled again by later sweeps of
                        // CalendarEntryNotificationService. Once one run has committed fire(),
                        // later runs for that entry only log and skip.
                        if (!entry.isFired()) {
                            entry.fire();
                            logger.debug("Firing event for entry: " + entry);
                            // Insert calEntryId into json
                            logger.debug("Creating event using data: " + entry.getEventData());
                            JSONObject eventJson = new JSONObject(entry.getEventData());
                            eventJson.put("calEntryId", entry.getId());
                            event = new Event(eventJson);
                        } else {
                            logger.debug("Skipped event for entry already fired: " + entry);
                        }
                    } else if (getType().equals(NotifierType.RECURRING_ENTRY)) {
                        RecurringEntry entry = calendarFactory.getLockedRecurringEntryById(getEntryId());
                        
                        logger.debug("Running notifier for recurring entry: " + entry);
                        
                        // With the 20000 ms margin, which matches the service's sweep pause, an
                        // entry due at now+5000 fires, while one due at now+25000 is skipped.
                        long currentTime = System.currentTimeMillis();
                        
                        // Only perform the event if the recurring time is less than 20 seconds from now
                        if (entry.getScheduledDate().getTime() < (currentTime + 20000)) { 
                            entry.fire();
                            
                            // Insert calEntryId into json
                            JSONObject eventJson = new JSONObject(entry.getEventData());
                            eventJson.put("calEntryId", getEntryId().toString());
                            event = new Event(eventJson);                           
                        } else {
                            logger.debug("Skipped Recurring event for entry whose scheduled date is more than 20 secs in the future" + entry);
                        }
                    }
                }
                finally {
                    // Clears the user set above so it does not outlive this task on the reused
                    // executor thread.
                    UserLookup.setUser(null);
                }
                // Commits the fired state. If the commit throws, control jumps to the catch and no
                // event is sent.
                txman.commit();
            }
            finally {
                txman.forceEnd();
            }
            
            if (event != null) {
                EventSender sender = DeployServerEventManager.getInstance();
                sender.sendEvent(event);
            }
        }
        catch (Throwable e) {
            // Catching Throwable puts failures in the log. An exception escaping a task run by
            // ScheduledThreadPoolExecutor would otherwise only be stored in its unread future.
            logger.error(e.getMessage(), e);
        }
    }
}
