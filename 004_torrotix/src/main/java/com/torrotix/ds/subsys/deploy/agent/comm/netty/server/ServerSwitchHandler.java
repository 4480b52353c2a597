/*
 * Routes a new connection by its first HTTP request, then takes itself out of the pipeline. On
 * activation a timer is started that closes the channel if no request arrives within
 * TimeOuts.HTTP_FIRST_REQUEST milliseconds. A well-formed request cancels the timer, and its URI
 * path picks one of three routes. The agent and server event paths get an idle-state handler, an
 * aggregator, a WebSocket protocol handler and a frame handler from the matching factory. Any
 * other path gets the API switch handler. A request the decoder could not parse is answered with a
 * JSON 400 and the channel is closed. While that happens, the closingChannel flag makes every
 * later read be released instead of forwarded.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.AttrHelper;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.TimeOuts;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api.ApiSwitchHandlerFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api.HttpRequestHelper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ServerSwitchHandler
        extends ChannelInboundHandlerAdapter {

    private static final Logger log = Logger.getLogger(ServerSwitchHandler.class);

    private final ApiSwitchHandlerFactory apiSwitchHandlerFactory;
    private final A2SServerChannelHandlerFactory a2sServerChannelHandlerFactory;
    private final S2SServerChannelHandlerFactory s2sServerChannelHandlerFactory;
    private final ProtocolSerializer serializer;
    private final AttrHelper attrHelper;
    /**
     * Set in channelActive and cleared once the first decodable request arrives or the channel
     * goes inactive.
     */
    private ScheduledFuture<?> initialRequestTimer;
    /**
     * Once set, it stays true for the life of this handler, and channelRead drops everything.
     */
    private boolean closingChannel;

    public ServerSwitchHandler(ApiSwitchHandlerFactory apiSwitchHandlerFactory,
                               A2SServerChannelHandlerFactory a2sServerChannelHandlerFactory,
                               S2SServerChannelHandlerFactory s2sServerChannelHandlerFactory,
                               ProtocolSerializer serializer,
                               AttrHelper attrHelper) {
        apiSwitchHandlerFactory.getClass();
        a2sServerChannelHandlerFactory.getClass();
        s2sServerChannelHandlerFactory.getClass();
        serializer.getClass();
        attrHelper.getClass();

        this.apiSwitchHandlerFactory = apiSwitchHandlerFactory;
        this.a2sServerChannelHandlerFactory = a2sServerChannelHandlerFactory;
        this.s2sServerChannelHandlerFactory = s2sServerChannelHandlerFactory;
        this.serializer = serializer;
        this.attrHelper = attrHelper;
    }

    /**
     * Package-private accessors let code in the same package inspect or replace the timer and
     * closing flag.
     */
    ScheduledFuture<?> getInitialRequestTimer() {
        return initialRequestTimer;
    }

    void setInitialRequestTimer(ScheduledFuture<?> initialRequestTimer) {
        this.initialRequestTimer = initialRequestTimer;
    }

    boolean isClosingChannel() {
        return closingChannel;
    }

    void setClosingChannel(boolean closingChannel) {
        this.closingChannel = closingChannel;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx)
            throws Exception {
        // The timer starts before the active event moves on, so the timeout counts from connection
        // activation.
        startInitialRequestTimer(ctx);
        ctx.fireChannelActive();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx)
            throws Exception {
        Channel ch = ctx.channel();
        if (log.isDebugEnabled()) {
            log.debug(String.format("Unknown client disconnected: ch=%s local=%s remote=%s remoteId=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    EndpointIdAttrs.getFormattedRemoteId(ch)));
        }
        // Cancelling on disconnect stops the scheduled close from firing on a channel that is
        // already gone.
        cancelInitialRequestTimer();
        ctx.fireChannelInactive();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg)
            throws Exception {

        // Dropped messages are released here because no later handler will receive them and
        // release their reference counts.
        if (closingChannel) {
            /*
             * If we're in the middle of handling a close, just release messages.
             */
            ReferenceCountUtil.release(msg);
            return;
        }

        if (msg instanceof HttpRequest) {
            HttpRequest req = (HttpRequest) msg;

            // The flag is set before the response is written so that any message arriving
            // meanwhile is released. The CLOSE listener in send400BadRequest then ends the
            // connection.
            if (req.decoderResult().isFailure()) {
                closingChannel = true;

                ReferenceCountUtil.release(msg);
                send400BadRequest(ctx, req, req.decoderResult().cause());
                return;
            }

            // Only a decodable request stops the timer. After this point the routing decision
            // replaces the timeout.
            cancelInitialRequestTimer();

            // A request target that java.net.URI cannot parse throws URISyntaxException out of
            // channelRead.
            URI uri = new URI(req.uri());

            ChannelPipeline pipeline = ctx.pipeline();

            Channel ch = ctx.channel();

            // The match is on the exact path only, so a query string does not matter:
            // "/agent-api/v1/wss/event?a=1" still takes this branch.
            if (uri.getPath().equals("/agent-api/v1/wss/event")) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Switching to agent websocket: ch=%s local=%s remote=%s peer=%s uri={%s}",
                            ch.id(),
                            ACLoggers.formatSocketAddress(ch.localAddress()),
                            ACLoggers.formatSocketAddress(ch.remoteAddress()),
                            attrHelper.getPeerName(ch),
                            req.uri()));
                }

                // The new handler names derive from this handler's name. For a handler named
                // "switch" they are "switch-aggregator", "switch-websocket" and "switch-frame",
                // chained in that order right after it.
                String injectorName = ctx.name();
                String aggregatorName = injectorName + "-aggregator";
                String websocketName = injectorName + "-websocket";
                String frameName = injectorName + "-frame";

                // The idle handler goes to the very front with read and write idle limits in
                // milliseconds. A zero all-idle time turns that check off.
                pipeline.addFirst(new IdleStateHandler(TimeOuts.WS_AGENT_READ_IDLE, TimeOuts.WS_AGENT_WRITE_IDLE, 0L, TimeUnit.MILLISECONDS));
                // The aggregator joins request parts of up to 65536 bytes of content into one full
                // message for the WebSocket handshake handler.
                pipeline.addAfter(injectorName, aggregatorName, new HttpObjectAggregator(65536));
                // The WebSocket handler serves only this path, passes null for subprotocols and
                // allows extensions through the final true argument.
                pipeline.addAfter(aggregatorName, websocketName, new WebSocketServerProtocolHandler("/agent-api/v1/wss/event", null, true));
                pipeline.addAfter(websocketName, frameName, a2sServerChannelHandlerFactory.create());
                // This handler is removed before the request is forwarded. The call below still
                // works through ctx and hands the message to the next handler, which is now the
                // new aggregator.
                pipeline.remove(this);
            }
            else if (uri.getPath().equals("/agent-api/v1/wss/server-event")) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Switching to server websocket: ch=%s local=%s remote=%s peer=%s uri={%s}",
                            ch.id(),
                            ACLoggers.formatSocketAddress(ch.localAddress()),
                            ACLoggers.formatSocketAddress(ch.remoteAddress()),
                            attrHelper.getPeerName(ch),
                            req.uri()));
                }

                String injectorName = ctx.name();
                String aggregatorName = injectorName + "-aggregator";
                String websocketName = injectorName + "-websocket";
                String frameName = injectorName + "-frame";

                // This mirrors the agent branch, but uses the server idle timeouts, the server
                // event path and the S2S frame handler.
                pipeline.addFirst(new IdleStateHandler(TimeOuts.WS_SERVER_READ_IDLE, TimeOuts.WS_SERVER_WRITE_IDLE, 0, TimeUnit.MILLISECONDS));
                pipeline.addAfter(injectorName, aggregatorName, new HttpObjectAggregator(65536));
                pipeline.addAfter(aggregatorName, websocketName, new WebSocketServerProtocolHandler("/agent-api/v1/wss/server-event", null, true));
                pipeline.addAfter(websocketName, frameName, s2sServerChannelHandlerFactory.create());
                pipeline.remove(this);
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Switching to HTTP API: ch=%s local=%s remote=%s peer=%s uri={%s}",
                            ch.id(),
                            ACLoggers.formatSocketAddress(ch.localAddress()),
                            ACLoggers.formatSocketAddress(ch.remoteAddress()),
                            attrHelper.getPeerName(ch),
                            req.uri()));
                }

                String injectorName = ctx.name();
                String switchName = injectorName + "-switch";

                // Every other path goes to the API switch handler, with no idle-state handler or
                // aggregator added here.
                pipeline.addAfter(injectorName, switchName, apiSwitchHandlerFactory.create());
                pipeline.remove(this);
            }
        }

        // Messages that are not HttpRequest objects are forwarded unchanged. A routed request
        // reaches the handlers that were just inserted.
        ctx.fireChannelRead(msg);
    }

    private void startInitialRequestTimer(ChannelHandlerContext ctx) {
        // The timeout is copied into a local variable so the scheduled task can report the same
        // value in its log line.
        final long t = TimeOuts.HTTP_FIRST_REQUEST;
        initialRequestTimer = ctx.channel().eventLoop()
                .schedule(() -> {
                    Channel ch = ctx.channel();
                    log.info(String.format("Closing connection with no request: ch=%s local=%s remote=%s peer=%s timeout=%d",
                            ch.id(),
                            ACLoggers.formatSocketAddress(ch.localAddress()),
                            ACLoggers.formatSocketAddress(ch.remoteAddress()),
                            attrHelper.getPeerName(ch),
                            t));
                    ctx.close();
                }, t, TimeUnit.MILLISECONDS);
    }

    private void cancelInitialRequestTimer() {
        if (initialRequestTimer != null) {
            // Passing false does not interrupt a task that is already running. Nulling the field
            // makes a second cancel call do nothing.
            initialRequestTimer.cancel(false);
            initialRequestTimer = null;
        }
    }

    protected void send400BadRequest(ChannelHandlerContext ctx, HttpRequest request, Throwable cause) {
        // The CLOSE listener closes the channel once the write completes, whether it succeeded or
        // not. FIRE_EXCEPTION_ON_FAILURE sends a write failure down the pipeline first.
        ctx.writeAndFlush(create400BadRequest(ctx, request, cause))
                .addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE)
                .addListener(ChannelFutureListener.CLOSE);
    }

    private FullHttpResponse create400BadRequest(ChannelHandlerContext ctx, HttpRequest request, Throwable cause) {
        HttpResponseStatus status = HttpResponseStatus.BAD_REQUEST;

        // A null cause leaves the message null, and createError then replaces it with a default
        // text.
        String message = null;
        if (cause != null) {
            message = cause.getMessage();
        }
        ErrorMessage msg = createError(request, status.code(), message);
        Channel ch = ctx.channel();
        log.info(String.format("HTTP bad request error: ch=%s local=%s remote=%s peer=%s req=%s:%d errId=%s message={%s}",
                ch.id(),
                ACLoggers.formatSocketAddress(ch.localAddress()),
                ACLoggers.formatSocketAddress(ch.remoteAddress()),
                attrHelper.getPeerName(ch),
                msg.getRequestId(), msg.getRequestAttempt(),
                msg.getErrorId(),
                msg.getMessage()));

        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, encodeError(msg));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        // Content-Length is the byte count of the encoded UTF-8 body, not the character count of
        // the JSON.
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());

        return response;
    }

    private ByteBuf encodeError(ErrorMessage msg) {
        String json = serializer.serialize(msg);
        // The UTF-8 encoding matches the charset declared in the Content-Type header.
        return Unpooled.copiedBuffer(json, IO.utf8());
    }

    private ErrorMessage createError(HttpRequest request, int status, String message) {
        HttpRequestHelper helper = new HttpRequestHelper(request);

        // A null, empty or whitespace-only message becomes "unknown cause", and any other message
        // is trimmed, so "  bad header " becomes "bad header".
        if (message == null || (message = message.trim()).isEmpty()) {
            message = "unknown cause";
        }
        ErrorMessage msg = new ErrorMessage();

        // The request id and attempt come from HttpRequestHelper's safe getters on the request
        // that failed to decode.
        msg.setRequestId(helper.safeGetRequestId());
        msg.setRequestAttempt(helper.safeGetRequestAttempt());
        msg.setMessage(message);

        return msg;
    }
}
