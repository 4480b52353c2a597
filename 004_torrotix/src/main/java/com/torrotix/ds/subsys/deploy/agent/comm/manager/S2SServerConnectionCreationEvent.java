/*
 * Event announcing that a server-side server-to-server connection was created; it carries that
 * S2SServerConnection. Listeners get it through double dispatch. A caller holding only the base
 * S2SConnectionEvent invokes visitServerConnectionListener, and this class answers by calling
 * serverConnectionCreated with itself. The remote server id and channel details come from the
 * wrapped connection.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.ServerId;

import io.netty.channel.Channel;

public class S2SServerConnectionCreationEvent extends S2SConnectionEvent {
    //*************************************************************************
    // Members
    //*************************************************************************
    
    private final S2SServerConnection connection;
    
    //*************************************************************************
    // Constructors
    //*************************************************************************
    
    public S2SServerConnectionCreationEvent(S2SServerConnection connection) {
        // Rejects null with NullPointerException via getClass(), because getRemoteServerId and
        // toString both dereference the connection.
        connection.getClass();
        
        this.connection = connection;
    }
    
    //*************************************************************************
    // Getters
    //*************************************************************************
    
    @Override
    public ServerId getRemoteServerId() {
        // The id lives only on the connection; the event delegates rather than copying it.
        return getConnection().getRemoteId();
    }
    
    public S2SServerConnection getConnection() {
        return connection;
    }
    
    //*************************************************************************
    // Object
    //*************************************************************************
    
    @Override
    public String toString() {
        // Formats class name, remote server id, Netty channel id, and local and remote addresses
        // through ACLoggers. It reads them live from the channel.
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
        // Double-dispatch hook choosing the creation callback for server connections.
        listener.serverConnectionCreated(this);
    }
}
