/*
 * Builds one S2SClientChannelHandler for each outgoing connection. Each handler gets a new
 * WebSocket handshaker for the target URI and a frame listener for the remote server id, while the
 * shared SendHelperFactory is reused.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.net.URI;
import java.util.Objects;

public class S2SClientChannelHandlerFactory {
    
    private final S2SClientFrameListenerFactory outboundServerConnectionFrameListenerFactory;
    private final SendHelperFactory sendHelperFactory;
    
    public S2SClientChannelHandlerFactory(S2SClientFrameListenerFactory outboundServerConnectionFrameListenerFactory, SendHelperFactory sendHelperFactory) {
        this.outboundServerConnectionFrameListenerFactory = Objects.requireNonNull(outboundServerConnectionFrameListenerFactory);
        this.sendHelperFactory = Objects.requireNonNull(sendHelperFactory);
    }
    
    
    public S2SClientChannelHandler create(ServerId remoteId, URI uri) {
        // Uses WebSocket version 13 with no subprotocol and extensions disallowed, and sends no
        // extra headers with the upgrade request.
        WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, false, new DefaultHttpHeaders());
        S2SClientFrameListener frameHandler = outboundServerConnectionFrameListenerFactory.create(remoteId);
        return new S2SClientChannelHandler(handshaker, frameHandler, sendHelperFactory);
    }
}
