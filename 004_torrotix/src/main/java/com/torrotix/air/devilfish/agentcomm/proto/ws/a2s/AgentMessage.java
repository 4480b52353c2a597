package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A message on an agent's websocket, in either direction. Its kind is written in the "type"
 * field; a kind this server does not know is read as an UnknownAgentMessage.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type",
        visible = true, defaultImpl = UnknownAgentMessage.class)
@JsonSubTypes({
    @JsonSubTypes.Type(AgentInitMessage.class),
    @JsonSubTypes.Type(AgentServerInitMessage.class),
    @JsonSubTypes.Type(AgentConnectionTestMessage.class),
    @JsonSubTypes.Type(AgentRestartMessage.class),
    @JsonSubTypes.Type(AgentShutdownMessage.class),
    @JsonSubTypes.Type(AgentUpgradeMessage.class),
    @JsonSubTypes.Type(CommandLogStreamingModeMessage.class),
    @JsonSubTypes.Type(CommandStateChangeMessage.class),
    @JsonSubTypes.Type(PropertyCookieMismatchMessage.class)
})
public abstract class AgentMessage {
}
