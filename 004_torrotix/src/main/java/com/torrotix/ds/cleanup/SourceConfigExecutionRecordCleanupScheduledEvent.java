/*
 * Drives the daily version import record cleanup through the system calendar. scheduleNextEvent
 * fires any pending entries tagged with EVENT_TYPE, then adds one for the next 05:00 local time
 * whose data names EVENT_TYPE, the type the event listener subscribes to. run switches to the
 * system user, commits the rescheduling in its own transaction, runs
 * SourceConfigExecutionRecordCleanup on the same thread, and restores the original user.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.CalendarException;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SourceConfigExecutionRecordCleanupScheduledEvent implements Runnable {
    private static final Logger log = Logger.getLogger(SourceConfigExecutionRecordCleanupScheduledEvent.class);

    /**
     * Stored under "event_type_name" in entry data and matched by cancelCurrentEvent and by the
     * listener's event types.
     */
    public static final String EVENT_TYPE = "VersionImportRecordCleanup";

    public static void scheduleNextEvent() {
        // Pending cleanup entries are fired, not removed, before the new one is created.
        cancelCurrentEvent();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 5);
        // Example: at 04:30 the entry is today at 05:00; at exactly 05:00 or at 09:00 it moves to
        // tomorrow at 05:00.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        log.info("Scheduling next version import record cleanup for " + calendar.getTime());

        com.torrotix.ds.subsys.calendar.entity.Calendar cal = getCalendarFactory().getSystemCalendar();
        JSONObject entryData = new JSONObject();
        try {
            entryData.put("event_type_name", EVENT_TYPE);
        }
        catch (JSONException e) {
        }
        try {
            getCalendarFactory().createEntry("Version Import Cleanup", calendar.getTime(),
                    entryData.toString(), cal);
        }
        catch (CalendarEntryOnBlackoutException e) {
            log.error("Found BlackoutEntry on System Calendar! Couldn't schedule next cleanup", e);
        }
    }

    /**
     * Attempt to fire all relevant system calendar entries.
     */
    public static void cancelCurrentEvent() {
        com.torrotix.ds.subsys.calendar.entity.Calendar sysCal = getCalendarFactory().getSystemCalendar();

        List<CalendarEntry> entries = getCalendarFactory().getUnfiredEntriesForCalendar(sysCal);

        for (CalendarEntry entry : entries) {
            try {
                // Entries whose data is not JSON or lacks "event_type_name" throw JSONException
                // and are skipped; a CalendarException from fire is ignored as well.
                JSONObject eventDataObj = new JSONObject(entry.getEventData());
                if (eventDataObj.getString("event_type_name").equals(EVENT_TYPE)) {
                    try {
                        entry.fire();
                    }
                    catch (CalendarException e) {
                    }
                }
            }
            catch (JSONException e) {
            }
        }
    }

    private static CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }

    @Override
    public void run() {
        SecurityUser originalUser = UserLookup.getUser();
        // Work runs as the system user; the finally block restores the caller's user even on
        // failure.
        UserLookup.setUser(UserLookup.getSystemUser());
        try {
            TxManager txman = UDTxManagerLookup.get();
            // Scheduling is committed before the cleanup starts, so the next run stays booked even
            // if this cleanup throws.
            txman.forceBegin();
            try {
                scheduleNextEvent();
                txman.commit();
            }
            finally {
                txman.forceEnd();
            }

            SourceConfigExecutionRecordCleanup cleanup = new SourceConfigExecutionRecordCleanup();

            /* run cleanup in this thread so that we block until the event is done */
            cleanup.run();

            log.info("Version Import Record Cleanup is complete.");
        }
        catch (RuntimeException e) {
            log.error("Version Import Record Cleanup failed", e);

            // Rethrown after logging so the caller still sees the failure.
            throw e;
        }
        finally {
            UserLookup.setUser(originalUser);
        }
    }
}
