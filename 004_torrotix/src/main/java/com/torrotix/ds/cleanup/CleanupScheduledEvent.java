package com.torrotix.ds.cleanup;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.CalendarException;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * This scheduled event will be scheduled to run every day at a specified hour
 */
public class CleanupScheduledEvent
    implements Runnable {
    private static final Logger log = Logger.getLogger(CleanupScheduledEvent.class);
    
    public static final String EVENT_TYPE = "Cleanup";

    /**
     * Fires, meaning cancels, every unfired system calendar entry whose data has event_type_name
     * "Cleanup". Entries whose data is not JSON or lacks that key throw JSONException and are left
     * alone.
     */
    public static void cancelCurrentEvent() {
        Calendar sysCal = CalendarFactory.getInstance().getSystemCalendar();
        List<CalendarEntry> entries = CalendarFactory.getInstance().getUnfiredEntriesForCalendar(sysCal);

        for (CalendarEntry entry : entries) {
            try {
                JSONObject eventDataObj = new JSONObject(entry.getEventData());
                if (eventDataObj.getString("event_type_name").equals(EVENT_TYPE)) {
                    // cancel it
                    try {
                        entry.fire();
                    }
                    catch (CalendarException e) {
                        // ignore, maybe it's already been processed
                    }
                }
            }
            catch (JSONException e) {
                // not something we should mess with
            }

        }
    }

    /**
     * Books one run at the configured hour, today if that hour is still ahead, otherwise tomorrow.
     * With hour 2 at 14:30, today's 02:00 has passed, so the entry is for 02:00 tomorrow. A time
     * exactly equal to now also moves to tomorrow.
     */
    public static void scheduleNextEvent() {
        cancelCurrentEvent();

        java.util.Calendar calendar = java.util.Calendar.getInstance();

        // wipe out milliseconds, seconds and minutes
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);

        int cleanupHourOfDay = SystemConfiguration.getInstance().getCleanupHourOfDay();
        calendar.set(java.util.Calendar.HOUR_OF_DAY, cleanupHourOfDay);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            // this time has already happened today, so set it for tomorrow
            calendar.add(java.util.Calendar.DAY_OF_YEAR, 1);
        }
        log.info("Scheduling next artifact cleanup for " + calendar.getTime());

        // schedule next cleanup task.
        Calendar cal = CalendarFactory.getInstance().getSystemCalendar();

        JSONObject entryData = new JSONObject();
        try {
            entryData.put("event_type_name", EVENT_TYPE);
        }
        catch (JSONException e1) {
        }

        // On a blackout no entry is created and nothing here retries, so no further cleanup is
        // booked until scheduleNextEvent is called again.
        try {
            CalendarFactory.getInstance().createEntry(
                    EVENT_TYPE,
                    calendar.getTime(),
                    entryData.toString(),
                    cal);
        }
        catch (CalendarEntryOnBlackoutException e) {
            log.error("Found BlackoutEntry on System Calendar! Couldn't schedule next cleanup", e);
        }


    }

    /**
     * The next run is booked and committed before any component is cleaned, so it stays booked
     * even if a cleanup below throws.
     */
    public void run() {
        TxManager txman = UDTxManagerLookup.get();
        List<Component> allComponents;

        // set the user on the current thread
        // push it on to schedule the next one ASAP
        // cleanup is now running as the admin user
        txman.forceBegin();
        // The admin user stays set on this thread for the whole loop and is cleared when the run
        // ends, even if it fails.
        UserLookup.setUser(UserLookup.getAdminUser());
        try {
        try {
            scheduleNextEvent();
            allComponents = DeployConfigFactory.getInstance().getAllComponents(true);
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }

        // start loading components rather than the entire set
        for (Component component : allComponents) {
            try {
            // agin, force a new transaction since we can't build objects up
            txman.forceBegin();
            // Each component is reloaded in a fresh transaction because the list was read in one
            // that has ended; Cleanup then opens its own.
            try {
                // reload the component in this transaction
                component = DeployConfigFactory.getInstance().getComponentForId(component.getId());
                txman.commit();
            }
            finally {
                txman.forceEnd();
            }

            new Cleanup(component).run();
            }
            catch (RuntimeException e) {
                log.error("Cleanup of a component failed", e);
            }
        }
        }
        finally {
            // remove the current thread
            UserLookup.setUser(null);
        }
    }
}
