/*
 * Holds one required ProtocolSerializer and builds a RecvHelper from either a Channel or a
 * ChannelHandlerContext. The same serializer is reused for every helper it creates.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.RecvHelper;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

public class RecvHelperFactory {
    private final ProtocolSerializer serializer;
    
    public RecvHelperFactory(ProtocolSerializer serializer) {
        this.serializer = Objects.requireNonNull(serializer);
    }
    
    public RecvHelper createFromChannel(Channel channel) {
        return RecvHelper.forChannel(channel, serializer);
    }
    
    public RecvHelper createFromContext(ChannelHandlerContext context) {
        return RecvHelper.forContext(context, serializer);
    }
}
