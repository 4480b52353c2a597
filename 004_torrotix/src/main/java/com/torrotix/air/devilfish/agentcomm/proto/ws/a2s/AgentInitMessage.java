/*
 * Holds what an agent reports about itself when its websocket opens, read from JSON whose "type"
 * is "agent-init". The fields have getters only, so server code reads these values and never
 * changes them.
 */
package com.torrotix.air.devilfish.agentcomm.proto.ws.a2s;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;

import java.util.UUID;

/**
 * First message of an agent on its websocket: who and where the agent is. The server answers
 * with AgentServerInitMessage once the id matches the agent's certificate.
 */
@JsonTypeName("agent-init")
public class AgentInitMessage extends AgentMessage {
    private AgentId id;
    private String name;
    private String version;
    /**
     * Cookie of the property set the agent last sent. When the server holds no properties for it,
     * the server answers with a PropertyCookieMismatchMessage.
     */
    private String propertyCookie;
    private UUID invocationId;
    private long invocationTime;
    private String hardwareFingerprint;
    private String ip;
    /**
     * Stays 0 when the agent's JSON leaves it out, as with any int field here.
     */
    private int port;
    private String hostName;
    private String hardwareAddress;
    private String agentHome;
    private String workDir;
    private int pid;
    private AgentFeatures features;
    /**
     * Null when the agent connects directly; otherwise it names the relay the agent came through.
     */
    private AgentRelayInfo relayInfo;

    public AgentId getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getPropertyCookie() {
        return propertyCookie;
    }

    public UUID getInvocationId() {
        return invocationId;
    }

    public long getInvocationTime() {
        return invocationTime;
    }

    public String getHardwareFingerprint() {
        return hardwareFingerprint;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getHostName() {
        return hostName;
    }

    public String getHardwareAddress() {
        return hardwareAddress;
    }

    public String getAgentHome() {
        return agentHome;
    }

    public String getWorkDir() {
        return workDir;
    }

    public int getPid() {
        return pid;
    }

    public AgentFeatures getFeatures() {
        return features;
    }

    public AgentRelayInfo getRelayInfo() {
        return relayInfo;
    }
}
