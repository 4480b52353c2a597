package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.UUID;

/**
 * Turns streaming of a command's log to the server on or off.
 */
@JsonTypeName("command-log-streaming-mode")
public class CommandLogStreamingModeMessage extends AgentMessage {
    private UUID commandId;
    private boolean logStreamingMode;

    public void setCommandId(UUID commandId) {
        this.commandId = commandId;
    }

    public void setLogStreamingMode(boolean logStreamingMode) {
        this.logStreamingMode = logStreamingMode;
    }
}
