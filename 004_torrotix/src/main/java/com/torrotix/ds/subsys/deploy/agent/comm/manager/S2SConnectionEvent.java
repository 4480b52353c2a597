/*
 * Common base for server-to-server connection lifecycle events. Each event reports the remote
 * server id and routes itself to the matching ServerConnectionListener callback.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.ServerId;

/**
 * The visit method is package-private, so only code in this package can implement or call it.
 */
public abstract class S2SConnectionEvent {
    //*************************************************************************
    // Constructors
    //*************************************************************************
    
    protected S2SConnectionEvent() {}
    
    //*************************************************************************
    // Getters
    //*************************************************************************
    
    public abstract ServerId getRemoteServerId();
    
    //*************************************************************************
    // Invocation handlers
    //*************************************************************************
    
    abstract void visitServerConnectionListener(AgentCommunicationManager.ServerConnectionListener listener);
}
