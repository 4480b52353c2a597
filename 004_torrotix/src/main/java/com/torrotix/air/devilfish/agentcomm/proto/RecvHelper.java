package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import org.apache.log4j.Logger;

/**
 * Reads the text frames received on one websocket channel.
 */
public class RecvHelper {
    private static final Logger log = Logger.getLogger(RecvHelper.class);

    private final Channel channel;
    private final ProtocolSerializer serializer;

    private RecvHelper(Channel channel, ProtocolSerializer serializer) {
        serializer.getClass();

        this.channel = channel;
        this.serializer = serializer;
    }

    public static RecvHelper forChannel(Channel channel, ProtocolSerializer serializer) {
        return new RecvHelper(channel, serializer);
    }

    public static RecvHelper forContext(ChannelHandlerContext ctx, ProtocolSerializer serializer) {
        return new RecvHelper(ctx.channel(), serializer);
    }

    /**
     * Reads the frame text as a message of the given class (or of the subclass its type names).
     */
    public <T> T recv(Class<T> cls, String text) throws MessageDeserializationException {
        try {
            return serializer.deserialize(cls, text);
        }
        catch (MessageDeserializationException e) {
            log.warn(String.format("Received invalid message: src=%s ch=%s class=%s error={%s}",
                    EndpointIdAttrs.getFormattedRemoteId(channel), channel.id(), cls.getSimpleName(),
                    e.getMessage()));
            throw e;
        }
    }

    /**
     * A NOIDLE keep-alive needs no answer; reading it is enough to keep the channel from being
     * closed as idle.
     */
    public void recvNoIdle(String text) {
        if (log.isTraceEnabled()) {
            log.trace(String.format("Recv NOIDLE: src=%s ch=%s",
                    EndpointIdAttrs.getFormattedRemoteId(channel), channel.id()));
        }
    }
}
