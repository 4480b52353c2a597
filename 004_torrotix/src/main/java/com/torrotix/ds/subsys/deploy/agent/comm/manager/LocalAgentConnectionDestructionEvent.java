/*
 * Carries the connection of a local agent whose channel has closed, giving listeners both the
 * connection and its agent id.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;

import java.util.Objects;

/**
 * This event is sent in response to a locally-connected agent's channel closing.
 */
public class LocalAgentConnectionDestructionEvent {
    private final AgentConnection connection;

    public LocalAgentConnectionDestructionEvent(AgentConnection connection) {
        // Null is refused so that getAgentId and toString can use the connection without checks.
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
        // The channel id and remote address are read from the connection each time this is called.
        return String.format("%s{id=%s, ch=%s, remote=%s}", getClass().getSimpleName(), getAgentId(), getConnection().getChannel().id(), getConnection().getChannel().remoteAddress());
    }
}
