package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * Result of an agent command: INCOMPLETE until the agent reports SUCCESS or FAILURE.
 */
public enum CommandOutcome {
    INCOMPLETE,
    SUCCESS,
    FAILURE;

    public boolean isSuccess() {
        return this == SUCCESS;
    }

    public boolean isFailure() {
        return this == FAILURE;
    }
}
