/*
 * Holds one agent's UUID as an UNLICENSE request, which the service queues, dedupes by agent ID
 * and applies by setting that agent's license type to NONE.
 */
package com.torrotix.ds.rcl.authorized;

import java.util.UUID;

/**
 * A licensing operation that changes an agent to the unlicensed state
 * 
 */
public final class UnlicenseAgentOperation implements LicensingOperation {

    private UUID agentId;

    public UnlicenseAgentOperation(UUID agentId) {
        this.agentId = agentId;
    }

    @Override
    public LicensingOperation.Type getType() {
        // Lowers the number of licenses needed only if the agent currently holds the service's
        // type.
        return LicensingOperation.Type.UNLICENSE;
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
