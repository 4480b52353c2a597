package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Asks the agent to shut down.
 */
@JsonTypeName("agent-shutdown")
public class AgentShutdownMessage extends AgentMessage {
}
