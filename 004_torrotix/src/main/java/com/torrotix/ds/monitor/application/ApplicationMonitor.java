/*
 * Exposes one application's deployment-duration metrics as a JMX bean. The runner sets the name
 * and id once at registration, and every metric getter passes that id to the shared data
 * collector. Each attribute read therefore runs a fresh database query rather than returning a
 * cached value.
 */
package com.torrotix.ds.monitor.application;

import com.torrotix.ds.monitor.MonitorLookup;

import java.util.UUID;

/**
 * This class implements the JMX metrics for Applications.
 * 
 */
public class ApplicationMonitor implements ApplicationMonitorMBean {
    
    private String name;
    private UUID id;
    /**
     * Fetched when the bean is constructed; metric getters query with the current id, which stays
     * null until setApplicationId is called.
     */
    private ApplicationMonitorDataCollector applicationMonitorData = MonitorLookup.getApplicationMonitorDataCollector();


    public void setApplicationName(String applicationName) {
        name = applicationName;        
    }

    @Override
    public String getApplicationName() {
        return name;
    }

    public void setApplicationId(UUID applicationId) {
        id = applicationId;
    }

    @Override
    public UUID getApplicationId() {
        return id;
    }

    @Override
    public long getPreviousSuccessfulDeploymentDurationInMS() {
       return applicationMonitorData.getPreviousDeploymentDurationForApplication(id);
    }

    @Override
    public long getLatestSuccessfulDeploymentDurationInMS() {
        return applicationMonitorData.getLatestDeploymentDurationForApplication(id);
    }

    @Override
    public long getAverageSuccessfulDeploymentDurationInMS() {
        return applicationMonitorData.getAverageDeploymentDurationForApplication(id);
    }

}
