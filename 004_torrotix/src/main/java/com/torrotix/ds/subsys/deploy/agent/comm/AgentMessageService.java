package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;

/**
 * The AgentMessageService is an interface for sending messages to the
 * agents connected to the servers.
 */
public interface AgentMessageService {

    /**
     * Send a message to a particular agent
     *
     * @param agentId
     *      The AgentId identifying the agent to which the message is sent
     * @param message
     *      The message to send
     */
    public void send(AgentId agentId, AgentMessage message);


    /**
     * Broadcast a message to all agents (except the one specified)
     *
     * @param agentId
     *      The AgentId identifying the agent that will not receive the
     *      message
     * @param message
     *      The message to broadcast
     */
    public void broadcast(AgentId agentId, AgentMessage message);
}
