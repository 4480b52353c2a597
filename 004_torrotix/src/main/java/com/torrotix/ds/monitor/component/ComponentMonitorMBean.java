package com.torrotix.ds.monitor.component;

import java.util.UUID;

public interface ComponentMonitorMBean {
    
    /**
     * Gets the human-readable component name
     * 
     * @return The Component name as a string
     */
    public String getComponentName();
    
    /**
     * gets the component id of this mbean, 
     *
     * @return The MBean's Component ID, NULL if none has been set
     */
    
    public UUID getComponentId();
    
    /**
     * Sizes come from Version sizeOnDisk; each is 0 when too few versions exist, and the average
     * is truncated to whole bytes.
     */
    public long getPreviousVersionSizeInBytes();
    public long getLatestVersionSizeInBytes();
    public long getAverageVersionSizeInBytes();
    
    
}
