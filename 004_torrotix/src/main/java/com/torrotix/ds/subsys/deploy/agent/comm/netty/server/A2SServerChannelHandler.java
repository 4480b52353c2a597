/*
 * Serves one agent's WebSocket connection on the server side. The first text frame from the agent
 * is read as an init message and checked against the identity recorded for the channel. If it
 * matches, it becomes an AgentConnection that is announced to the AgentCommunicationManager, and
 * then the server replies with its own ID. After that, text frames are parsed as agent messages
 * and logged, NOIDLE keepalives go to the receive helper, and idle events either close the channel
 * or send a NOIDLE. When the channel goes inactive, a connection that was set up is reported as
 * destroyed.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import java.util.Objects;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.MessageDeserializationException;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.UnknownAgentMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentConnection;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.LocalAgentConnectionCreationEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.LocalAgentConnectionDestructionEvent;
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

import org.apache.log4j.Logger;

public class A2SServerChannelHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
    private static final Logger log = Logger.getLogger(A2SServerChannelHandler.class);
    
    private final AgentCommunicationManager agentCommunicationManager;
    private final AgentConnectionFactory agentConnectionFactory;
    private final RecvHelperFactory recvHelperFactory;
    private final SendHelperFactory sendHelperFactory;
    private final ServerId localServerId;
    private final AttrHelper attrHelper;
    
    /**
     * Each helper is created on first use from the channel context and kept for the rest of the
     * channel's life. All access goes through getSender and getRecver.
     */
    private SendHelper sender;
    private RecvHelper recver;
    
    /**
     * Set from the init message before the identity check, so it holds the claimed ID even when
     * the check fails and the channel is closed.
     */
    private AgentId remoteId;
    /**
     * Null until initialize succeeds. Whether it is null decides two things: whether the next text
     * frame is read as the init message or as a normal agent message, and whether channelInactive
     * reports a destruction.
     */
    private AgentConnection agentConnection;
    /**
     * Once true, channelRead0 drops every later frame unread. initialize sets it when the
     * identities do not match.
     */
    private boolean channelInsecure;
    
    public A2SServerChannelHandler(
            ServerId localServerId,
            AgentCommunicationManager agentCommunicationManager,
            AgentConnectionFactory agentConnectionFactory,
            RecvHelperFactory recvHelperFactory,
            SendHelperFactory sendHelperFactory,
            AttrHelper attrHelper) {
        Objects.requireNonNull(localServerId);
        Objects.requireNonNull(agentCommunicationManager);
        Objects.requireNonNull(agentConnectionFactory);
        Objects.requireNonNull(recvHelperFactory);
        Objects.requireNonNull(sendHelperFactory);
        Objects.requireNonNull(attrHelper);
        
        this.localServerId = localServerId;
        this.agentCommunicationManager = agentCommunicationManager;
        this.agentConnectionFactory = agentConnectionFactory;
        this.recvHelperFactory = recvHelperFactory;
        this.sendHelperFactory = sendHelperFactory;
        this.attrHelper = attrHelper;
    }

    AgentConnection getAgentConnection() {
        return agentConnection;
    }

    /**
     * Setting a connection here switches channelRead0 into normal message mode without the init
     * exchange or a creation event.
     */
    void setAgentConnection(AgentConnection agentConnection) {
        this.agentConnection = agentConnection;
    }

    boolean isChannelInsecure() {
        return channelInsecure;
    }

    void setChannelInsecure(boolean channelInsecure) {
        this.channelInsecure = channelInsecure;
    }

    AgentId getRemoteId() {
        return remoteId;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Channel ch = ctx.channel();
        
        // The longer disconnect line adds the address and relay details kept by the agent
        // connection, when there is one.
        if (agentConnection != null) {
            log.info(String.format("Agent disconnected: ch=%s local=%s remote=%s remoteId=%s ip=%s port=%d hwaddr=%s relay=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    attrHelper.getFormattedRemoteId(ch),
                    agentConnection.getIp(),
                    agentConnection.getPort(),
                    agentConnection.getHardwareAddress(),
                    agentConnection.getRelayInfo()));
        } else {
            log.info(String.format("Agent disconnected: ch=%s local=%s remote=%s remoteId=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    attrHelper.getFormattedRemoteId(ch)));
        }
        
        // The destruction event is raised only when agentConnection is non-null. initialize sets
        // that field just before announcing creation, so a channel that failed or never finished
        // its init exchange produces no destruction event.
        if (agentConnection != null)
            agentCommunicationManager.localAgentConnectionDestroyed(
                    new LocalAgentConnectionDestructionEvent(agentConnection));
    }
    
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        Channel ch = ctx.channel();
        
        // Handshake completion is only logged. Because this branch does not return, the event
        // still falls through to fireUserEventTriggered for later handlers.
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            // websocket upgrade complete
            WebSocketServerProtocolHandler.HandshakeComplete event =
                (WebSocketServerProtocolHandler.HandshakeComplete) evt;
            
            String uri = event.requestUri();
            
            if (log.isDebugEnabled()) {
                log.debug(String.format("WS handshake complete: ch=%s local=%s remote=%s peer=%s uri=%s",
                        ch.id(),
                        ACLoggers.formatSocketAddress(ch.localAddress()),
                        ACLoggers.formatSocketAddress(ch.remoteAddress()),
                        attrHelper.getPeerName(ch),
                        uri));
            }
        }
        else if (evt instanceof IdleStateEvent) {
            // Idle events are consumed here and never forwarded. A reader-idle state closes the
            // channel, a writer-idle state sends a NOIDLE keepalive, and any other state, such as
            // ALL_IDLE, is ignored.
            IdleStateEvent idleEvt = (IdleStateEvent) evt;
            
            if (idleEvt.state() == IdleState.READER_IDLE) {
                // close idle channel
                log.info(String.format("Closing idle agent channel: ch=%s local=%s remote=%s peer=%s",
                        ch.id(),
                        ACLoggers.formatSocketAddress(ch.localAddress()),
                        ACLoggers.formatSocketAddress(ch.remoteAddress()),
                        attrHelper.getPeerName(ch)));
                // Closing the channel leads Netty to call channelInactive, which logs the
                // disconnect and reports the connection destroyed if one was set up.
                ctx.close();
            }
            else if (idleEvt.state() == IdleState.WRITER_IDLE) {
                // send NOIDLE message
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Sending NOIDLE: ch=%s local=%s remote=%s peer=%s",
                            ch.id(),
                            ACLoggers.formatSocketAddress(ch.localAddress()),
                            ACLoggers.formatSocketAddress(ch.remoteAddress()),
                            attrHelper.getPeerName(ch)));
                }
                
                // If nothing has been sent on this channel yet, this call creates and caches the
                // sender.
                getSender(ctx).send(NoIdleMessage.INSTANCE);
            }
            return;
        }
        
        // pass on all other events, including handshake completion
        ctx.fireUserEventTriggered(evt);
    }
    
    /**
     * SimpleChannelInboundHandler releases the frame after this method returns, so its text must
     * be used here and not kept for later.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
        Channel ch = ctx.channel();
        
        if (log.isDebugEnabled()) {
            log.debug(String.format("Received frame: ch=%s local=%s remote=%s peer=%s class=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    attrHelper.getPeerName(ch),
                    frame.getClass().getSimpleName()));
        }
        
        // if the channel is not trusted, discard data
        if (channelInsecure) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Discarding frame on insecure channel: ch=%s local=%s remote=%s peer=%s",
                        ch.id(),
                        ACLoggers.formatSocketAddress(ch.localAddress()),
                        ACLoggers.formatSocketAddress(ch.remoteAddress()),
                        attrHelper.getPeerName(ch)));
            }
            // Frames are dropped whether or not the channel is still open, so data buffered after
            // a failed identity check is never parsed.
            return;
        }
        
        if (frame instanceof TextWebSocketFrame) {
            TextWebSocketFrame textFrame = (TextWebSocketFrame) frame;
            String text = textFrame.text();
            
            // NOIDLE keepalive from the agent
            if (text.startsWith("NOIDLE")) {
                // NOIDLE frames are handled before the init check. For example, if an agent sends
                // a frame starting with NOIDLE first, agentConnection stays null and the next
                // frame is still treated as the init message.
                getRecver(ctx).recvNoIdle(text);
                return;
            }
            
            // Until initialization succeeds, any other text frame is read as an AgentInitMessage.
            // If deserialization throws, the exception leaves this method with agentConnection
            // still null, so the next text frame is tried as the init message again.
            if (agentConnection == null) {
                // initial communication
                initialize(ctx, text);
            }
            else {
                // normal communication
                
                AgentMessage msg = getRecver(ctx).recv(AgentMessage.class, text);
                
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Recv: src=%s ch=%s msg=%s", remoteId, ch.id(), text));
                }
                
                // Parsed agent messages are only logged in this handler. An UnknownAgentMessage
                // reports its type, and any other class reports its class name.
                if (msg instanceof UnknownAgentMessage) {
                    // unimplemented message
                    UnknownAgentMessage m = (UnknownAgentMessage) msg;
                    log.info(String.format("Deserialized unimplemented agent message type: ch=%s " +
                            "local=%s remote=%s peer=%s type=%s",
                            ch.id(),
                            ACLoggers.formatSocketAddress(ch.localAddress()),
                            ACLoggers.formatSocketAddress(ch.remoteAddress()),
                            attrHelper.getPeerName(ch),
                            m.getType()));
                }
                
                else {
                    // unexpected message class
                    log.info(String.format("Deserialized unexpected agent message class: ch=%s " +
                            "local=%s remote=%s peer=%s class=%s",
                            ch.id(),
                            ACLoggers.formatSocketAddress(ch.localAddress()),
                            ACLoggers.formatSocketAddress(ch.remoteAddress()),
                            attrHelper.getPeerName(ch),
                            msg.getClass().getName()));
                }
            }
        }
        else {
            // Only text frames carry protocol data here. Any other frame type that reaches this
            // handler is logged and dropped.
            log.info(String.format("Received unimplemented websocket frame class: ch=%s local=%s remote=%s " +
                    "peer=%s class=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    attrHelper.getPeerName(ch),
                    frame.getClass().getSimpleName()));
        }
    }
    
    /**
     * Compares the ID claimed in the init message with the agent ID that attrHelper reports for
     * the channel, which the log treats as the client certificate identity. Only a match leads to
     * a connection and a reply.
     */
    private void initialize(ChannelHandlerContext ctx, String text) throws MessageDeserializationException {
        Channel ch = ctx.channel();
        
        if (log.isDebugEnabled()) {
            log.debug(String.format("Initializing agent channel: ch=%s local=%s remote=%s peer=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    attrHelper.getPeerName(ch)));
        }
        
        // If the text is not a valid init message, this throws before any field or channel
        // attribute is changed.
        AgentInitMessage msg = getRecver(ctx).recv(AgentInitMessage.class, text);
        remoteId = msg.getId();
        
        // check if client ID matches cert ID
        AgentId certIdentity = attrHelper.getAgentId(ch);
        // Any mismatch marks the channel insecure and closes it, including the case where the
        // channel has no recorded identity, since equals with null is false. For example, a frame
        // claiming ID A on a channel whose certificate gives B leaves agentConnection null, so
        // channelInactive logs the short form and sends no destruction event.
        if (!remoteId.equals(certIdentity)) {
            channelInsecure = true;
            log.error(String.format("Client certificate identity does not match identity in initial frame: " +
                    "ch=%s frameid=%s certid=%s",
                    ch.id(),
                    remoteId,
                    certIdentity));
            ch.close();
            return;
        }
        
        // The ID is stored on the channel only after the check passes, so a mismatched claim is
        // never recorded there.
        attrHelper.setRemoteId(ch, remoteId);
        
        agentConnection = agentConnectionFactory.create(remoteId, msg, ch);
        
        // The creation event goes out before the reply to the agent. channelInactive later sends
        // the matching destruction event for this same connection object.
        agentCommunicationManager.localAgentConnectionCreated(new LocalAgentConnectionCreationEvent(agentConnection));
        
        AgentServerInitMessage asInitMsg = new AgentServerInitMessage();
        // The reply identifies this server to the agent by localServerId.
        asInitMsg.setId(localServerId);
        getSender(ctx).send(asInitMsg);
        
        
        // The full init details are logged once, at connect time. The disconnect log repeats only
        // the IP, port, hardware address and relay info held by the connection.
        log.info(String.format("Agent connected: ch=%s local=%s remote=%s remoteId=%s ver=%s invoc=%s invoct=%d " +
                "hwfp=%s ip=%s port=%d hwaddr=%s dir={%s} pid=%d features=%s relay=%s",
                ch.id(),
                ACLoggers.formatSocketAddress(ch.localAddress()),
                ACLoggers.formatSocketAddress(ch.remoteAddress()),
                remoteId,
                msg.getVersion(),
                msg.getInvocationId(),
                msg.getInvocationTime(),
                msg.getHardwareFingerprint(),
                msg.getIp(),
                msg.getPort(),
                msg.getHardwareAddress(),
                msg.getAgentHome(),
                msg.getPid(),
                msg.getFeatures(),
                msg.getRelayInfo()));
    }
    
    /**
     * Builds the send helper from the first context seen and returns the same one afterwards. Idle
     * handling and initialize share it.
     */
    private SendHelper getSender(ChannelHandlerContext ctx) {
        if (sender == null) {
            sender = sendHelperFactory.createFromContext(ctx);
        }
        return sender;
    }
    
    /**
     * Caches the receive helper the same way. It is shared by NOIDLE handling, init parsing and
     * normal message parsing.
     */
    private RecvHelper getRecver(ChannelHandlerContext ctx) {
        if (recver == null) {
            recver = recvHelperFactory.createFromContext(ctx);
        }
        return recver;
    }
}
