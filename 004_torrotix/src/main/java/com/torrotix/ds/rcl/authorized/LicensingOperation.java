package com.torrotix.ds.rcl.authorized;

import java.util.UUID;

/**
 * Represents an operation to change the licensing status of an agent.
 * Operations are enqueued in the {@link AuthorizedAgentLicenseService}.
 * 
 */
public interface LicensingOperation {

    /**
     * VALIDATE operations have no agent, so their getAgentId throws. Check getType() or
     * isForSpecificAgent() before asking for an agent.
     */
    public enum Type {
        LICENSE, UNLICENSE, VALIDATE;
    }

    /**
     * @return The type of action to be performed
     */
    public LicensingOperation.Type getType();

    /**
     * @return Whether or not this operation is for a specific agent (i.e.
     *         license agent with id X) or not (i.e. re-evaluate the licensing
     *         of all agents). Effectively, this method returns true if
     *         {@link #getAgentId()} can be used.
     */
    public boolean isForSpecificAgent();

    /**
     * @return The UUID of the agent that this operation will be performed
     *         against
     * @throws UnsupportedOperationException
     *             If this operation is not agent-specific
     */
    public UUID getAgentId() throws UnsupportedOperationException;
}
