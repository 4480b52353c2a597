/*
 * Turns a message into a websocket text frame and writes it, either through the channel so it
 * crosses the whole outbound pipeline, or through a handler context so it starts at that handler.
 * NOIDLE skips JSON and goes out as its fixed word; other messages are serialized and, at debug
 * level, logged. Each write gets a listener that logs and closes the channel on failure, and the
 * future is returned so callers can wait on it too.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundInvoker;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.apache.log4j.Logger;

/**
 * Writes messages to a websocket channel as JSON text frames, either through the channel (from
 * the pipeline's tail) or through one handler's context. NOIDLE goes out as its plain text. A
 * failed write is logged and closes the channel.
 */
public class SendHelper {
    private static final Logger log = Logger.getLogger(SendHelper.class);

    /**
     * Where writes enter the pipeline; the channel is kept apart for logging and closing.
     */
    private final ChannelOutboundInvoker out;
    private final Channel channel;
    private final ProtocolSerializer serializer;

    private SendHelper(ChannelOutboundInvoker out, Channel channel, ProtocolSerializer serializer) {
        // A null serializer fails here with NullPointerException, not on the first send.
        serializer.getClass();

        this.out = out;
        this.channel = channel;
        this.serializer = serializer;
    }

    public static SendHelper forChannel(Channel channel, ProtocolSerializer serializer) {
        return new SendHelper(channel, channel, serializer);
    }

    public static SendHelper forContext(ChannelHandlerContext ctx, ProtocolSerializer serializer) {
        return new SendHelper(ctx, ctx.channel(), serializer);
    }

    public ChannelFuture send(Object message) {
        final String text;
        // Checked before serializing so the keep-alive is the bare word receivers look for, not a
        // JSON object.
        if (message instanceof NoIdleMessage) {
            text = NoIdleMessage.TEXT;
        }
        else {
            text = serializer.serialize(message);
            if (log.isDebugEnabled()) {
                log.debug(String.format("Send: dst=%s ch=%s msg=%s",
                        EndpointIdAttrs.getFormattedRemoteId(channel), channel.id(), text));
            }
        }
        ChannelFuture f = out.writeAndFlush(new TextWebSocketFrame(text));
        f.addListener((ChannelFutureListener) future -> {
            if (!future.isSuccess()) {
                log.warn(String.format("Send failed, closing channel: dst=%s ch=%s cause={%s}",
                        EndpointIdAttrs.getFormattedRemoteId(channel), channel.id(), future.cause()));
                // Closes the channel itself, so one failed write ends the whole connection.
                channel.close();
            }
        });
        return f;
    }
}
