package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Asks the agent to test its connection: download the test file and report the result
 * (SetAgentCommTestResultMessage) through the agent API.
 */
@JsonTypeName("agent-connection-test")
public class AgentConnectionTestMessage extends AgentMessage {
    private String testFileDownloadUrl;
    private long serverTestStart;

    public void setTestFileDownloadUrl(String testFileDownloadUrl) {
        this.testFileDownloadUrl = testFileDownloadUrl;
    }

    public void setServerTestStart(long serverTestStart) {
        this.serverTestStart = serverTestStart;
    }
}
