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
    
    private AgentMonitorDataCollector agentMonitorData;
    
    /**
     * The collector is looked up once here; every getter then delegates to it, so each JMX
     * attribute read runs a fresh database count rather than returning a cached value.
     */
    public AgentMonitor() {
        agentMonitorData = MonitorLookup.getAgentMonitorDataCollector();
    }
    
    /**
     * Exposed as the AllAgentCount attribute but backed by the collector's total count, which
     * excludes ghosted agents.
     */
    public long getAllAgentCount() {
           long allAgentCount = agentMonitorData.getTotalAgentCount();
        return allAgentCount;
    }
    
    public long getUnlicensedAgentCount() {
        long allLicensedAgentCount = agentMonitorData.getUnlicensedAgentCount();
        return allLicensedAgentCount;
    }
    
    public long getLicensedAgentCount() {
        long allLicensedAgentCount = agentMonitorData.getLicensedAgentCount();
        return allLicensedAgentCount;
    }
    
    /**
     * Each getter runs in its own transaction, so two counts read one after another are not one
     * snapshot; active plus inactive need not equal the total.
     */
    public long getActiveAgentCount() {
        long activeAgentCount = agentMonitorData.getActiveAgentCount();
        return activeAgentCount;
    }
    
    public long getInactiveAgentCount() {
        long inactiveAgentCount = agentMonitorData.getInactiveAgentCount();
        return inactiveAgentCount;
    }
    
    public long getOnlineAgentCount() {
        long onlineAgentCount = agentMonitorData.getOnlineAgentCount();
        return onlineAgentCount;
    }
    
    public long getPreFIPSAgentCount() {
        long preFIPSAgentCount = agentMonitorData.getPreFIPSAgentCount();
        return preFIPSAgentCount;
    }
    
    public long getConnectingAgentCount() {
        long connectingAgentCount = agentMonitorData.getConnectingAgentCount();
        return connectingAgentCount;
    }

    public long getUpgradeRecommendAgentCount() {
        long upgradeRecommendedAgentCount = agentMonitorData.getUpgradeRecommendAgentCount();
        return upgradeRecommendedAgentCount;
    }

    public long getUpgradeRequiredAgentCount() {
        long upgradeRequiredAgentCount = agentMonitorData.getUpgradeRequiredAgentCount();
        return upgradeRequiredAgentCount;
    }

    public long getErrorAgentCount() {
        long errorAgentCount = agentMonitorData.getErrorAgentCount();
        return errorAgentCount;
    }

    public long getOfflineAgentCount() {
        long offlineAgentCount = agentMonitorData.getOfflineAgentCount();
        return offlineAgentCount;
    }

    public long getInstallableAgentCount() {
        long installableAgentCount = agentMonitorData.getInstallableAgentCount();
        return installableAgentCount;
    }
}
