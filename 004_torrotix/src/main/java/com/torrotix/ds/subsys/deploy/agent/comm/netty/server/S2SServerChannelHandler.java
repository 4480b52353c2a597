/*
 * Runs one inbound server-to-server WebSocket connection from handshake to close. The first text
 * frame that is not a NOIDLE keepalive must be a ServerInitMessage. Its id must equal the ServerId
 * that attrHelper reads from the channel. If it does, the handler replies with its own init
 * message, records the peer id and a new S2SServerConnection, and tells the
 * AgentCommunicationManager. After that, agent connect and disconnect messages are passed to the
 * manager as remote agent events tagged with the peer id. If the init check fails, the channel is
 * marked insecure and closed, and every later frame is dropped.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.MessageDeserializationException;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentConnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentDisconnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.UnknownServerMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.RemoteAgentConnectionCreationEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.RemoteAgentConnectionDestructionEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnection;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionCreationEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionDestructionEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SServerConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.RecvHelperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;

/**
 * Holds mutable per-connection state, so each channel needs its own instance.
 * SimpleChannelInboundHandler's default constructor turns on auto-release, so each frame is
 * released after channelRead0 returns, including frames that are dropped early.
 */
public class S2SServerChannelHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
    private static final Logger log = Logger.getLogger(S2SServerChannelHandler.class);

    private final ServerId localId;
    private final AgentCommunicationManager agentCommunicationManager;
    private final S2SServerConnectionFactory serverConnectionFactory;
    private final RecvHelperFactory recvHelperFactory;
    private final SendHelperFactory sendHelperFactory;
    private final AttrHelper attrHelper;

    /**
     * Null until initialize accepts the peer. It is then the source id on every remote agent event
     * this handler raises.
     */
    private ServerId remoteId;
    /**
     * Stays null until initialize succeeds. channelRead0 uses null to send the next frame to
     * initialize, and channelInactive uses non-null to decide whether to report the connection's
     * destruction.
     */
    private S2SServerConnection inboundServerConnection;
    /**
     * Set only when the init frame is rejected, or through the package-local setter. Once true,
     * channelRead0 discards every frame.
     */
    private boolean channelInsecure;

    /**
     * Both helpers are built lazily by getSender and getRecver from the first context passed in,
     * then reused for the life of the handler.
     */
    private SendHelper sender;
    private RecvHelper recver;

    // -----------------------------------------------------------------------
    // constructors
    public S2SServerChannelHandler(ServerId localId, AgentCommunicationManager agentCommunicationManager,
            S2SServerConnectionFactory serverConnectionFactory, RecvHelperFactory recvHelperFactory,
            SendHelperFactory sendHelperFactory, AttrHelper attrHelper) {
        // Each getClass() call throws NullPointerException for a null argument, so a missing
        // dependency fails at construction rather than on a later channel event.
        localId.getClass();
        agentCommunicationManager.getClass();
        serverConnectionFactory.getClass();
        recvHelperFactory.getClass();
        sendHelperFactory.getClass();
        attrHelper.getClass();
        
        this.localId = localId;
        this.agentCommunicationManager = agentCommunicationManager;
        this.serverConnectionFactory = serverConnectionFactory;
        this.recvHelperFactory = recvHelperFactory;
        this.sendHelperFactory = sendHelperFactory;
        this.attrHelper = attrHelper;
    }

    // -----------------------------------------------------------------------
    // package local
    S2SServerConnection getInboundServerConnection() {
        return inboundServerConnection;
    }

    void setInboundServerConnection(S2SServerConnection connection) {
        inboundServerConnection = connection;
    }
    
    boolean isChannelInsecure() {
        return channelInsecure;
    }

    void setChannelInsecure(boolean insecure) {
        channelInsecure = insecure;
    }
    
    ServerId getRemoteId() {
        return remoteId;
    }

    void setRemoteId(ServerId id) {
        remoteId = id;
    }

    // -----------------------------------------------------------------------
    // ChannelInboundHandlerAdapter methods
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Logged for every closed channel, but the manager is told only when a connection was
        // registered. A channel closed before or after a rejected init has nothing to destroy.
        Channel ch = ctx.channel();
        log.info(String.format("Server disconnected: ch=%s local=%s remote=%s remoteId=%s",
                ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()),
                ACLoggers.formatSocketAddress(ch.remoteAddress()), attrHelper.getFormattedRemoteId(ch)));
        
        if (inboundServerConnection != null) {
            agentCommunicationManager.s2sServerConnectionDestroyed(
                    new S2SServerConnectionDestructionEvent(inboundServerConnection));
        }
    }
    
    // -----------------------------------------------------------------------
    // ChannelInboundHandlerAdapter methods
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        Channel ch = ctx.channel();
        // A completed WebSocket handshake is only logged here and then falls through to
        // fireUserEventTriggered, so later handlers see it too.
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            WebSocketServerProtocolHandler.HandshakeComplete event = (WebSocketServerProtocolHandler.HandshakeComplete) evt;
            String uri = event.requestUri();
            
            if (log.isDebugEnabled()) {
                log.debug(String.format("WS handshake complete: ch=%s local=%s remote=%s peer=%s uri=%s",
                            ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()),
                            ACLoggers.formatSocketAddress(ch.remoteAddress()),
                            attrHelper.getPeerName(ch), uri));
            }
        }
        else if (evt instanceof IdleStateEvent) {
            IdleStateEvent idleEvt = (IdleStateEvent) evt;
            // Nothing was read within the reader-idle period, so the channel is closed.
            if (idleEvt.state() == IdleState.READER_IDLE) {
                log.info(String.format("Closing idle server channel: ch=%s local=%s remote=%s peer=%s",
                        ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()),
                        ACLoggers.formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch)));
                ctx.close();
            }
            else if (idleEvt.state() == IdleState.WRITER_IDLE) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Sending NOIDLE: ch=%s local=%s remote=%s peer=%s",
                            ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()),
                            ACLoggers.formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch)));
                }
                getSender(ctx).send(NoIdleMessage.INSTANCE);
            }
            
            // Idle events stop here and are not propagated, including ALL_IDLE, which this handler
            // ignores.
            return;
        }
        
        ctx.fireUserEventTriggered(evt);
    }
    
    // -----------------------------------------------------------------------
    // SimpleChannelInboundHandler methods
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame)
            throws Exception {
        Channel ch = ctx.channel();
        
        if (log.isDebugEnabled()) {
            log.debug(String.format("Received frame: ch=%s local=%s remote=%s peer=%s class=%s",
                    ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()), 
                    ACLoggers.formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch),
                    frame.getClass().getSimpleName()));
        }
        
        // Checked before anything else, so once init has been rejected even NOIDLE frames are
        // dropped.
        if (channelInsecure) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Discarding frame on insecure channel: ch=%s local=%s remote=%s peer=%s",
                        ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()),
                        ACLoggers.formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch)));
            }
            return;
        }

        // Only text frames carry messages. Any other frame class is logged and dropped.
        if (!(frame instanceof TextWebSocketFrame)) {
            log.info(String.format("Received unimplemented websocket frame class: ch=%s local=%s remote=%s peer=%s class=%s",
                    ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch),
                    frame.getClass().getSimpleName()));
            return;
        }
        
        TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
        String text = textFrame.text();
        // Keepalives are accepted at any point, even before init, and never count as the init
        // frame.
        if (text.startsWith("NOIDLE")) {
            getRecver(ctx).recvNoIdle(text);
            return;
        }
        
        // The first non-keepalive text frame goes to initialize instead of the normal dispatch
        // below.
        if (inboundServerConnection == null) {
            initialize(ctx, textFrame);
            return;
        }
        
        // A deserialization failure propagates out of channelRead0 to the pipeline's exception
        // handling.
        ServerMessage msg = getRecver(ctx).recv(ServerMessage.class, text);
        
        if (log.isDebugEnabled()) {
            log.debug(String.format("Recv: src=%s ch=%s msg=%s", remoteId, ctx.channel().id(), text));
        }
        
        if (msg instanceof AgentConnectMessage) {
            agentConnect((AgentConnectMessage) msg);
        }
        else if (msg instanceof AgentDisconnectMessage) {
            agentDisconnect((AgentDisconnectMessage) msg);
        }
        else if (msg instanceof UnknownServerMessage) {
            UnknownServerMessage m = (UnknownServerMessage) msg;
            log.info(String.format("Deserialized unimplemented server message type: ch=%s local=%s remote=%s peer=%s type=%s",
                    ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch), m.getType()));
        }
        else {
            log.info(String.format("Deserialized unexpected server message class: ch=%s local=%s remote=%s peer=%s class=%s",
                    ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch),
                    msg.getClass().getName()));
        }
    }
    
    // -----------------------------------------------------------------------
    // private methods
    private void agentConnect(AgentConnectMessage event) throws JSONException {
        // A missing list becomes an empty one, so the manager always receives a non-null list
        // tagged with the peer's remoteId.
        List<AgentId> ids = event.getAgentIds();
        if (ids == null) {
            ids = Collections.emptyList();
        }
        
        agentCommunicationManager.remoteAgentConnectionCreated(
                new RemoteAgentConnectionCreationEvent(remoteId, ids));
    }
    
    private void agentDisconnect(AgentDisconnectMessage event) throws JSONException {
        // Same null handling as agentConnect, but this raises a destruction event for the listed
        // agents.
        List<AgentId> ids = event.getAgentIds();
        if (ids == null) {
            ids = Collections.emptyList();
        }
        
        agentCommunicationManager.remoteAgentConnectionDestroyed(
                new RemoteAgentConnectionDestructionEvent(remoteId, ids));
    }
    
    /**
     * Validates the first message and, if it is accepted, registers the connection. On either
     * rejection path, channelInsecure is set before close, so frames already queued are discarded
     * instead of reaching this method again.
     */
    private void initialize(ChannelHandlerContext ctx, TextWebSocketFrame frame)
            throws MessageDeserializationException {
        Channel ch = ctx.channel();
        if (log.isDebugEnabled()) {
            log.debug(String.format("Initializing agent channel: ch=%s local=%s remote=%s peer=%s",
                    ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()), attrHelper.getPeerName(ch)));
        }

        // This is the identity stored in the channel attributes, which the error log calls the
        // certificate identity. The peer's claimed id is compared against it.
        ServerId certIdentity = attrHelper.getServerId(ctx);
        String text = frame.text();

        ServerMessage msg = getRecver(ctx).recv(ServerMessage.class, text);
        if (!(msg instanceof ServerInitMessage)) {
            channelInsecure = true;
            log.error(String.format("Initial frame invalid frame: certId=%s", certIdentity));
            ch.close();
            return;
        }
        
        ServerId identity = ((ServerInitMessage) msg).getId();
        // A missing id or one that is not equal to the channel identity is rejected. For example,
        // an init claiming server A on a channel whose stored identity is server B is closed.
        if ((identity == null) || !identity.equals(certIdentity)) {
            channelInsecure = true;
            log.error(String.format("Client certificate identity does not match identity in initial frame: id=%s certId=%s",
                    identity, certIdentity));
            ch.close();
            return;
        }
        
        // The reply goes out before the fields below are set and before the manager is notified.
        ServerInitMessage initMsg = new ServerInitMessage();
        initMsg.setId(localId);
        getSender(ctx).send(initMsg);
        
        remoteId = identity;
        // Setting this field switches channelRead0 to normal message dispatch for every later
        // frame.
        inboundServerConnection = serverConnectionFactory.create(identity, ch);
        
        // The manager is notified only after the connection field is set, so channelInactive will
        // report a matching destruction event.
        agentCommunicationManager
                .s2sServerConnectionCreated(new S2SServerConnectionCreationEvent(inboundServerConnection));
        
        log.info(String.format("Server connected: ch=%s local=%s remote=%s remoteId=%s",
                ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()),
                ACLoggers.formatSocketAddress(ch.remoteAddress()), remoteId));
    }
    
    /**
     * The first caller's context fixes which context the sender is built from, and later calls
     * reuse it.
     */
    private SendHelper getSender(ChannelHandlerContext ctx) {
        if (sender == null) {
            sender = sendHelperFactory.createFromContext(ctx);
        }
        return sender;
    }
    
    /**
     * Lazily built in the same way as getSender, and shared by keepalive handling, init parsing
     * and normal dispatch.
     */
    private RecvHelper getRecver(ChannelHandlerContext ctx) {
        if (recver == null) {
            recver = recvHelperFactory.createFromContext(ctx);
        }
        return recver;
    }
}
