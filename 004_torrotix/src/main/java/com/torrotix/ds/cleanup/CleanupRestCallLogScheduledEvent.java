/*
 * Deletes old REST call log entries and keeps a CleanupRestCallLog entry on the system calendar
 * for the next configured cleanup hour. cancelCurrentEvent fires any unfired entries of that type,
 * and scheduleNextEvent calls it before creating a new entry. run does the deletion as the admin
 * user in one transaction, then reschedules in a second transaction that runs even if the deletion
 * fails.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.calendar.CalendarException;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CleanupRestCallLogScheduledEvent implements Runnable {

    private static final Logger log = Logger
            .getLogger(CleanupRestCallLogScheduledEvent.class);

    public static final String EVENT_TYPE = "CleanupRestCallLog";

    public static CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }

    public static void cancelCurrentEvent() {
        Calendar sysCal = getCalendarFactory().getSystemCalendar();
        List<CalendarEntry> entries = getCalendarFactory().getUnfiredEntriesForCalendar(sysCal);
        for (CalendarEntry entry : entries) {
            try {
                JSONObject eventDataObj = new JSONObject(entry.getEventData());
                // Entries whose data is not JSON or lacks event_type_name throw JSONException and
                // are skipped.
                if (eventDataObj.getString("event_type_name").equals(EVENT_TYPE)) {
                    try {
                        // Matching entries are fired; a CalendarException on one entry does not
                        // stop the loop.
                        entry.fire();
                    } catch (CalendarException e) {
                        // ignore
                    }
                }
            } catch (JSONException e) {
                // We only care about certain events. Any other can throw
                // exceptions that we should ignore
            }
        }
    }

    public static void scheduleNextEvent() {
        // Clears pending entries of this type before adding one, so the new entry replaces any
        // earlier one.
        cancelCurrentEvent();

        java.util.Calendar calendar = java.util.Calendar.getInstance();

        // wind calendar to the start of the configured cleanup hour today
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        // Uses the cleanup hour, so this runs at the same hour as artifact cleanup.
        int cleanupHourOfDay = SystemConfiguration.getInstance().getCleanupHourOfDay();
        calendar.set(java.util.Calendar.HOUR_OF_DAY, cleanupHourOfDay);
        // With cleanup hour 2, at 14:30 today's 02:00 has passed, so the entry goes to 02:00
        // tomorrow; at 01:15 it stays at 02:00 today. Exactly 02:00 also rolls to tomorrow.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            // the cleanup hour has already passed today, so schedule it for tomorrow
            calendar.add(java.util.Calendar.DAY_OF_YEAR, 1);
        }

        log.info("Scheduling next REST call log cleanup for " + calendar.getTime());

        Calendar cal = getCalendarFactory().getSystemCalendar();
        JSONObject entryData = new JSONObject();
        try {
            entryData.put("event_type_name", EVENT_TYPE);
        }
        catch (JSONException ignore) {
            // Will not be thrown
        }
        try {
            // The event data carries the type name that cancelCurrentEvent matches on.
            getCalendarFactory().createEntry(EVENT_TYPE, calendar.getTime(), entryData.toString(), cal);
        }
        catch (CalendarEntryOnBlackoutException e) {
            // On a blackout no entry is created, so no later cleanup is scheduled until
            // scheduleNextEvent runs again.
            log.error(
                    "Found BlackoutEntry on System Calendar! Couldn't schedule next REST call log cleanup",
                    e);
        }
    }

    public void run() {
        TxManager txman = UDTxManagerLookup.get();
        try {
            txman.forceBegin();
            try {
                // The deletion runs under the admin user; the user is cleared only in the outer
                // finally.
                UserLookup.setUser(UserLookup.getAdminUser());

                AuditFactory.getInstance().deleteOldRestCallLogEntries();

                txman.commit();
            }
            finally {
                txman.forceEnd();
            }
        }
        finally {
            // Rescheduling runs in a fresh transaction even when the deletion threw; that
            // exception still propagates after this block.
            txman.forceBegin();
            try {
                scheduleNextEvent();
                txman.commit();
            }
            finally {
                txman.forceEnd();
                // Clears the admin user so the thread does not keep that identity after the run.
                UserLookup.setUser(null);
            }
        }
    }
}
