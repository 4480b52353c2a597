package com.torrotix.air.devilfish.agentcomm.proto.http;

/**
 * Result of a connectivity test, sent by the agent and stored on the agent record. The server
 * stamps the time it received the result (serverTestEnd).
 */
public class SetAgentCommTestResultMessage {
    private String apiTestUrl;
    private String websocketTestResult;
    private String apiTestResult;
    private String agentApiTestResult;
    private long serverTestStart;
    private long serverTestEnd;
    private long agentTestStart;
    private long agentTestEnd;

    public String getApiTestUrl() {
        return apiTestUrl;
    }

    public String getWebsocketTestResult() {
        return websocketTestResult;
    }

    public String getApiTestResult() {
        return apiTestResult;
    }

    public String getAgentApiTestResult() {
        return agentApiTestResult;
    }

    public long getServerTestStart() {
        return serverTestStart;
    }

    public long getServerTestEnd() {
        return serverTestEnd;
    }

    public void setServerTestEnd(long serverTestEnd) {
        this.serverTestEnd = serverTestEnd;
    }

    public long getAgentTestStart() {
        return agentTestStart;
    }

    public long getAgentTestEnd() {
        return agentTestEnd;
    }
}
