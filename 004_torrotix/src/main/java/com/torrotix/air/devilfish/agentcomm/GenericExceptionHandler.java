package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.log4j.Logger;

/**
 * Last handler of an agent communication pipeline: an exception that no earlier handler consumed
 * is logged and the channel is closed.
 */
public class GenericExceptionHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = Logger.getLogger(GenericExceptionHandler.class);

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        new ChannelExceptionLoggingHelper(log, ctx.channel(), true)
            .error("Unhandled channel exception; closing channel", cause);
        ctx.close();
    }
}
