package com.torrotix.ds.rcl.authorized;

import java.util.UUID;

/**
 * A licensing operation that requests the licensing of agents to be
 * re-evaluated. It is not tied to a specific agent.
 * 
 */
public final class ValidateLicensesOperation implements LicensingOperation {

    @Override
    public LicensingOperation.Type getType() {
        return LicensingOperation.Type.VALIDATE;
    }

    @Override
    public boolean isForSpecificAgent() {
        return false;
    }

    @Override
    public UUID getAgentId() throws UnsupportedOperationException {
        // No agent is attached. The service filters VALIDATE operations out before any call to
        // getAgentId reaches this one.
        throw new UnsupportedOperationException();
    }

}
