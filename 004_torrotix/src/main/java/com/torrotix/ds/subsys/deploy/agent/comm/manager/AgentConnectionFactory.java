/*
 * Builds AgentConnection objects, pairing each channel with a SendHelper made from that same
 * channel so every connection writes to its own channel.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;

import io.netty.channel.Channel;

import java.util.Objects;

public class AgentConnectionFactory {
    private final SendHelperFactory sendHelperFactory;
    
    public AgentConnectionFactory(SendHelperFactory sendHelperFactory) {
        Objects.requireNonNull(sendHelperFactory);
        
        this.sendHelperFactory = sendHelperFactory;
    }

    /**
     * A new SendHelper is created on each call. The init message must pass AgentConnection's null
     * checks, or this throws NullPointerException.
     */
    public AgentConnection create(AgentId id, AgentInitMessage initMessage, Channel channel) {
        return new AgentConnection(id, initMessage, channel, sendHelperFactory.createFromChannel(channel));
    }
}
