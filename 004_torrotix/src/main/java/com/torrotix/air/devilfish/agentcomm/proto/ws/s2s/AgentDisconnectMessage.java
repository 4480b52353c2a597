/*
 * Tells a peer server over their websocket which agents disconnected from the sender; read and
 * written as JSON whose "type" is "agent-disconnect".
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.torrotix.air.devilfish.agentcomm.AgentId;

import java.util.List;

/**
 * Agents that disconnected from the sending server.
 */
@JsonTypeName("agent-disconnect")
public class AgentDisconnectMessage extends ServerMessage {
    private List<AgentId> agentIds;

    public List<AgentId> getAgentIds() {
        return agentIds;
    }

    public void setAgentIds(List<AgentId> agentIds) {
        this.agentIds = agentIds;
    }
}
