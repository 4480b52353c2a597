package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.Map;
import java.util.Set;

/**
 * Outcome and output properties of a command, applied only if the command is still in the
 * expected state and state version.
 */
public class SetCommandOutcomeMessage {
    private CommandState expectState;
    private int expectVersion;
    private CommandOutcome outcome;
    private Map<String, String> outputProperties;
    private Set<String> secureOutputProperties;

    public CommandState getExpectState() {
        return expectState;
    }

    public int getExpectVersion() {
        return expectVersion;
    }

    public CommandOutcome getOutcome() {
        return outcome;
    }

    public Map<String, String> getOutputProperties() {
        return outputProperties;
    }

    public Set<String> getSecureOutputProperties() {
        return secureOutputProperties;
    }
}
