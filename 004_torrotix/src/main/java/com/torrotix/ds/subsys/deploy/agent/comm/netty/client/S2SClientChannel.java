/*
 * Wraps the three stages of an outgoing server-to-server connection (TCP connect, WebSocket
 * upgrade, application handshake) plus the channel's close, so callers can attach listeners
 * without touching the channel. All three futures are required at construction.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.Objects;

public class S2SClientChannel {
    private final ChannelFuture connectFuture;
    private final ChannelFuture webSocketHandshakeFuture;
    private final ChannelFuture appHandshakeFuture;
    
    public S2SClientChannel(ChannelFuture connectFuture, ChannelFuture webSocketHandshakeFuture, ChannelFuture appHandshakeFuture) {
        this.connectFuture = Objects.requireNonNull(connectFuture);
        this.webSocketHandshakeFuture = Objects.requireNonNull(webSocketHandshakeFuture);
        this.appHandshakeFuture = Objects.requireNonNull(appHandshakeFuture);
    }
    
    public void addConnectListener(ChannelFutureListener listener) {
        getConnectFuture().addListener(listener);
    }
    
    public void addWebSocketHandshakeListener(ChannelFutureListener listener) {
        getWebSocketHandshakeFuture().addListener(listener);
    }

    /**
     * The close future comes from the connect future's channel, which exists as soon as connect
     * starts, so this works even before the connection completes.
     */
    public void addCloseListener(ChannelFutureListener listener) {
        getCloseFuture().addListener(listener);
    }
    
    /**
     * As with any Netty future, a listener added after completion runs right away.
     */
    public void addAppHandshakeListener(ChannelFutureListener listener) {
        getAppHandshakeFuture().addListener(listener);
    }
    

    private Channel getChannel() {
        return connectFuture.channel();
    }
    
    private ChannelFuture getConnectFuture() {
        return connectFuture;
    }

    private ChannelFuture getWebSocketHandshakeFuture() {
        return webSocketHandshakeFuture;
    }

    private ChannelFuture getAppHandshakeFuture() {
        return appHandshakeFuture;
    }
    
    private ChannelFuture getCloseFuture() {
        return getChannel().closeFuture();
    }
}
