/*
 * Holds the collaborators every agent-to-server channel handler needs and hands out a new
 * A2SServerChannelHandler on each call.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import java.util.Objects;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.RecvHelperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;

public class A2SServerChannelHandlerFactory {
    private final ServerId localServerId;
    private final AgentCommunicationManager agentCommunicationManager;
    private final AgentConnectionFactory agentConnectionFactory;
    private final RecvHelperFactory recvHelperFactory;
    private final SendHelperFactory sendHelperFactory;
    
    public A2SServerChannelHandlerFactory(
            ServerId localServerId,
            AgentCommunicationManager agentCommunicationManager,
            AgentConnectionFactory agentConnectionFactory,
            RecvHelperFactory recvHelperFactory,
            SendHelperFactory sendHelperFactory) {
        // Null arguments fail here at construction rather than later, when the first channel is
        // set up.
        Objects.requireNonNull(localServerId);
        Objects.requireNonNull(agentCommunicationManager);
        Objects.requireNonNull(agentConnectionFactory);
        Objects.requireNonNull(recvHelperFactory);
        Objects.requireNonNull(sendHelperFactory);
        
        this.localServerId = localServerId;
        this.agentCommunicationManager = agentCommunicationManager;
        this.agentConnectionFactory = agentConnectionFactory;
        this.recvHelperFactory = recvHelperFactory;
        this.sendHelperFactory = sendHelperFactory;
    }
    
    /**
     * Each call returns a new handler with its own AttrHelper. The handler keeps per-channel state
     * such as its helpers, remote ID and agent connection. Because the handler is not marked
     * sharable, Netty allows each instance in only one pipeline, so every channel needs a fresh
     * call.
     */
    public A2SServerChannelHandler create() {
        return new A2SServerChannelHandler(
                localServerId,
                agentCommunicationManager,
                agentConnectionFactory,
                recvHelperFactory,
                sendHelperFactory,
                new AttrHelper());
    }
}
