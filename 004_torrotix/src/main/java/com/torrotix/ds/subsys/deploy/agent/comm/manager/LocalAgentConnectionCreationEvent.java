/*
 * Event that carries a single non-null agent connection; the agent id is read from that connection
 * on each call rather than stored, and toString adds the channel id and remote address.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;

import java.util.Objects;

/**
 * This event is sent in response to an agent connecting to the server.
 */
public class LocalAgentConnectionCreationEvent {
    private final AgentConnection connection;

    public LocalAgentConnectionCreationEvent(AgentConnection connection) {
        Objects.requireNonNull(connection);

        this.connection = connection;
    }

    public AgentId getAgentId() {
        return getConnection().getAgentId();
    }

    public AgentConnection getConnection() {
        return this.connection;
    }
    
    @Override
    public String toString() {
        // Reads the channel twice, once for its id and once for its remote address.
        return String.format("%s{id=%s, ch=%s, remote=%s}", getClass().getSimpleName(), getAgentId(), getConnection().getChannel().id(), getConnection().getChannel().remoteAddress());
    }
}
