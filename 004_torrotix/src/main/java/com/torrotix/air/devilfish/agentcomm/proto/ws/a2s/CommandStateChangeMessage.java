package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;

import java.util.UUID;

/**
 * Tells the agent that a command changed state (a new command has state NEW and no old
 * state). The agent fetches the command through the agent API.
 */
@JsonTypeName("command-state-change")
public class CommandStateChangeMessage extends AgentMessage {
    private UUID commandId;
    private CommandState oldState;
    private CommandState newState;
    private int newStateVersion;

    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }

    public void setOldState(CommandState oldState) {
        this.oldState = oldState;
    }

    public void setNewState(CommandState newState) {
        this.newState = newState;
    }

    public void setNewStateVersion(int newStateVersion) {
        this.newStateVersion = newStateVersion;
    }
}
