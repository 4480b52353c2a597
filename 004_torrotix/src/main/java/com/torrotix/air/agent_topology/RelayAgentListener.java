package com.torrotix.air.agent_topology;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.RelayId;

import java.util.Collection;

/**
 * Told when agents connect to or disconnect from a relay connected to this server. A relay that
 * reports several agents at once gives them as one batch.
 */
public interface RelayAgentListener {

    public static class RelayAgentEvent {
        private final RelayId relayId;
        private final AgentId agentId;

        public RelayAgentEvent(RelayId relayId, AgentId agentId) {
            this.relayId = relayId;
            this.agentId = agentId;
        }

        public RelayId getRelayId() {
            return relayId;
        }

        public AgentId getAgentId() {
            return agentId;
        }

        @Override
        public String toString() {
            return "RelayAgentEvent{relayId=" + relayId + " agentId=" + agentId + "}";
        }
    }

    public void relayAgentConnect(RelayAgentEvent event);

    public void relayAgentDisconnect(RelayAgentEvent event);

    public void relayAgentConnectBatch(Collection<RelayAgentEvent> batch);

    public void relayAgentDisconnectBatch(Collection<RelayAgentEvent> batch);
}
