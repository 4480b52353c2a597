/*
 * Holds one local agent's session. It copies the fields of the agent's init message at
 * construction and keeps the Netty channel plus the SendHelper used to write to it. The
 * constructor rejects nulls for most fields. hostName and relayInfo are unchecked and may be null.
 * Mutable values are cloned when read, and send delegates to the SendHelper.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRelayInfo;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;

import java.util.Objects;
import java.util.UUID;

/**
 * AgentConnection represents a connection between a locally-connected agent
 * and this server. 
 */
public class AgentConnection {
    private final AgentId agentId;
    private final String name;
    private final String version;
    private final String propertyCookie;
    private final UUID invocationId;
    private final long invocationTime;
    private final String hardwareFingerprint;
    private final String ip;
    private final int port;
    private final String hostName;
    private final String hardwareAddress;
    private final String agentHome;
    private final String workDir;
    private final int pid;
    private final AgentFeatures features;
    private final Channel channel;
    private final AgentRelayInfo relayInfo;
    /**
     * All outgoing agent messages go through this helper rather than being written to the channel
     * here.
     */
    private final SendHelper sender;
    
    /**
     * A null initMessage fails at its first getter. Fields are assigned before the checks so each
     * check tests the stored value. Any null among the checked fields throws NullPointerException
     * and aborts construction.
     */
    public AgentConnection(AgentId agentId, AgentInitMessage initMessage, Channel channel, SendHelper sender) {
        this.agentId = agentId;
        this.name = initMessage.getName();
        this.version = initMessage.getVersion();
        this.propertyCookie = initMessage.getPropertyCookie();
        this.invocationId = initMessage.getInvocationId();
        this.invocationTime = initMessage.getInvocationTime();
        this.hardwareFingerprint = initMessage.getHardwareFingerprint();
        this.ip = initMessage.getIp();
        this.port = initMessage.getPort();
        this.hostName = initMessage.getHostName();
        this.hardwareAddress = initMessage.getHardwareAddress();
        this.agentHome = initMessage.getAgentHome();
        this.workDir = initMessage.getWorkDir();
        this.pid = initMessage.getPid();
        this.features = initMessage.getFeatures();
        this.relayInfo = initMessage.getRelayInfo();
        this.channel = channel;
        this.sender = sender;
  
        Objects.requireNonNull(agentId);
        Objects.requireNonNull(name);
        Objects.requireNonNull(version);
        Objects.requireNonNull(propertyCookie);
        Objects.requireNonNull(invocationId);
        Objects.requireNonNull(hardwareFingerprint);
        Objects.requireNonNull(ip);
        Objects.requireNonNull(hardwareAddress);
        Objects.requireNonNull(agentHome);
        Objects.requireNonNull(workDir);
        Objects.requireNonNull(features);
        Objects.requireNonNull(channel);
        Objects.requireNonNull(sender);
    }
    
    /**
     * @return Agent ID
     */
    public AgentId getAgentId() {
        return agentId;
    }
    
    /**
     * @return Channel ID
     */
    public ChannelId getChannelId() {
        // This is Netty's per-channel ID. It tells apart two connections that share the same
        // AgentId.
        return channel.id();
    }

    /**
     * @return Agent Name
     */
    public String getName() {
        return name;
    }
    
    /**
     * @return Agent version  
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return Property cookie sent by the agent
     */
    public String getPropertyCookie() {
        return propertyCookie;
    }
    
    /**
     * @return UUID-based ID that identifies this agent runtime 
     */
    public UUID getInvocationId() {
        return invocationId;
    }
    
    /**
     * @return Agent invocation time
     */
    public long getInvocationTime() {
        return invocationTime;
    }

    /**
     * @return Agent home directory 
     */
    public String getAgentHome() {
        return agentHome;
    }
    
    /**
     * @return Agent working directory    
     */
    public String getWorkDir() {
        return workDir;
    }
    
    /**
     * @return Agent IP address   
     */
    public String getIp() {
        return ip;
    }
    
    /**
     * @return Agent port
     */
    public int getPort() {
        return port;
    }
    
    /**
     * @return Agent host name  
     */
    public String getHostName() {
        return hostName;
    }
    
    /**
     * @return Agent hardware address
     */
    public String getHardwareAddress() {
        return hardwareAddress;
    }
    
    /**   
     * @return Agent PID 
     */
    public int getPid() {
        return pid;
    }
  
    /**   
     * @return Agent hardware fingerprint
     */
    public String getHardwareFingerprint() {
        return hardwareFingerprint;
    }
            
    /**
     * @return Copy of the agent supported features
     */
    public AgentFeatures getFeatures() {
        // Cloned so callers cannot change the stored features.
        return features.clone();
    }
    
    /**
     * @return Copy of the agent relay info, or null if none was sent
     */
    public AgentRelayInfo getRelayInfo() {
        if (relayInfo == null) {
            return null;
        }
        
        // Cloned for the same reason as the features. The null case is kept because relayInfo is
        // not null-checked in the constructor.
        return relayInfo.clone();
    }

    /**
     * Writing directly to this channel bypasses the SendHelper used by send.
     */
    public Channel getChannel() {
        return channel;
    }
    
    public void send(AgentMessage event) {
        sender.send(event);
    }
    
    @Override
    public String toString() {
        // Only the channel ID is printed, which is enough to tell apart several connections of one
        // agent in logs.
        return String.format("AgentConnection{ch=%s}", getChannelId());
    }
}
