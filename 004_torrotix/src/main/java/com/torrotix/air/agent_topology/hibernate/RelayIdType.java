package com.torrotix.air.agent_topology.hibernate;

import com.torrotix.air.devilfish.agentcomm.RelayId;

/**
 * Stores a {@link RelayId} as the relay's endpoint id.
 */
public class RelayIdType extends EndpointIdType<RelayId> {

    public RelayIdType() {
        super(RelayId.class);
    }

    @Override
    protected RelayId create(String id) {
        return new RelayId(id);
    }
}
