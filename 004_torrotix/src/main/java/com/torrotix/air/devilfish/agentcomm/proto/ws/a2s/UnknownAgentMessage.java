package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

/**
 * An agent message of a kind this server does not implement (or one without a type). Only its
 * type is kept.
 */
public class UnknownAgentMessage extends AgentMessage {
    private String type;

    public String getType() {
        return type;
    }
}
