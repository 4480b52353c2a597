package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;

/**
 * A message for an agent connected to the receiving server, passed on by the sending server.
 */
@JsonTypeName("agent-message")
public class AgentMessageWrapperMessage extends ServerMessage {
    private AgentId destination;
    private AgentMessage message;

    public AgentId getDestination() {
        return destination;
    }

    public void setDestination(AgentId destination) {
        this.destination = destination;
    }

    public AgentMessage getMessage() {
        return message;
    }

    public void setMessage(AgentMessage message) {
        this.message = message;
    }
}
