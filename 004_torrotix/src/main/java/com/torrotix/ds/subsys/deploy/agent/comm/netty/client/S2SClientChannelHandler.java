/*
 * Drives the client side of a server-to-server WebSocket. On activation it sends the upgrade
 * request. The first inbound message must be the HTTP upgrade response; it completes the WebSocket
 * handshake promise and tells the frame listener. After that, text frames go to the listener along
 * with the application handshake promise. Idle events close the connection on read silence and
 * send NOIDLE keep-alives on write silence. Closing or an exception fails both promises. The
 * promises can be supplied by the factory or created here on first use, whichever comes first.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;
import com.torrotix.air.devilfish.agentcomm.PinAttrs;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.nio.channels.ClosedChannelException;
import java.util.Objects;

import org.apache.log4j.Logger;

public class S2SClientChannelHandler extends SimpleChannelInboundHandler<Object> {
    private static final Logger log = Logger.getLogger(S2SClientChannelHandler.class);
    
    /**
     * A package-private wrapper around the Netty handshaker; the second constructor accepts it
     * directly.
     */
    private final Handshaker handshaker;
    private final S2SClientFrameListener frameHandler;
    private final SendHelperFactory sendHelperFactory;
    /**
     * Created lazily and unsynchronized; it is used only from userEventTriggered, which Netty
     * calls on the channel's event loop.
     */
    private SendHelper sender;
    
    /**
     * Each promise is set at most once, under the object lock. Volatile lets the getters read it
     * without locking.
     */
    private volatile ChannelPromise websocketHandshakePromise;
    private volatile ChannelPromise appHandshakePromise;
    
    static class Handshaker {
        private final WebSocketClientHandshaker handshaker;
        
        Handshaker(WebSocketClientHandshaker handshaker) {
            this.handshaker = Objects.requireNonNull(handshaker);
        }
        
        void handshake(Channel ch) {
            handshaker.handshake(ch);
        }
        
        boolean isHandshakeComplete() {
            return handshaker.isHandshakeComplete();
        }
        
        void finishHandshake(Channel ch, FullHttpResponse msg) {
            handshaker.finishHandshake(ch, msg);
        }
    }
    
    public S2SClientChannelHandler(WebSocketClientHandshaker handshaker, S2SClientFrameListener frameHandler, SendHelperFactory sendHelperFactory) {
        this(new Handshaker(handshaker), frameHandler, sendHelperFactory);
    }
    
    S2SClientChannelHandler(Handshaker handshaker, S2SClientFrameListener frameHandler, SendHelperFactory sendHelperFactory) {
        this.handshaker = Objects.requireNonNull(handshaker);
        this.sendHelperFactory = Objects.requireNonNull(sendHelperFactory);
        this.frameHandler = Objects.requireNonNull(frameHandler);
    }
    
    /**
     * The first promise set wins, and later callers get that same one back. This way the factory
     * and the handler always agree on one promise.
     */
    public synchronized ChannelPromise trySetWebsocketHandshakePromise(ChannelPromise promise) {
        if (this.websocketHandshakePromise != null) {
            return this.websocketHandshakePromise;
        }
        
        this.websocketHandshakePromise = promise;
        
        return promise;
    }   
    
    public synchronized ChannelPromise trySetAppHandshakePromise(ChannelPromise promise) {
        if (this.appHandshakePromise != null) {
            return this.appHandshakePromise;
        }
        
        this.appHandshakePromise = promise;
        
        return promise;
    }   
    
    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // Sends the upgrade request as soon as TCP is connected. The reply arrives later in
        // channelRead0.
        handshaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log.debug("WebSocket Client disconnected");
        // One exception fails both promises. tryFailure does nothing on a promise that already
        // finished, so a handshake that succeeded stays successful.
        ClosedChannelException cause = new ClosedChannelException();
        getWebsocketHandshakePromise(ctx).tryFailure(cause);
        getAppHandshakePromise(ctx).tryFailure(cause);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            // No inbound data within the read-idle window means the peer is treated as gone, and
            // the connection is closed.
            if (e.state() == IdleState.READER_IDLE) {
                log.error("Closing idle connection");
                ctx.close();
            } else if (e.state() == IdleState.WRITER_IDLE && handshaker.isHandshakeComplete()) {
                log.debug("Sending NOIDLE");
                getSender(ctx).send(NoIdleMessage.INSTANCE);
            }
            // Idle events are consumed here and not passed further down the pipeline.
            return;
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        Channel ch = ctx.channel();
        // Until the upgrade finishes, the message must be the HTTP response; anything else fails
        // the cast. If finishHandshake rejects the response it throws, and exceptionCaught then
        // fails both promises.
        if (!handshaker.isHandshakeComplete()) {
            handshaker.finishHandshake(ch, (FullHttpResponse) msg);
            getWebsocketHandshakePromise(ctx).setSuccess();
            this.frameHandler.websocketHandshakeComplete(ctx);
            return;
        }

        // Once upgraded, an HTTP response means the protocol is out of step, so it is raised as an
        // error.
        if (msg instanceof FullHttpResponse) {
            FullHttpResponse response = (FullHttpResponse) msg;
            throw new IllegalStateException("Unexpected FullHttpResponse: status=" + response.status());
        }

        WebSocketFrame frame = (WebSocketFrame) msg;
        if (log.isDebugEnabled()) {
            log.debug(String.format("Received frame: ch=%s local=%s remote=%s peer=%s class=%s", 
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    PinAttrs.getPeerName(ch),
                    frame.getClass().getSimpleName()
                    ));
        }

        // Only text frames carry application messages. The app handshake promise is passed along
        // with each frame.
        if (frame instanceof TextWebSocketFrame) {
            this.frameHandler.frameReceived(ctx, (TextWebSocketFrame) frame, getAppHandshakePromise(ctx));
            return;
        } 
        
        // Other frame types are logged and dropped. SimpleChannelInboundHandler releases the
        // message after this method returns.
        log.info("Received unimplemented websocket frame type: " + frame.getClass().getSimpleName());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The error is passed on down the pipeline before both promises are failed.
        ctx.fireExceptionCaught(cause);
        getWebsocketHandshakePromise(ctx).tryFailure(cause);
        getAppHandshakePromise(ctx).tryFailure(cause);
    }
    
    /**
     * Creates a promise when the factory has not set one yet. It goes through the synchronized
     * setter, so a concurrent factory call and this call end up with the same promise.
     */
    ChannelPromise getWebsocketHandshakePromise(ChannelHandlerContext ctx) {
        ChannelPromise promise = websocketHandshakePromise;
        if (promise == null) {
            promise = trySetWebsocketHandshakePromise(ctx.newPromise());
        }
        return promise;
    }
    
    ChannelPromise getAppHandshakePromise(ChannelHandlerContext ctx) {
        ChannelPromise promise = appHandshakePromise;
        if (promise == null) {
            promise = trySetAppHandshakePromise(ctx.newPromise());
        }
        return promise;
    }
    
    /**
     * May return null if no promise has been set yet.
     */
    ChannelFuture getWebsocketHandshakeFuture() {
        return websocketHandshakePromise;
    }
    
    ChannelFuture getAppHandshakeFuture() {
        return appHandshakePromise;
    }
    
    private SendHelper getSender(ChannelHandlerContext ctx) {
        if (sender == null) {
            sender = this.sendHelperFactory.createFromContext(ctx);
        }
        return sender;
    }
}
