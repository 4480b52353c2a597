package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * Answer (409) to a state change for a command that is no longer in the expected state.
 */
public class SetCommandStateConflictMessage {
    private CommandState actualState;
    private int actualStateVersion;

    public void setActualState(CommandState actualState) {
        this.actualState = actualState;
    }

    public void setActualStateVersion(int actualStateVersion) {
        this.actualStateVersion = actualStateVersion;
    }
}
