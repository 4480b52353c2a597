package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * Moves a command to a new state, only if it is still in the expected state and state version.
 */
public class SetCommandStateMessage {
    private CommandState expectState;
    private int expectVersion;
    private CommandState updateState;

    public CommandState getExpectState() {
        return expectState;
    }

    public int getExpectVersion() {
        return expectVersion;
    }

    public CommandState getUpdateState() {
        return updateState;
    }
}
