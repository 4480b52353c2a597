package com.torrotix.air.devilfish.agentcomm.proto.ws.s2s;

/**
 * A server message of a kind this server does not implement (or one without a type). Only its
 * type is kept.
 */
public class UnknownServerMessage extends ServerMessage {
    private String type;

    public String getType() {
        return type;
    }
}
