/*
 * Netty inbound handler that writes one debug line when a channel becomes active and one when it
 * goes inactive, then forwards the same event.
 */
package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.log4j.Logger;

/**
 * First handler of an agent communication pipeline: logs at debug level when the channel opens
 * and closes, then passes the event on.
 */
public class ChannelActivityLogHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = Logger.getLogger(ChannelActivityLogHandler.class);

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // The guard skips String.format and the address formatting entirely when debug is off.
        if (log.isDebugEnabled()) {
            Channel ch = ctx.channel();
            log.debug(String.format("Channel active: ch=%s local=%s remote=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress())));
        }
        // Forwarding lets later handlers in the pipeline receive the activation; without it they
        // would never see it.
        ctx.fireChannelActive();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (log.isDebugEnabled()) {
            Channel ch = ctx.channel();
            // Adds peer and remote id, which are set on the channel during its life; the remote id
            // prints "unknown" if it was never set.
            log.debug(String.format("Channel inactive: ch=%s local=%s remote=%s peer=%s remoteId=%s",
                    ch.id(),
                    ACLoggers.formatSocketAddress(ch.localAddress()),
                    ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    PinAttrs.getPeerName(ch),
                    EndpointIdAttrs.getFormattedRemoteId(ch)));
        }
        ctx.fireChannelInactive();
    }
}
