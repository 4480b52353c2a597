/*
 * Polls the database on a background thread every 20 seconds and hands each due calendar entry and
 * recurring entry to a notifier from the supplied factory. Each notifier is scheduled on a
 * ten-thread executor to run at its entry's scheduled time. Each sweep queries from the end of the
 * previous window up to one pause past now, or with no lower bound when scheduleOutdatedEvents is
 * set. Entries due before the next sweep are therefore already queued. start() launches the
 * polling thread, stop() ends the loop and drops queued notifiers, and shutdown() also waits for
 * the thread to exit.
 */
package com.torrotix.ds.subsys.calendar.service;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.Query;

/**
 * A service which runs in the background and generates notifications based on CalendarEntries. A
 * single instance can do a limited number of notifications at a time (10 at the time of writing).
 * 
 */
public class CalendarEntryNotificationService implements Runnable {
    private static Logger logger = Logger.getLogger(CalendarEntryNotificationService.class);

    /**
     * Serves both as the sleep between sweeps and as the look-ahead past now for each query
     * window, so consecutive windows meet without a gap.
     */
    private final long pause = 20000; // 20 seconds

    private final ScheduledThreadPoolExecutor scheduledExecutor;

    private final Thread thread;

    private final boolean scheduleOutdatedEvents;

    private final CalendarEntryNotifierFactory notifierFactory;

    private volatile boolean running;
    
    /**
     * Holds the end of the last queried window, which becomes the start of the next window when
     * outdated events are not swept.
     */
    private long lastQueryDate;

    public CalendarEntryNotificationService(CalendarEntryNotifierFactory notifierFactory) {
        // Ten core threads bound how many notifiers run at once; further due tasks wait in the
        // executor queue.
        this.scheduledExecutor = new ScheduledThreadPoolExecutor(10);
        // The thread runs this object's run(); it is created here but started only by start().
        this.thread = new Thread(this, "Calendar event scheduler");

        this.notifierFactory = notifierFactory;
        this.running = true;
        this.scheduleOutdatedEvents = true;
    }
    
