package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Asks the agent to restart.
 */
@JsonTypeName("agent-restart")
public class AgentRestartMessage extends AgentMessage {
}
