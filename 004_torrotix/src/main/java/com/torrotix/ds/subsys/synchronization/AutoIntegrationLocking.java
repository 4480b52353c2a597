package com.torrotix.ds.subsys.synchronization;

import com.torrotix.ds.subsys.system.SystemConfiguration;

/**
 * A lock class that runs locking code for auto repo integration.
 * 
 */
public class AutoIntegrationLocking {
    /**
     * One row shared by all callers; its value holds the last run time in milliseconds.
     */
    private static final String LOCK_NAME = "HA-AUTO-INTEGRATION-LOCK";
    
    public static boolean acquireLock() {
        return ProcessSyncFactory.getInstance().acquireLock(LOCK_NAME);
    }
    
    /**
     * Determines if it is time to run integration,
     * Also records the last run time as
     * current time - (current time % period)
     * 
     * @return true if current time - last run is greater than period
     */
    public static boolean isTimetoRunAutoIntegration() {
        boolean result = false;
        String value = ProcessSyncFactory.getInstance().getLockValue(LOCK_NAME);
        
        // The value must already be a decimal long; Long.parseLong throws on null or other text.
        long lastRun = Long.parseLong(value);
        if((System.currentTimeMillis()-lastRun)>SystemConfiguration.getInstance().getRepoAutoIntegrationPeriod()) {
            long currentTime = System.currentTimeMillis();
            // Rounds down to a period boundary: with a period of 60000 and a current time of
            // 125000, 120000 is stored. The next run is then measured from the boundary, not the
            // exact check time.
            long newTime = currentTime - (currentTime % SystemConfiguration.getInstance().getRepoAutoIntegrationPeriod());
            ProcessSyncFactory.getInstance().setLockValue(LOCK_NAME,String.valueOf(newTime));
            result = true;
        }
        
        
        return result;
    }

    public static boolean releaseLock() {
        return ProcessSyncFactory.getInstance().releaseLock(LOCK_NAME);
    }
}
