/*
 * Tells a peer server over their websocket which agents connected to the sender; read and written
 * as JSON whose "type" is "agent-connect".
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.torrotix.air.devilfish.agentcomm.AgentId;

import java.util.List;

/**
 * Agents that connected to the sending server.
 */
@JsonTypeName("agent-connect")
public class AgentConnectMessage extends ServerMessage {
    private List<AgentId> agentIds;

    public List<AgentId> getAgentIds() {
        return agentIds;
    }

    public void setAgentIds(List<AgentId> agentIds) {
        this.agentIds = agentIds;
    }
}
