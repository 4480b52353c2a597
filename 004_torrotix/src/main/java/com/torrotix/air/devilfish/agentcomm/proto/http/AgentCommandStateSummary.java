package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.UUID;

/**
 * State of one command in the list an agent polls for.
 */
public class AgentCommandStateSummary {
    private UUID id;
    private CommandState state;
    private int stateVersion;

    public void setId(UUID id) {
        this.id = id;
    }

    public void setState(CommandState state) {
        this.state = state;
    }

    public void setStateVersion(int stateVersion) {
        this.stateVersion = stateVersion;
    }
}
