package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * Turns streaming of a command's log to the server on or off.
 */
public class SetCommandLogStreamingModeMessage {
    private boolean logStreamingMode;

    public boolean isLogStreamingMode() {
        return logStreamingMode;
    }
}
