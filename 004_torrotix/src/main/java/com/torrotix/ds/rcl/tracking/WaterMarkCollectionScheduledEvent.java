/*
 * Rolls the previous day's usage samples into one watermark per type and keeps itself scheduled on
 * the system calendar. scheduleNextEvent clears pending entries tagged with this event type in
 * their JSON data and books a new one for 00:00:01 of the next day. run takes its own cluster lock
 * inside a forced transaction and reschedules first. It then writes an ONLINE and a
 * RUNNING_DEPLOYMENTS watermark for the window between the last two midnights, and finally deletes
 * every usage sample older than the latest midnight.
 */
package com.torrotix.ds.rcl.tracking;

import com.torrotix.air.halock.HALockManager;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.subsys.calendar.CalendarException;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class WaterMarkCollectionScheduledEvent implements Runnable {
	private static final Logger log = Logger.getLogger(WaterMarkCollectionScheduledEvent.class);
	
	static final UUID WATER_MARK_SERVICE_LOCK = UUID.fromString("0ab87db1-997c-db04-4404-371912ab09af");
	
	public static final String EVENT_TYPE = "WaterMark";
	
	/**
	 * Fires every unfired system calendar entry whose JSON event data names this event type.
	 * Entries whose data is not JSON or lacks event_type_name throw JSONException and are skipped,
	 * as are entries that fail to fire.
	 */
	public static void cancelCurrentEvent() {
    	CalendarFactory calFact = getCalendarFactory();
        Calendar sysCal = calFact.getSystemCalendar();
        List<CalendarEntry> entries = calFact.getUnfiredEntriesForCalendar(sysCal);
        for (CalendarEntry entry : entries) {
			try {
				JSONObject eventDataObj = new JSONObject(entry.getEventData());
				if (eventDataObj.getString("event_type_name").equals(EVENT_TYPE)) {
					try {
						entry.fire();
					} catch (CalendarException e) {
						// ignore
					}
				}
			} catch (JSONException e) {
				// ignore
			}
		}
	}
	
	public static void scheduleNextEvent() {
	    cancelCurrentEvent();
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        calendar.set(java.util.Calendar.SECOND, 1);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        // If 00:00:01 today has already passed, as it has for any call after the first second of
        // the day, the entry moves to tomorrow. For example, a call at 00:00:01.500 gets
        // tomorrow's 00:00:01.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(java.util.Calendar.DAY_OF_YEAR, 1);
        }
        log.trace("Scheduling next watermark collection for " + calendar.getTime());
        Calendar cal = getCalendarFactory().getSystemCalendar();
        JSONObject entryData = new JSONObject();
        try {
            entryData.put("event_type_name", EVENT_TYPE);
        }
        catch (JSONException e1) {
            // should never be reached
        }

        try {
			getCalendarFactory().createEntry(EVENT_TYPE, calendar.getTime(), entryData.toString(), cal);
        }
        catch (CalendarEntryOnBlackoutException e) {
            log.error("Found BlackoutEntry on System Calendar! " +
                    "Couldn't schedule next cleanup", e);
        }
    }


    @Override
	public void run() {
		try {
			TxManager txMan = UDTxManagerLookup.get();
			txMan.forceBegin();
			try {
				getLockAndRun();
				txMan.commit();
			}
			finally {
				txMan.forceEnd();
			}
		}
		catch (Exception e) {
			log.error("Error occurred attempting to create a new watermark entry", e);
		}
	}
	
	private void getLockAndRun() {
		HALockManager lockManager = UDHALockManagerLookup.get();
		lockManager.createLock(WATER_MARK_SERVICE_LOCK);
		if (lockManager.tryLock(WATER_MARK_SERVICE_LOCK)) {
			try {
				scheduleNextEvent();
			    moveUsageIntoWaterMark(WaterMarkType.ONLINE);
			    moveUsageIntoWaterMark(WaterMarkType.RUNNING_DEPLOYMENTS);
				// Runs last because it removes every sample before the latest midnight, which
				// covers the whole window the two watermarks above have just read.
				deleteOldAgentUsage();
			}
			finally {
				lockManager.unlock(WATER_MARK_SERVICE_LOCK);
			}
		}
		else {
			log.debug("Cannot collect agent usage. Another server may already be collecting this information");
		}
	}
	
	private void moveUsageIntoWaterMark(WaterMarkType type) {
	    AgentUsage record = getAgentUsageFactory().getMaxAgentUsageForTypeInTimeWindow(
	            type, getTimeStampForPreviousMidnightOneDayAgo(), getTimeStampForPreviousMidnight());
	    // With no sample in the window the watermark is still written, with a count of zero, so
	    // each day gets one row per type.
	    int count = 0;
	    if (record != null) {
	        count = record.getCount();
	    }
	    getAgentUsageFactory().createAgentWaterMark(type, getTimeStampForPreviousMidnightOneDayAgo(), 
	            getTimeStampForPreviousMidnight(), count);
	}
	
	private void deleteOldAgentUsage() {
	    if (log.isDebugEnabled()) {
	        log.debug("removing all agent usage before: " + getTimeStampForPreviousMidnight());
	    }
        getAgentUsageFactory().deleteAgentUsageBeforeTime(getTimeStampForPreviousMidnight());
    }

    private Long getTimeStampForPreviousMidnight() {
	    return getTimeStampForMidnight(0);
	}
	
	private Long getTimeStampForPreviousMidnightOneDayAgo() {
        return getTimeStampForMidnight(1);
    }
	
	/**
	 * Uses the server's default time zone, so midnight means local midnight, and daysAgo 0 gives
	 * the start of today.
	 */
	private Long getTimeStampForMidnight(int daysAgo) {
	    java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.MILLISECOND, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        // Calendar.getInstance is lenient by default, so a day of zero rolls back a month: run on
        // March 1, daysAgo 1 sets day 0 and yields midnight of the last day of February.
        cal.set(java.util.Calendar.DAY_OF_MONTH, cal.get(java.util.Calendar.DAY_OF_MONTH) - daysAgo);
        return cal.getTimeInMillis();
	}
	
	private AgentUsageFactory getAgentUsageFactory() {
		return FactoryLookup.getAgentUsageFactory();
	}
    
    private static CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }
}
