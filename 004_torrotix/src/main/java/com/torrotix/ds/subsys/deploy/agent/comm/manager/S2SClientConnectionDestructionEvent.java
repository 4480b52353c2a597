/*
 * Event announcing that a client-side server-to-server connection was torn down, carrying the same
 * S2SClientConnection object that was in use. It mirrors the creation event. Code that holds only
 * an S2SConnectionEvent calls visitServerConnectionListener, and this subclass routes itself to
 * clientConnectionDestroyed. Remote id and channel details come from the wrapped connection when
 * they are asked for.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.ServerId;

import io.netty.channel.Channel;

public class S2SClientConnectionDestructionEvent extends S2SConnectionEvent {
    //*************************************************************************
    // Members
    //*************************************************************************
    
    private final S2SClientConnection connection;
    
    //*************************************************************************
    // Constructors
    //*************************************************************************
    
    public S2SClientConnectionDestructionEvent(S2SClientConnection connection) {
        // getClass() throws NullPointerException on a null connection, so the event can never be
        // built without one.
        connection.getClass();
        
        this.connection = connection;
    }
    
    //*************************************************************************
    // Getters
    //*************************************************************************
    
    @Override
    public ServerId getRemoteServerId() {
        // Delegates to the connection instead of storing the id, so both always report the same
        // server.
        return getConnection().getRemoteId();
    }
    
    public S2SClientConnection getConnection() {
        return connection;
    }
    
    //*************************************************************************
    // Object
    //*************************************************************************
    
    @Override
    public String toString() {
        // Reads the channel at call time. The addresses shown are whatever the Netty channel
        // reports at that moment, which may differ once it is closed.
        final Channel ch = getConnection().getChannel();
        return String.format(
                "%s{id=%s, ch=%s, local=%s, remote=%s}",
                getClass().getSimpleName(),
                getRemoteServerId(),
                ch.id(),
                ACLoggers.formatSocketAddress(ch.localAddress()),
                ACLoggers.formatSocketAddress(ch.remoteAddress()));
    }
    
    //*************************************************************************
    // Invocation handlers
    //*************************************************************************

    @Override
    void visitServerConnectionListener(AgentCommunicationManager.ServerConnectionListener listener) {
        // Double-dispatch step: it picks the destruction callback for client connections.
        listener.clientConnectionDestroyed(this);
    }
}
