/*
 * A callback for agents connected straight to this server; each event carries only the agent id.
 */
package com.torrotix.air.agent_topology;

import com.torrotix.air.devilfish.agentcomm.AgentId;

import java.util.Collection;

/**
 * Told when agents connect straight to this server or disconnect from it.
 */
public interface AgentListener {

    public static class AgentEvent {
        private final AgentId agentId;

        public AgentEvent(AgentId agentId) {
            this.agentId = agentId;
        }

        public AgentId getAgentId() {
            return agentId;
        }

        @Override
        public String toString() {
            return "AgentEvent{agentId=" + agentId + "}";
        }
    }

    public void agentConnect(AgentEvent event);

    public void agentDisconnect(AgentEvent event);

    /**
     * The batch forms deliver several events in one call instead of one call per event.
     */
    public void agentConnectBatch(Collection<AgentEvent> batch);

    public void agentDisconnectBatch(Collection<AgentEvent> batch);
}
