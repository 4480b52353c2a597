package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A message on a server-to-server websocket. Its kind is written in the "type" field; a kind this
 * server does not know is read as an UnknownServerMessage.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type",
        visible = true, defaultImpl = UnknownServerMessage.class)
@JsonSubTypes({
    @JsonSubTypes.Type(ServerInitMessage.class),
    @JsonSubTypes.Type(AgentConnectMessage.class),
    @JsonSubTypes.Type(AgentDisconnectMessage.class),
    @JsonSubTypes.Type(AgentMessageWrapperMessage.class)
})
public abstract class ServerMessage {
}
