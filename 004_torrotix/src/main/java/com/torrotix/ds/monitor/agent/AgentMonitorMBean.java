/*
 * Declares the read-only attributes of the agent monitor MBean; under the standard MBean
 * convention each getX method becomes a readable attribute X, and AgentMonitor implements them by
 * delegation.
 */
package com.torrotix.ds.monitor.agent;

/*******************************************************************************
 * Agent Monitor interface
 *******************************************************************************/
public interface AgentMonitorMBean {
    /**
     * Read as the attribute AllAgentCount, named differently from the collector's total count
     * method.
     */
    public long getAllAgentCount();
    
    public long getConnectingAgentCount();
    
    public long getUpgradeRecommendAgentCount();

    public long getUpgradeRequiredAgentCount();
    
    public long getErrorAgentCount();
    
    public long getOfflineAgentCount();
    
    public long getInstallableAgentCount();
    
    public long getOnlineAgentCount();
    
    public long getLicensedAgentCount();
    
    public long getUnlicensedAgentCount();

    public long getActiveAgentCount();

    public long getInactiveAgentCount();

    public long getPreFIPSAgentCount();
}
