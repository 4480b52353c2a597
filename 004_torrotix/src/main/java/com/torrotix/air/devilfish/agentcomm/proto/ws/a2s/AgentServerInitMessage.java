package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.torrotix.air.devilfish.agentcomm.ServerId;

/**
 * The server's answer to AgentInitMessage: the id of the server the agent is connected to.
 */
@JsonTypeName("agent-server-init")
public class AgentServerInitMessage extends AgentMessage {
    private ServerId id;

    public void setId(ServerId id) {
        this.id = id;
    }
}
