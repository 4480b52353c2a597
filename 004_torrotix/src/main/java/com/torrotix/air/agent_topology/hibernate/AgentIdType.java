package com.torrotix.air.agent_topology.hibernate;

import com.torrotix.air.devilfish.agentcomm.AgentId;

/**
 * Stores an {@link AgentId} as the agent's endpoint id.
 */
public class AgentIdType extends EndpointIdType<AgentId> {

    public AgentIdType() {
        super(AgentId.class);
    }

    @Override
    protected AgentId create(String id) {
        return new AgentId(id);
    }
}
