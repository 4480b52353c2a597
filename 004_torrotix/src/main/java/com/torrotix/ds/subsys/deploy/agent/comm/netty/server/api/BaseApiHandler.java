/*
 * Runs one HTTP API request per handler instance on a Netty channel and gives subclasses a fixed
 * set of response helpers. channelRead0 starts timing, reads the request ID and attempt headers,
 * calls decodeRequest, releases the request, then calls handleRequest; a decode failure becomes a
 * 400 and any other throwable a 500. Every final response goes through the shared responseSent
 * flag, so at most one is written, and that write stamps the end time used by the debug duration
 * log. The context captured in handlerAdded must be set before any send or encode method runs.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.ServerAttrs;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;

import java.nio.CharBuffer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseApiHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    /**
     * Set by the first final response written; sendResponse and send500ServerError both
     * test-and-set it, so a later attempt is either dropped or closes the channel.
     */
    protected final AtomicBoolean responseSent;
    protected final ProtocolSerializer serializer;
    
    /**
     * Run only by completeRequest, and only when a subclass has assigned it.
     */
    protected Runnable requestCompletionCallback;
    
    /**
     * Stored in handlerAdded; every write, buffer allocation and executor lookup reads it, so it
     * must be set before a request arrives.
     */
    protected ChannelHandlerContext ctx;

    private org.apache.log4j.Logger log;

    protected String requestDescription;
    /**
     * Zero until startRequestTiming runs; logRequestDuration skips logging while either this or
     * requestEndNanos is still zero.
     */
    protected long requestStartNanos;
    protected long requestEndNanos;
    
    /**
     * Filled by initRequestInfo from the request headers and copied into every error body and
     * error log line; it stays null, and the attempt stays 0, when the ID header fails to parse.
     */
    protected UUID requestId;
    protected int requestAttempt;

    
    public BaseApiHandler(ProtocolSerializer serializer) {
        // Passing false turns off automatic release after channelRead0, so the request is released
        // explicitly once decoding ends.
        super(false);

        // Calling getClass dereferences the argument, so a null serializer fails with a
        // NullPointerException before any field is set.
        serializer.getClass();
        this.serializer = serializer;

        responseSent = new AtomicBoolean();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
    }
    
    /**
     * Handles the current request.
     * 
     * @throws Exception
     */
    protected abstract void handleRequest() throws Exception;
    
    /**
     * Decodes values from the current request, after which
     * a subclass will use those values to handle the request.
     * 
     * @param request The current request.
     */
    protected abstract void decodeRequest(FullHttpRequest request)
    throws Exception;

    protected org.apache.log4j.Logger getLog() {
        // Lazily create the log for the concrete class.
        if (log == null) {
            // Keyed by getClass, so log output appears under the concrete subclass name, not under
            // this base class.
            log = org.apache.log4j.Logger.getLogger(getClass());
        }

        return log;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request)
    throws Exception {
        try {
            // Start the timing clock as soon as possible.
            startRequestTiming(request);

            // Decode the request.
            try {
                // Header parsing runs inside the decode try, so an invalid request ID or attempt
                // header gets a 400 just like a malformed body.
                initRequestInfo(request);
                // decodeRequest must copy everything it needs out of the request, because the
                // request is released before handleRequest runs and its content can no longer be
                // read.
                decodeRequest(request);
            }
            catch (Exception e) {
                // After the 400 the method returns, so handleRequest never runs for a request that
                // failed to decode; the finally block still releases the request.
                send400BadRequest(e);
                return;
            }
            finally {
                // Done with the request.
                ReferenceCountUtil.release(request);
            }

            // Handle the request.
            handleRequest();
        }
        catch (Throwable t) {
            // If any unhandled errors occurred, then a 500 error is automatically sent.
            send500ServerError(t);
        }
    }

    protected void startRequestTiming(HttpRequest request) {
        this.requestStartNanos = System.nanoTime();
        // Yields text such as "GET /commands", used only in the duration log.
        this.requestDescription = request.method() + " " + request.uri();
    }

    protected boolean isResponseSent() {
        return responseSent.get();
    }

    protected ChannelFuture send204NoContent() {
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NO_CONTENT);
        return sendResponse(response);
    }

    /**
     * Serializes the object, encodes it as UTF-8 into a channel-allocated buffer and hands it to
     * sendResponse, which adds Content-Length; a null or empty JSON string gives an empty body.
     */
    protected ChannelFuture send200OkWithJson(Object object) {
        // Build response.
        String json = serializer.serialize(object);
        ByteBuf content = encodeString(json);
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, content);
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json" + "; charset=UTF-8");

        // Send response.
        return sendResponse(response);
    }
    
    /**
     * Built the same way as send200OkWithJson, differing only in the 409 status.
     */
    protected ChannelFuture send409ConflictWithJson(Object object) {
        String json = serializer.serialize(object);
        ByteBuf content = encodeString(json);
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONFLICT, content);
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json" + "; charset=UTF-8");
        return sendResponse(response);    
    }
    
    /**
     * Sends a response indicating that a bad request was made.
     * 
     * @param cause The cause of the response.
     */
    protected ChannelFuture send400BadRequest(Throwable cause) {
        // Build the error.
        HttpResponseStatus status = HttpResponseStatus.BAD_REQUEST;
        // createError substitutes "unknown cause" when the exception has no message, so the log
        // line and the body carry some text.
        ErrorMessage msg = createError(status.code(), cause.getMessage());
        getLog().info(String.format("HTTP bad request error: req=%s:%d errId=%s message={%s}",
            requestId, requestAttempt, msg.getErrorId(), msg.getMessage()));

        // Build and send a 400 response
        FullHttpResponse response =
            new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, encodeError(msg));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        return sendResponse(response);
    }
    
    /**
     * Sends a response indicating that a requested resource wasn't found.
     * 
     * @param message The cause.
     */
    protected ChannelFuture send404NotFound(String message) {
        // Build the error.
        HttpResponseStatus status = HttpResponseStatus.NOT_FOUND;
        ErrorMessage msg = createError(status.code(), message);
        getLog().info(String.format("HTTP not found error: req=%s:%d errId=%s message={%s}",
            requestId, requestAttempt, msg.getErrorId(), msg.getMessage()));

        // Build the response.
        DefaultFullHttpResponse response =
            new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, encodeError(msg));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        return sendResponse(response);
    }

    /**
     * Sends the specified response to the client, at most once.
     * 
     * @param response The response.
     * @return The future.
     */
    protected ChannelFuture sendResponse(FullHttpResponse response) {
        // compareAndSet keeps the one-response rule even when two paths race to respond: only the
        // caller that flips false to true writes.
        if (responseSent.compareAndSet(false, true)) {
            // The status decides whether Content-Length is added below: a 200 with a 42-byte body
            // gets Content-Length 42, a 204 gets none, and a response already carrying the header
            // keeps it.
            int code = response.status().code();
            // Set the content length unless the response is informational,
            // 204 No Content or 304 Not Modified, or already has one.
            if (code >= 200
                    && code != 204
                    && code != 304
                    && !HttpUtil.isContentLengthSet(response)) {
                // set the content-length
                HttpUtil.setContentLength(response, response.content().readableBytes());
            }

            // send the response back
            ChannelFuture f = ctx.writeAndFlush(response);

            // mark the time the response is sent
            requestEndNanos = System.nanoTime();
            // requestEndNanos is stamped just before this call because logRequestDuration skips
            // the log while it is zero.
            logRequestDuration(response.status());
            return f;
        }
        else {
            // No second response is written; the caller gets an already-succeeded future, so
            // chained listeners still run without touching the channel.
            getLog().warn("Cannot resend response: status=" + response.status());
            return ctx.newSucceededFuture();
        }
    }

    /**
     * Sends a response indicating that the server is in error.  The channel is closed
     * if the write fails, or if a response was already sent.
     * 
     * @param cause The cause.
     */
    protected void send500ServerError(Throwable cause) {
        // Construct the error.
        HttpResponseStatus status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
        // Logged at error level with the full stack trace, unlike the 400 and 404 paths, which log
        // only the message at info level.
        ErrorMessage msg = createError(status.code(), cause.getMessage());
        getLog().error(String.format("Internal server error: req=%s:%d errId=%s message={%s}",
            requestId, requestAttempt, msg.getErrorId(), msg.getMessage()), cause);

        // Send a 500.
        if (responseSent.compareAndSet(false, true)) {
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, encodeError(msg));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
            // Content-Length is set unconditionally here because this method writes directly
            // instead of going through sendResponse.
            HttpUtil.setContentLength(response, response.content().readableBytes());
            // CLOSE_ON_FAILURE closes the channel if writing the 500 fails.
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);

            // mark the time the response is sent
            requestEndNanos = System.nanoTime();
            logRequestDuration(response.status());
        }
        else {
            // A response has already gone out, so instead of a second response the channel is
            // closed, ending the exchange for the client.
            ctx.close();
        }
    }

    protected ChannelFuture send100Continue() {
        // Written straight to the context without touching responseSent, so an interim 100
        // Continue does not count as the single final response.
        return getCtx().writeAndFlush(new DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE));
    }

    protected AgentId getAuthenticatedEndpointId() {
        // Reads the agent ID that ServerAttrs keeps on the channel; when called from
        // handleRequest, the exception for a missing ID is turned into a 500 by channelRead0.
        AgentId id = ServerAttrs.getAgentId(ctx);
        if (id == null) {
            throw new RuntimeException("no authenticated endpoint ID associated with channel");
        }

        return id;
    }

    protected void completeRequest() {
        // Does nothing when no callback is assigned.
        if (requestCompletionCallback != null) {
            requestCompletionCallback.run();
        }
    }
    
    protected long getRequestStartNanos() {
        return requestStartNanos;
    }
    
    protected long getRequestEndNanos() {
        return requestEndNanos;
    }
    
    protected String getRequestDescription() {
        return requestDescription;
    }
    
    protected void logRequestDuration(HttpResponseStatus status) {
        long start = getRequestStartNanos();
        long end = getRequestEndNanos();
        // Zero marks a time never recorded, so a request with no timing start or no response sent
        // produces no duration line.
        if (start != 0L && end != 0L) {
            org.apache.log4j.Logger log = getLog();
            if (log.isDebugEnabled()) {
                Channel ch = ctx.channel();
                // Nanoseconds become seconds: a start of 1,000,000,000 and an end of 1,250,000,000
                // print as 0.250000000 in the %.9f field.
                double duration = (end - start) / 1e9;
                log.debug(String.format("Agent API request complete: "
                        + "duration=%.9f request={%s} response=%d ch=%s local=%s remote=%s",
                    duration, getRequestDescription(), status.code(), ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress())));
            }
        }
    }

    protected void initRequestInfo(HttpRequest request) {
        // Either getter may throw a RuntimeException for a malformed header; an absent header
        // gives a null ID and an attempt of -1.
        HttpRequestHelper helper = new HttpRequestHelper(request);
        requestId = helper.getRequestId();
        requestAttempt = helper.getRequestAttempt();
    }

    protected ErrorMessage createError(int status, String message) {
        // Ensure the message is not null.
        if (message == null || (message = message.trim()).isEmpty()) {
            message = "unknown cause";
        }

        ErrorMessage msg = new ErrorMessage();
        // The request ID and attempt captured by initRequestInfo are copied into the body, tying
        // each error to the headers of the request that caused it.
        msg.setRequestId(requestId);
        msg.setRequestAttempt(requestAttempt);
        msg.setMessage(message);
        return msg;
    }
    
    protected ByteBuf encodeError(ErrorMessage msg) {
        String json = serializer.serialize(msg);
        return encodeString(json);
    }

    protected ChannelHandlerContext getCtx() {
        return ctx;
    }
    
    protected ByteBuf encodeString(String str) {
        if (str == null || str.isEmpty()) {
            // A null or empty string maps to the shared empty buffer instead of an allocation,
            // giving a zero-length body.
            return Unpooled.EMPTY_BUFFER;
        }
        else {
            // Allocates from the channel's allocator through getCtx, so this needs the context
            // stored by handlerAdded.
            return ByteBufUtil.encodeString(getCtx().alloc(), CharBuffer.wrap(str), IO.utf8());
        }
    }
}
