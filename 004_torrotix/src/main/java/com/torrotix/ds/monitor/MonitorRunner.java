package com.torrotix.ds.monitor;

/**
 * This interface defines methods for keeping monitoring points
 * up to date with ongoing system activity.
 *
 */
public interface MonitorRunner {
    /**
     * Initialize the monitor runner.
     */
    void setup();
    
    /**
     * Run the monitor.
     */
    void runMonitor();
    
    /**
     * Update the monitor list.
     */
    void updateMonitorList();
}
