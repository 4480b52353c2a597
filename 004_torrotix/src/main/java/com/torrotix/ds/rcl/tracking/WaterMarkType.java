package com.torrotix.ds.rcl.tracking;

public enum WaterMarkType {
    /**
     * The agent usage in this instance is the total number of agents that have registered with the server, and are online
     */
    ONLINE,
    /**
     * The agent usage in this instance is the total number of agents running deployments 
     */
    RUNNING_DEPLOYMENTS,
    /**
     * Not accepted by AgentUsageRecord. Only ONLINE and RUNNING_DEPLOYMENTS are sampled.
     */
    AUTHORIZED_LICENSED,
    FLOATING_LICENSED
}
