/*
 * Read-only view of the highest agent count recorded for one type within a time window.
 */
package com.torrotix.ds.rcl.tracking;

import java.util.UUID;

public interface AgentWaterMark {

    public UUID getId();

    public long getStartOfWindow();
    
    public long getEndOfWindow();
    
    public int getHighwaterMark();
    
    public WaterMarkType getWaterMarkType();
}
