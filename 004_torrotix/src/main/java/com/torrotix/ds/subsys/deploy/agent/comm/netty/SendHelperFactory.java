/*
 * Holds one required ProtocolSerializer and builds a SendHelper from either a Channel or a
 * ChannelHandlerContext. The same serializer is reused for every helper it creates.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

public class SendHelperFactory {
    private final ProtocolSerializer serializer;
    
    public SendHelperFactory(ProtocolSerializer serializer) {
        this.serializer = Objects.requireNonNull(serializer);
    }
    
    public SendHelper createFromChannel(Channel channel) {
        return SendHelper.forChannel(channel, serializer);
    }
    
    public SendHelper createFromContext(ChannelHandlerContext context) {
        return SendHelper.forContext(context, serializer);
    }
}
