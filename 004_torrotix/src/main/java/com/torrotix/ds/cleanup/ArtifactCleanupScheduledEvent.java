/*
 * Runs one cleanup pass over every application and component and keeps the pass recurring through
 * the system calendar. run works in two phases. First, in one forced transaction as the system
 * user, it schedules the next pass, loads all components and applications, and reads whether
 * snapshot cleanup is on. Then, after that transaction has ended, it runs SnapshotCleanup for each
 * application and ArtifactCleanup for each component. scheduleNextEvent always calls
 * cancelCurrentEvent before creating its own entry, so earlier pending Cleanup entries are fired
 * before a new one is added.
 */
package com.torrotix.ds.cleanup;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.CalendarException;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ArtifactCleanupScheduledEvent implements Runnable {

    private static final Logger log = Logger.getLogger(ArtifactCleanupScheduledEvent.class);

    public static final String EVENT_TYPE = "Cleanup";

    /**
     * Matches entries by the event_type_name key in their JSON event data, not by entry name. An
     * entry whose data does not parse or lacks that key throws JSONException and is skipped. A
     * CalendarException from fire is ignored, so one bad entry does not stop the loop.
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

    /**
     * Builds the next run time by truncating the current time to the top of the configured hour of
     * today.
     */
    public static void scheduleNextEvent() {

        cancelCurrentEvent();

        java.util.Calendar calendar = java.util.Calendar.getInstance();

        calendar.set(java.util.Calendar.MILLISECOND, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);

        int cleanupHourOfDay =
                SystemConfiguration.getInstance().getCleanupHourOfDay();
        calendar.set(java.util.Calendar.HOUR_OF_DAY, cleanupHourOfDay);

        // Rolls to tomorrow when today's slot is not strictly in the future. With the hour set to
        // 2, a call at 14:30 gives today at 02:00, which is past, so the entry is made for
        // tomorrow at 02:00. With the hour set to 15, the same call gives today at 15:00.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(java.util.Calendar.DAY_OF_YEAR, 1);
        }

        log.info("Scheduling next artifact cleanup for " + calendar.getTime());

        Calendar cal = getCalendarFactory().getSystemCalendar();
        JSONObject entryData = new JSONObject();
        try {
            entryData.put("event_type_name", EVENT_TYPE);
        }
        catch (JSONException je) {

        }
        // If the system calendar holds a blackout at that time, no entry is created and the
        // failure is only logged.
        try {

            getCalendarFactory().createEntry(
                    EVENT_TYPE, calendar.getTime(), entryData.toString(), cal);
        }
        catch (CalendarEntryOnBlackoutException cebe) {
            log.error("Found BlackoutEntry on System Calendar! Couldn't schedule next cleanup", cebe);
        }
    }

    /**
     * Looked up once per instance and used in both phases of run.
     */
    private final ComponentFactory componentFactory;

    public ArtifactCleanupScheduledEvent() {
        this.componentFactory = FactoryLookup.getComponentFactory();
    }

    @Override
    public void run() {

        List<Component> allComponents;
        List<Application> allApplications;
        boolean doSnapshotCleanup = true;

        TxManager txman = UDTxManagerLookup.get();
        // Phase one: scheduling happens before any cleanup work. The single commit below is
        // reached only if scheduling and both loads succeed, and forceEnd runs either way.
        txman.forceBegin();

        try {
            // Set this thread to run as the 'system' user.
            UserLookup.setUser(UserLookup.getSystemUser());

            try {
                // schedule the next cleanup
                scheduleNextEvent();

                allComponents = this.componentFactory.getAllComponents(true);
                allApplications = this.getApplicationFactory().getAllApplications();
                // Snapshot cleanup runs only when its days-to-keep setting is above zero. A value
                // of zero or below skips every application.
                doSnapshotCleanup =
                        SystemConfiguration.getInstance().getSnapshotCleanupDaysToKeep() > 0;
                txman.commit();
            } finally {
                // Clears the thread's user after each phase, so the system identity never outlives
                // the work that needs it.
                UserLookup.setUser(null);
            }
        } finally {
            txman.forceEnd();
        }

        // Phase two runs outside the first transaction. The cleanup classes open their own
        // transactions where they need them.
        try {
            // Set this thread to run as the 'system' user.
            UserLookup.setUser(UserLookup.getSystemUser());

            // Cleanup snapshots
            if (doSnapshotCleanup) {
                // Exceptions are not caught for each application here. A RuntimeException from one
                // SnapshotCleanup leaves run before any component versions are cleaned.
                for (Application application : allApplications) {
                    if (log.isTraceEnabled()) {
                        log.trace("beginning snapshot cleanup for application: "
                                                + application.getName());
                    }
                    new SnapshotCleanup(application).run();
                }
            } else {
                log.info("Snapshot cleanup is disabled. Skipping...");
            }

            // cleanup versions
            for (Component component : allComponents) {
                // Catches RuntimeException for each component, so a failure in one component is
                // logged and the loop moves on to the next.
                try {
                txman.forceBegin();
                try {
                    // Re-reads the component by id in a short transaction of its own, so
                    // ArtifactCleanup gets a copy loaded after the first-phase transaction has
                    // ended.
                    component = this.componentFactory.getComponentForId(component.getId());
                    txman.commit();
                } finally {
                    txman.forceEnd();
                }

                new ArtifactCleanup(component).run();
                } catch (RuntimeException e) {
                    log.error("Cleanup of a component failed", e);
                }
            }
        } finally {
            UserLookup.setUser(null);
        }
    }

    /**
     * Static because the static scheduling methods need it too.
     */
    private static CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }
}
