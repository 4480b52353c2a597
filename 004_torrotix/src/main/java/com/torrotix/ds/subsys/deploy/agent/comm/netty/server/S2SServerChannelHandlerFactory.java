/*
 * Builds a fresh S2SServerChannelHandler on each create() call. Every handler shares the injected
 * server id, manager and factories but gets its own new AttrHelper. A new handler is needed per
 * channel because the handler keeps per-connection state such as the peer id and the insecure
 * flag.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.RecvHelperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;

public class S2SServerChannelHandlerFactory {
    // -----------------------------------------------------------------------
    // instance variables
    private final ServerId localServerId;
    private final AgentCommunicationManager agentCommunicationManager;
    private final S2SServerConnectionFactory serverConnectionFactory;
    private final RecvHelperFactory recvHelperFactory;
    private final SendHelperFactory sendHelperFactory;

    // -----------------------------------------------------------------------
    // constructors
    public S2SServerChannelHandlerFactory(ServerId localServerId, AgentCommunicationManager agentCommunicationManager,
            S2SServerConnectionFactory serverConnectionFactory, RecvHelperFactory recvHelperFactory,
            SendHelperFactory sendHelperFactory) {
        // Each getClass() call throws NullPointerException on a null argument, so bad wiring fails
        // at construction.
        localServerId.getClass();
        agentCommunicationManager.getClass();
        serverConnectionFactory.getClass();
        recvHelperFactory.getClass();
        
        this.localServerId = localServerId;
        this.agentCommunicationManager = agentCommunicationManager;
        this.serverConnectionFactory = serverConnectionFactory;
        this.recvHelperFactory = recvHelperFactory;
        this.sendHelperFactory = sendHelperFactory;
    }
    
    // -----------------------------------------------------------------------
    // public methods
    public S2SServerChannelHandler create() {
        // Returns a new instance each time, so no handler state is shared between channels.
        return new S2SServerChannelHandler(localServerId, agentCommunicationManager, serverConnectionFactory,
                recvHelperFactory, sendHelperFactory, new AttrHelper());
    }
}
