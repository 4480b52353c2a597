package com.torrotix.air.agent_mgr;

/**
 * What an agent manager last heard of one agent: whether it is connected, through which relay,
 * and since when.
 */
public class AgentStatus {

    private final String endpointId;
    private final String relayId;
    private final boolean online;
    private final long since;

    public AgentStatus(String endpointId, String relayId, boolean online, long since) {
        this.endpointId = endpointId;
        this.relayId = relayId;
        this.online = online;
        this.since = since;
    }

    public String getEndpointId() {
        return endpointId;
    }

    /**
     * @return the relay the agent is connected through, or null for a direct connection
     */
    public String getRelayId() {
        return relayId;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * @return when the agent came online or went offline, in milliseconds since the epoch
     */
    public long getSince() {
        return since;
    }

    @Override
    public String toString() {
        return "AgentStatus{endpointId=" + endpointId + " relayId=" + relayId + " online=" + online + "}";
    }
}
