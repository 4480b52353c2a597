/*
 * Declares the JMX attributes an application monitor exposes: its name, its id and three
 * deployment durations in milliseconds.
 */
package com.torrotix.ds.monitor.application;

import java.util.UUID;

public interface ApplicationMonitorMBean {

    public String getApplicationName();
    public UUID getApplicationId();
    public long getLatestSuccessfulDeploymentDurationInMS();
    public long getPreviousSuccessfulDeploymentDurationInMS();
    public long getAverageSuccessfulDeploymentDurationInMS();
    
}
