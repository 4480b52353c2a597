/*
 * Serves agent counts to JMX clients: each getter forwards to the data collector obtained at
 * construction and returns its value unchanged, so every attribute read runs a fresh count and
 * nothing is cached here. Implementing AgentMonitorMBean is what lets the runner register this
 * class as a standard MBean.
 */
package com.torrotix.ds.monitor.agent;

import com.torrotix.ds.monitor.MonitorLookup;

/*******************************************************************************
 * Agent Monitor Implementation
 * Interface for monitoring agent metrics.
 * This is a set of getters to allow such access.
 * 
 * Provides methods for determining Agent states
 *******************************************************************************/
public class AgentMonitor implements AgentMonitorMBean {
    
    /**
     * Set once in the constructor and used by all thirteen getters.
     */
    private AgentMonitorDataCollector agentMonitorData;
    
    /**
     * The collector is resolved here, so each instance keeps whatever the lookup returned at
     * construction time.
     */
    public AgentMonitor() {
        agentMonitorData = MonitorLookup.getAgentMonitorDataCollector();
    }
    
    /**
     * The attribute is named AllAgentCount, but its value comes from the collector's total count,
     * which the collector documents as agents that are not ghosted.
     */
    public long getAllAgentCount() {
        return agentMonitorData.getTotalAgentCount();
    }
    
    public long getUnlicensedAgentCount() {
        return agentMonitorData.getUnlicensedAgentCount();
    }
    
    public long getLicensedAgentCount() {
        return agentMonitorData.getLicensedAgentCount();
    }
    
    public long getActiveAgentCount() {
        return agentMonitorData.getActiveAgentCount();
    }
    
    public long getInactiveAgentCount() {
        return agentMonitorData.getInactiveAgentCount();
    }
    
    public long getOnlineAgentCount() {
        return agentMonitorData.getOnlineAgentCount();
    }
    
    public long getPreFIPSAgentCount() {
        return agentMonitorData.getPreFIPSAgentCount();
    }
    
    public long getConnectingAgentCount() {
        return agentMonitorData.getConnectingAgentCount();
    }

    public long getUpgradeRecommendAgentCount() {
        return agentMonitorData.getUpgradeRecommendAgentCount();
    }

    public long getUpgradeRequiredAgentCount() {
        return agentMonitorData.getUpgradeRequiredAgentCount();
    }

    public long getErrorAgentCount() {
        return agentMonitorData.getErrorAgentCount();
    }

    public long getOfflineAgentCount() {
        return agentMonitorData.getOfflineAgentCount();
    }

    public long getInstallableAgentCount() {
        return agentMonitorData.getInstallableAgentCount();
    }
}
