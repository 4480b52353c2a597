package com.torrotix.ds.plugin;

import com.torrotix.ds.subsys.deploy.agent.Agent;

import java.util.UUID;

/**
 * Common view of a plugin command execution record sent to an agent.
 */
public interface PluginExecutionRecord {

    /**
     * Gets the ID of the associated dialogue
     * @return the ID of the associated dialogue
     */
    public UUID getDialogueId();
    
    /**
     * Gets the agent
     * @return the agent
     */
    public Agent getAgent();
    
    /**
     * @return the time of the request
     */
    Long getRequestTime();
    
    /**
     * Sets the request time.
     * @param requestTime the time in millis of the request
     */
    void setRequestTime(final Long requestTime);
    
    /**
     * @return whether the agent has acknowledged the command yet
     */
    boolean isAcked();
    
    /**
     * Sets the acknowledgement flag.
     * @param isAcked whether the agent acknowledged the command
     */
    void setAcked(boolean isAcked);

    /**
     * Deletes the record.
     */
    void delete();
}