    /**
     * @param scheduleOutdatedEvents True if the service should sweep for events in the past,
     *        schedule notifiers, and run them. This will put events in the past into the system
     *        resulting in a possible load burst.
     */
    public CalendarEntryNotificationService(CalendarEntryNotifierFactory notifierFactory, boolean scheduleOutdatedEvents) {
        this.scheduledExecutor = new ScheduledThreadPoolExecutor(10);
        this.thread = new Thread(this, "Calendar event scheduler");
        
        this.notifierFactory = notifierFactory;
        this.running = true;
        this.scheduleOutdatedEvents = scheduleOutdatedEvents;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * @return Date in ms which last target of an event check
     */
    public long getLastQueryDate() {
        return lastQueryDate;
    }

    /**
     * @return Pause in ms between checks of the DB for entries
     */
    public long getPause() {
        return pause;
    }
    
    @Override
    public void run() {
    	// Seeds the first window start before the initial sleep. A thread started at T first
    	// sweeps at T+20000 over [T, T+40000).
    	lastQueryDate = System.currentTimeMillis();
        try {
        	logger.debug("Sleeping for " + (pause / 1000) + " s");
            Thread.sleep(pause);
            while (running) {
                try {
                    // A failing sweep is logged and the loop goes on to the next one.
                    scheduleEvents();
                }
                catch (Throwable e) {
                    logger.error("Error scheduling calendar events", e);
                }
                
                logger.debug(scheduledExecutor.getQueue().size() + " things queued");
                logger.debug(scheduledExecutor.getCompletedTaskCount() + " completed");
                logger.debug("Sleeping for " + (pause / 1000) + " s");
                Thread.sleep(pause);
            }
            
            if (logger != null) {
                logger.info("Finished");
            }
        }
        catch (InterruptedException e) {
            // An interrupt ends the loop. stop() also clears the running flag and shuts the
            // executor down.
            stop();
        }

        running = false;
    }

    private void scheduleEvents() {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
        	// Example: with lastQueryDate at T and now at T+20000, the window is [T, T+40000), and
        	// T+40000 becomes the next start.
        	long startDate = lastQueryDate;
        	long endDate = System.currentTimeMillis() + pause;
        	lastQueryDate = endDate;
        	logger.debug("Searching for any events between " + 
        				new Date(startDate) + " and " + 
        				new Date(endDate) + " (scheduleOutdated: " + scheduleOutdatedEvents + ")");
        	
        	// Query both for times greater than stored and could be sooner in the grace period
        	String queryString = "select distinct e.id, e.scheduledDate" +
                 " from CalendarEntry e" +
                 " where e.fired = false" +
                 " and e.cancelled = false" +
                 (scheduleOutdatedEvents ? " and " : " and e.scheduledDate >= :startDate and") +
                 " e.scheduledDate < :endDate";
            // Without the lower bound, every unfired, uncancelled entry due before endDate is
            // found again on each sweep until its notifier commits fire().
            Query query = txman.getSession().createQuery(queryString);
            // The :startDate parameter exists in the query text only when outdated events are
            // excluded, so it is bound only then.
            if (!scheduleOutdatedEvents) {
            	query.setParameter("startDate", startDate);
            }
            query.setParameter("endDate", endDate);
            
            List<Object[]> rawRows = query.list();
            logger.debug("Found " + rawRows.size() + " entries to schedule");
            
            for (Object[] rawRow : rawRows) {
                UUID entryId = (UUID)rawRow[0];
                
                CalendarEntryNotifierBase eventExecutor =
                    notifierFactory.createNotifier(entryId, CalendarEntryNotifierBase.NotifierType.ENTRY);
                    
                // Each row is the selected id and scheduledDate, read as UUID and Long.
                Long fireTime = (Long)rawRow[1];
                Date fireDate = new Date(fireTime.longValue());
                // Example: an entry due 1500 ms ago gives -1500, which is clamped to 0 so it runs
                // at once; one due in 8000 ms waits 8000 ms.
                long delay = fireDate.getTime() - System.currentTimeMillis();

                // relative times less than the current are reduced to 0
                if (delay < 0) {
                    delay = 0;
                }
                
                logger.debug("Scheduling entry #" + entryId + " for " + delay + " ms");
                scheduledExecutor.schedule(eventExecutor, delay, TimeUnit.MILLISECONDS);
            }
            
            // Recurring entries have no fired or cancelled filter; the RECURRING_ENTRY notifier
            // decides at run time whether the entry is due.
            String recurringQueryString = "select distinct e.id, e.scheduledDate" +
                " from RecurringEntry e" +
                (scheduleOutdatedEvents ? " where " : " where e.scheduledDate >= :startDate and") +
                " e.scheduledDate < :endDate";

            Query recurringQuery = txman.getSession().createQuery(recurringQueryString);
            if (!scheduleOutdatedEvents) {
            	recurringQuery.setParameter("startDate", startDate);
            }
            recurringQuery.setParameter("endDate", endDate);
            
            List<Object[]> rawRecurringRows = recurringQuery.list();
            logger.debug("Found " + rawRecurringRows.size() + " recurring entries to schedule");
            
            for (Object[] rawRow : rawRecurringRows) {
                UUID entryId = (UUID)rawRow[0];
                
                CalendarEntryNotifierBase eventExecutor =
                    notifierFactory.createNotifier(entryId, CalendarEntryNotifierBase.NotifierType.RECURRING_ENTRY);
                
                long fireTime = (Long)rawRow[1];
                long delay = fireTime - System.currentTimeMillis();

                // relative times less than the current are reduced to 0
                if (delay < 0) {
                    delay = 0;
                }
                
                logger.debug("Scheduling entry #" + entryId + " for " + delay + " ms");
                scheduledExecutor.schedule(eventExecutor, delay, TimeUnit.MILLISECONDS);
            }
            
            // Commits only after both queries have been read and all notifiers scheduled.
            txman.commit();
        }
        finally {
            // Ends the transaction even when a query or scheduling step throws.
            txman.forceEnd();
        }
    }

    public void start() {
        if (thread == null || !thread.isAlive()) {
            thread.start();
            logger.info("Started");
        }
    }

    public void stop() {
        running = false;
        // The interrupt wakes the polling thread from its sleep, so it exits without waiting out
        // the pause.
        thread.interrupt();

        // Drops notifiers still queued and interrupts those running.
        scheduledExecutor.shutdownNow();

        logger.info("Stopped");
    }

    /**
     * Shutdown immediately (do not wait for next loop).
     */
    public void shutdown() {
        logger.info("Shutting down...");

        stop();

        try {
            // Blocks until run() returns.
            thread.join();
        }
        catch (InterruptedException e) {
            // Restores the caller's interrupt flag, which catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }
}
