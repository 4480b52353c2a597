/*
 * Deletes old REST call log entries on every run, deletes old audit entries only when audit log
 * cleanup is enabled, then schedules the next run at the configured hour and minute on the system
 * calendar. Each of the three steps runs in its own forced transaction as the system user.
 * Rescheduling sits in a finally block, so it runs even when a deletion throws. Before scheduling,
 * any unfired entry whose event data names this event type is fired.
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

public class CleanupAuditLogsScheduledEvent implements Runnable {

    private static final Logger log = Logger.getLogger(CleanupAuditLogsScheduledEvent.class);

    public static final String EVENT_TYPE = "CleanupAuditLogs";

    public static CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }

    /**
     * Matches on the event_type_name value in the entry data, so it finds entries created below
     * even though their entry name differs. Entries with unparseable data or no such key are
     * skipped.
     */
    public static void cancelCurrentEvent() {

        Calendar sysCal = getCalendarFactory().getSystemCalendar();

        List<CalendarEntry> entries = getCalendarFactory().getUnfiredEntriesForCalendar(sysCal);
        for (CalendarEntry entry : entries) {
            try {
                JSONObject eventDataObj = new JSONObject(entry.getEventData());
                if (eventDataObj.getString("event_type_name").equals(EVENT_TYPE)) {
                    try {
                        entry.fire();
                    }
                    catch (CalendarException ce) {
                    }
                }
            }
            catch (JSONException je) {

            }
        }
    }

    public static void scheduleNextEvent() {

        cancelCurrentEvent();
        int cleanupHour = SystemConfiguration.getInstance().getAuditLogCleanupHour();
        int cleanupMinute = SystemConfiguration.getInstance().getAuditLogCleanupMinute();

        java.util.Calendar calendar = java.util.Calendar.getInstance();

        calendar.set(java.util.Calendar.MILLISECOND, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MINUTE, cleanupMinute);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, cleanupHour);

        // With the setting at 03:30, a call at 03:29 schedules today at 03:30. A call at exactly
        // 03:30:00.000 does not pass the strict-future test, so it schedules tomorrow.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(java.util.Calendar.DAY_OF_YEAR, 1);
        }

        log.info("Scheduling next REST call log cleanup for " + calendar.getTime());

        Calendar cal = getCalendarFactory().getSystemCalendar();
        JSONObject entryData = new JSONObject();
        try {
            entryData.put("event_type_name", EVENT_TYPE);
        }
        catch (JSONException je) {

        }
        try {

            // The entry name here is "CleanupRestCallLog", while the event data carries
            // EVENT_TYPE. cancelCurrentEvent relies on the data, not on this name.
            getCalendarFactory().createEntry("CleanupRestCallLog", calendar.getTime(), entryData.toString(), cal);
        }
        catch (CalendarEntryOnBlackoutException cebe) {
            log.error("Found BlackoutEntry on System Calendar! Couldn't schedule next REST call log cleanup", cebe);
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        TxManager txman = UDTxManagerLookup.get();
        try {
            try {
                // The system user set inside this block stays on the thread through the audit
                // deletion and the rescheduling, until the outermost finally clears it.
                txman.forceBegin();
                try {
                    // Set this thread to run as the 'system' user.
                    UserLookup.setUser(UserLookup.getSystemUser());

                    AuditFactory auditFactory = getAuditFactory();
                    // REST call log entries are pruned on every run and committed before the audit
                    // step starts. A failure in the audit step does not undo this deletion.
                    auditFactory.deleteOldRestCallLogEntries();

                    txman.commit();
                }
                finally {
                    txman.forceEnd();
                }

                // Audit entries are deleted only when the setting is on, in a separate
                // transaction.
                if (SystemConfiguration.getInstance().isAuditLogCleanupEnabled()) {
                    txman.forceBegin();
                    try {
                        AuditFactory auditFactory = getAuditFactory();
                        auditFactory.deleteOldAuditEntries();

                        txman.commit();
                    }
                    finally {
                        txman.forceEnd();
                    }
                }
            }
            finally {
                // Rescheduling runs whether or not the deletions succeeded. If it also throws,
                // that exception replaces any exception from the deletion steps.
                txman.forceBegin();
                try {
                    // schedule the next cleanup
                    scheduleNextEvent();
                    txman.commit();
                }
                finally {
                    txman.forceEnd();
                }
            }
        }
        finally {
            // Clears the system user even when starting the first transaction failed before the
            // user was set.
            UserLookup.setUser(null);
        }
    }

    private AuditFactory getAuditFactory() {
        return FactoryLookup.getAuditFactory();
    }
}
