/*
 * Runs the application handshake on an outbound server-to-server WebSocket and then delivers
 * incoming messages. Once the WebSocket handshake is done, websocketHandshakeComplete sends a
 * ServerInitMessage carrying the local id. frameReceived requires the peer's first message, apart
 * from NOIDLE frames, to be a ServerInitMessage with the expected remote id. On a match it
 * registers a connection with the AgentCommunicationManager and completes appHandshakePromise.
 * Later frames that wrap agent messages are delivered locally, and all other frames are only
 * logged. Send and receive helpers are created lazily from the channel and then reused.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentMessageWrapperMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.UnknownServerMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.AgentCommunicationManager;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnection;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnectionCreationEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnectionDestructionEvent;
import com.torrotix.ds.subsys.deploy.agent.comm.manager.S2SClientConnectionFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.RecvHelperFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Objects;

import org.apache.log4j.Logger;

public class S2SClientFrameListener {
    private static final Logger log = Logger.getLogger(S2SClientFrameListener.class);

    private final ServerId localId;
    private final ServerId remoteId;
    private final AgentCommunicationManager agentCommunicationManager;
    private final S2SClientConnectionFactory clientConnectionFactory;
    private final RecvHelperFactory recvHelperFactory;
    private final SendHelperFactory sendHelperFactory;

    private SendHelper sender;
    private RecvHelper recver;
    /**
     * Set once after the peer's identity is accepted; it decides whether a frame is treated as the
     * handshake reply or as ordinary traffic.
     */
    private boolean registered;
    /**
     * Set when the handshake reply is rejected; from then on every non-NOIDLE frame is dropped
     * while the channel closes.
     */
    private boolean closing;

    public S2SClientFrameListener(ServerId localId, ServerId remoteId,
            AgentCommunicationManager agentCommunicationManager,
            S2SClientConnectionFactory clientConnectionFactory,
            RecvHelperFactory recvHelperFactory,
            SendHelperFactory sendHelperFactory) {
        Objects.requireNonNull(localId, "localId");
        Objects.requireNonNull(remoteId, "remoteId");
        Objects.requireNonNull(agentCommunicationManager, "agentCommunicationManager");
        Objects.requireNonNull(clientConnectionFactory, "clientConnectionFactory");
        Objects.requireNonNull(recvHelperFactory, "recvHelperFactory");
        Objects.requireNonNull(sendHelperFactory, "sendHelperFactory");

        this.localId = localId;
        this.remoteId = remoteId;
        this.agentCommunicationManager = agentCommunicationManager;
        this.clientConnectionFactory = clientConnectionFactory;
        this.recvHelperFactory = recvHelperFactory;
        this.sendHelperFactory = sendHelperFactory;
    }

    public void websocketHandshakeComplete(ChannelHandlerContext ctx)
            throws Exception {
        ServerInitMessage event = new ServerInitMessage();
        event.setId(this.localId);
        getSender(ctx).send(event);
    }

    public void frameReceived(ChannelHandlerContext ctx, TextWebSocketFrame textFrame,
            ChannelPromise appHandshakePromise) throws Exception {
        Channel ch = ctx.channel();

        String text = textFrame.text();

        // NOIDLE frames are handled before the closing and handshake checks, so they are processed
        // even on a channel that is closing or not yet registered.
        if (text.startsWith("NOIDLE")) {
            getRecver(ctx).recvNoIdle(text);
            return;
        }

        // Closing a channel does not stop frames that are already on their way, so frames after a
        // rejection end up here and are ignored.
        if (this.closing) {
            if (log.isDebugEnabled()) {
                log.debug("Discarded frame on closing channel");
            }
            return;
        }

        // Parses the text into a ServerMessage subtype chosen by the receive helper.
        ServerMessage msg = getRecver(ctx).recv(ServerMessage.class, text);

        // The first message must be a ServerInitMessage whose id equals remoteId. Anything else
        // closes the channel, and appHandshakePromise is never completed.
        if (!this.registered) {
            if (!(msg instanceof ServerInitMessage)) {
                this.closing = true;

                log.error(String.format(
                        "Initial frame invalid frame: expectId=%s", this.remoteId));

                ch.close();
                return;
            }

            ServerId id = ((ServerInitMessage) msg).getId();

            if (!this.remoteId.equals(id)) {
                this.closing = true;

                log.error(String.format(
                        "Server identity does not match expected identity: expectId=%s actualId=%s",
                        this.remoteId, id));

                ch.close();
                return;
            }

            // Registers before marking registered and before completing appHandshakePromise.
            // Handshake listeners then see a connection the manager already knows.
            registerConnection(ctx);

            this.registered = true;

            log.info(String.format("Connected to server: ch=%s local=%s remote=%s remoteId=%s",
                    ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()), this.remoteId));

            // application handshake is completed here.

            appHandshakePromise.setSuccess();
            return;
        }

        // The wrapped message is handed to the manager along with its destination for local
        // delivery.
        if (msg instanceof AgentMessageWrapperMessage) {
            AgentMessageWrapperMessage m = (AgentMessageWrapperMessage) msg;
            this.agentCommunicationManager.sendLocally(
                    m.getDestination(), m.getMessage());
        }
        else if (msg instanceof UnknownServerMessage) {
            UnknownServerMessage m = (UnknownServerMessage) msg;
            log.info("Deserialized unimplemented server message type: " + m.getType());
        }
        else {
            log.info("Deserialized unexpected server message class: " + msg.getClass().getName());
        }
    }

    /**
     * Announces the connection now and its destruction once the channel closes; Netty runs the
     * close listener at once if the channel is already closed.
     */
    private void registerConnection(ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();

        S2SClientConnection connection =
                this.clientConnectionFactory.create(this.remoteId, channel);

        this.agentCommunicationManager.s2sClientConnectionCreated(
                new S2SClientConnectionCreationEvent(connection));

        channel.closeFuture().addListener(f ->
                this.agentCommunicationManager.s2sClientConnectionDestroyed(
                        new S2SClientConnectionDestructionEvent(connection)));
    }

    /**
     * The first call binds the helper to that context's channel; later calls ignore their
     * argument.
     */
    private RecvHelper getRecver(ChannelHandlerContext ctx) {
        if (this.recver == null) {
            this.recver = this.recvHelperFactory.createFromChannel(ctx.channel());
        }
        return this.recver;
    }

    /**
     * Created on first use, which is normally the ServerInitMessage send after the WebSocket
     * handshake.
     */
    private SendHelper getSender(ChannelHandlerContext ctx) {
        if (this.sender == null) {
            this.sender = this.sendHelperFactory.createFromChannel(ctx.channel());
        }
        return this.sender;
    }
}
