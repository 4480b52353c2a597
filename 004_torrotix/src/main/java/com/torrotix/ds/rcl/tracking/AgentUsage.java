/*
 * Read-only view of one stored agent-count sample and its watermark type.
 */
package com.torrotix.ds.rcl.tracking;

import java.util.UUID;

public interface AgentUsage {

    public UUID getId();

    public int getCount();
    
    public long getTimestamp();
    
    public WaterMarkType getType();

}
