package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.torrotix.air.devilfish.agentcomm.RelayId;

/**
 * Part of an agent's init message when the agent reaches the server through a relay: the relay's
 * id. Absent for a direct connection.
 */
public class AgentRelayInfo implements Cloneable {
    private RelayId relayId;

    public RelayId getRelayId() {
        return relayId;
    }

    @Override
    public AgentRelayInfo clone() {
        try {
            return (AgentRelayInfo) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "AgentRelayInfo{relayId=" + relayId + "}";
    }
}
