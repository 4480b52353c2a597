/*
 * Holds one agent's UUID as a LICENSE request, which the service queues, dedupes by agent ID and
 * grants only while checked-out seats remain.
 */
package com.torrotix.ds.rcl.authorized;

import java.util.UUID;

/**
 * A licensing operation that puts an agent in the licensed state
 * 
 */
public final class LicenseAgentOperation implements LicensingOperation {

    private UUID agentId;

    public LicenseAgentOperation(UUID agentId) {
        this.agentId = agentId;
    }

    @Override
    public LicensingOperation.Type getType() {
        // An agent that already has the allowed type counts as succeeded without taking a seat.
        return LicensingOperation.Type.LICENSE;
    }

    @Override
    public boolean isForSpecificAgent() {
        return true;
    }

    @Override
    public UUID getAgentId() {
        return this.agentId;
    }

}
