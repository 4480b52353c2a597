/*
 * Wraps the shared ProcessSync lock for one agent, naming the row Integration-Agent- followed by
 * the agent id.
 */
package com.torrotix.ds.subsys.synchronization;

public class AgentIntegrationLocking {
    private static final String LOCK_PREFIX = "Integration-Agent-";

    public static boolean acquireLock(String agentId) {
        return ProcessSyncFactory.getInstance().acquireLock(LOCK_PREFIX+agentId);
    }
    
    public static boolean releaseLock(String agentId) {
        return ProcessSyncFactory.getInstance().releaseLock(LOCK_PREFIX+agentId);
    }
}
