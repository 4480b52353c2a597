package com.torrotix.air.agent_mgr;

/**
 * Keeps track of which agents are connected to the server.
 */
public interface AgentManager {

    /**
     * Starts detecting agents.
     */
    public void start() throws Exception;

    public void stop();

    /**
     * @param relayId the relay the agent is connected through, or null for a direct connection
     */
    @Deprecated
    public void agentConnected(String relayId, String endpointId);

    @Deprecated
    public void agentDisconnected(String relayId, String endpointId);

    public boolean isAgentOnline(String endpointId);

    /**
     * @return the agent's status, or null if the manager never heard of the agent
     */
    public AgentStatus getAgentStatus(String endpointId);

    /**
     * @return the endpoint ids of every agent the manager heard of
     */
    public String[] getAgentEndpoints();

    public String[] getOnlineAgentEndpoints();

    public String[] getOfflineAgentEndpoints();
}
