/*
 * Exposes one component's artifact sizes in bytes as a JMX bean. The runner sets the name and id
 * at registration, and each size getter passes the id to the shared data collector, so every
 * attribute read triggers a new database query.
 */
package com.torrotix.ds.monitor.component;

import com.torrotix.ds.monitor.MonitorLookup;

import java.util.UUID;

/**
 * This class implements the JMX metrics for Components.
 * 
 */
public class ComponentMonitor implements ComponentMonitorMBean {
    
    private String name;
    private UUID id;
    /**
     * Obtained at construction; size getters query with the id, which is null until setComponentId
     * runs.
     */
    private ComponentMonitorDataCollector componentMonitorData = MonitorLookup.getComponentMonitorDataCollector();
    
    @Override
    public UUID getComponentId() {
        return id;
    }

    public void setComponentId(UUID compId) {
        this.id = compId;
    }
    
    @Override
    public String getComponentName() {
        return name;
    }
    
    public void setComponentName(String componentName) {
        name = componentName;
    }
    
    @Override
    public long getPreviousVersionSizeInBytes() {
       return componentMonitorData.getPreviousArtifactSizePerComponent(id);
    }
    
    @Override
    public long getLatestVersionSizeInBytes() {
        return componentMonitorData.getLatestArtifactSizePerComponent(id);
    }
    
    @Override
    public long getAverageVersionSizeInBytes() {
        return componentMonitorData.getAverageArtifactSizePerComponent(id);
    }
}
