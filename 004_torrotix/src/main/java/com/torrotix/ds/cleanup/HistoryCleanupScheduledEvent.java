/*
 * Schedules history cleanup as a daily system calendar entry and runs one cycle when that entry
 * fires. run switches to the system user, replaces any pending cleanup entry with one for the next
 * configured hour and minute, and queues a HistoryCleanup on the same transaction as post-commit
 * work. The entry data names EVENT_TYPE, which HistoryCleanupEventListener listens for, so each
 * firing schedules the next one.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.CalendarException;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class HistoryCleanupScheduledEvent implements Runnable {

    private static final Logger log = Logger.getLogger(HistoryCleanupScheduledEvent.class);
    
    /**
     * Stored as event_type_name in the entry data; cancelCurrentEvent and the listener both match
     * on it.
     */
    public static final String EVENT_TYPE = "HistoryCleanup";
    
    
    public HistoryCleanupScheduledEvent() {
        
    }

    public static void scheduleNextEvent() {
        // Cancelling first means repeated calls do not leave several pending cleanup entries.
        cancelCurrentEvent();
        Calendar calendar = Calendar.getInstance();
        
        //zero-out seconds / millis
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        
        int cleanupHourOfDay = SystemConfiguration.getInstance().getHistoryCleanupHourOfDay();
        calendar.set(Calendar.HOUR_OF_DAY, cleanupHourOfDay);
        
        int cleanupMinutesOfHour = SystemConfiguration.getInstance().getHistoryCleanupMinutesOfHour();
        calendar.set(Calendar.MINUTE, cleanupMinutesOfHour);
        
        // Picks the next occurrence: at 23:10 with 02:30 configured, today's 02:30 has passed, so
        // a day is added; a time equal to now also moves to the next day.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        
        log.info("Scheduling next history cleanup for " + calendar.getTime());
        com.torrotix.ds.subsys.calendar.entity.Calendar cal = FactoryLookup.getCalendarFactory().getSystemCalendar();
        JSONObject entryData = new JSONObject();
        try {
            // If this put fails, the entry data is an empty JSON object, which cancelCurrentEvent
            // cannot match later.
            entryData.put("event_type_name", EVENT_TYPE);
        }
        catch (JSONException e) {
            // ignore
        }
        try {
            HistoryCleanupScheduledEvent.getCalendarFactory().createEntry(
                    "History Cleanup", calendar.getTime(), entryData.toString(), cal);
        }
        catch (CalendarEntryOnBlackoutException e) {
            // A blackout entry blocks creation; the error is only logged, and no pending cleanup
            // entry exists until scheduleNextEvent is called again.
            log.error("Found BlackoutEntry on System Calendar! Couldn't schedule next cleanup", e);
        }
    }
    
    public static void cancelCurrentEvent() {
        com.torrotix.ds.subsys.calendar.entity.Calendar sysCal =
                FactoryLookup.getCalendarFactory().getSystemCalendar();
        // Only unfired entries are checked, so past cleanup runs are left alone.
        List<CalendarEntry> entries = FactoryLookup.getCalendarFactory().getUnfiredEntriesForCalendar(sysCal);
        for (CalendarEntry entry : entries) {
            try {
                // Entries whose data is not JSON or has no event_type_name throw JSONException and
                // are skipped.
                JSONObject eventDataObj = new JSONObject(entry.getEventData());
                if (eventDataObj.getString("event_type_name").equals(EVENT_TYPE)) {
                    try {
                        // cancel the scheduled event by marking its entry as "fired"
                        entry.fire();
                    }
                    catch (CalendarException e) {
                        // ignore
                    }
                }
            }
            catch (JSONException e) {
                // invalid event data
            }
        }
    }

    
    /**
     * schedule next event, queue post-commit work
     */
    @Override
    public void run() {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            SecurityUser originalUser = UserLookup.getUser();
            // The original user is saved first and restored in finally, so the caller's identity
            // comes back even if scheduling throws.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                scheduleNextEvent();
                // Building the HistoryCleanup here fixes its deadline now; it is queued before
                // commit, tying it to the transaction that saves the next entry.
                txman.queuePostCommitWork(new HistoryCleanup());
                txman.commit();
            }
            finally {
                // change back to the original User within this transaction
                UserLookup.setUser(originalUser);
            }
        }
        finally {
            // Ends the transaction even when an exception skips commit.
            txman.end();
        }
    }

    
    private static CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }
}
