/*
 * Builds one ServerSwitchHandler per call. Each handler is wired with this factory's API switch
 * factory, its agent and server WebSocket frame-handler factories and its serializer, plus a fresh
 * AttrHelper. A new instance per call is required because each switch handler keeps its own
 * first-request timer and closing flag, and it removes itself from its channel's pipeline after
 * routing.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api.ApiSwitchHandlerFactory;

public class ServerSwitchHandlerFactory {

    private final ApiSwitchHandlerFactory apiSwitchHandlerFactory;
    /**
     * Passed as the agent factory, so it supplies the frame handler for the agent event WebSocket
     * path.
     */
    private final A2SServerChannelHandlerFactory agentConnectionWebSocketFrameChannelHandlerFactory;
    /**
     * Passed as the server factory, so it supplies the frame handler for the server event
     * WebSocket path.
     */
    private final S2SServerChannelHandlerFactory inboundServerConnectionFrameHandlerFactory;
    private final ProtocolSerializer serializer;

    public ServerSwitchHandlerFactory(ApiSwitchHandlerFactory apiSwitchHandlerFactory,
                                      A2SServerChannelHandlerFactory agentConnectionWebSocketFrameChannelHandlerFactory,
                                      S2SServerChannelHandlerFactory inboundServerConnectionFrameHandlerFactory,
                                      ProtocolSerializer serializer) {
        // getClass() throws NullPointerException on any null argument, which rejects incomplete
        // wiring right away.
        apiSwitchHandlerFactory.getClass();
        agentConnectionWebSocketFrameChannelHandlerFactory.getClass();
        inboundServerConnectionFrameHandlerFactory.getClass();
        serializer.getClass();

        this.apiSwitchHandlerFactory = apiSwitchHandlerFactory;
        this.agentConnectionWebSocketFrameChannelHandlerFactory = agentConnectionWebSocketFrameChannelHandlerFactory;
        this.inboundServerConnectionFrameHandlerFactory = inboundServerConnectionFrameHandlerFactory;
        this.serializer = serializer;
    }

    /**
     * Each call returns a new handler, so no switch handler is ever shared between channels.
     */
    public ServerSwitchHandler create() {
        return new ServerSwitchHandler(apiSwitchHandlerFactory,
                agentConnectionWebSocketFrameChannelHandlerFactory,
                inboundServerConnectionFrameHandlerFactory,
                serializer,
                new AttrHelper());
    }
}
