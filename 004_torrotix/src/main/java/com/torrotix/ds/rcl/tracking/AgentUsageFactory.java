package com.torrotix.ds.rcl.tracking;

/**
 * Stores raw usage samples and the watermarks derived from them. The Hibernate implementation
 * returns null from single-record lookups when no row matches. Callers such as the watermark job
 * treat null as a count of 0.
 */
public interface AgentUsageFactory {
    /**
     * Creates a new agent usage record with the current timestamp
     */
    public AgentUsage createAgentUsage(WaterMarkType type, int count);

    /**
     * Gets the most recent agent usage record
     * @return the agent usage record
     */
    public AgentUsage getMostRecentAgentUsageRecord();

    /**
     * Gets the max agent usage for a certain type
     * @param type
     * @return the max usage record
     */
    public AgentUsage getMaxAgentUsageForType(WaterMarkType type);
    
    /**
     * Gets the max Agent Usage for a type in an interval
     * 
     * @param start
     * @param end
     * @return the max usage record during this interval
     */
    public AgentUsage getMaxAgentUsageForTypeInTimeWindow(WaterMarkType type, long start, long end);

    /**
     * Deletes all agent usage records stored earlier than the timestamp provided
     * @param timestamp
     */
    public void deleteAgentUsageBeforeTime(long timestamp);
    
    /**
     * Creates an agent water mark record
     * @param type
     * @param beginTimestamp
     * @param endTimestamp
     * @param maxAgentUsage
     */
    public AgentWaterMark createAgentWaterMark(WaterMarkType type, long beginTimestamp, long endTimestamp, int maxAgentUsage);
    
    /**
     * Gets the highest agent water mark recorded for a given type
     * @param type
     * @return the highest watermark
     */
    public AgentWaterMark getHighWaterMarkForType(WaterMarkType type);

}
