/*
 * Wraps one server-to-server channel used to forward agent messages. send puts the destination
 * agent id and the message into an AgentMessageWrapperMessage and hands it to the channel's
 * SendHelper. The remote id and the channel are exposed for ServerState and the connection events.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentMessageWrapperMessage;

import io.netty.channel.Channel;

public class S2SServerConnection {
    //*************************************************************************
    // Members
    //*************************************************************************
    
    private final ServerId remoteId;
    private final Channel channel;
    private final SendHelper sender;
    
    //*************************************************************************
    // Constructors
    //*************************************************************************
    
    public S2SServerConnection(
            final ServerId remoteId,
            final Channel channel,
            final SendHelper sender) {
        // Calling getClass() on null throws NullPointerException, so a connection never exists
        // with a missing id, channel or sender.
        remoteId.getClass();
        channel.getClass();
        sender.getClass();
        
        this.remoteId = remoteId;
        this.channel = channel;
        this.sender = sender;
    }
    
    //*************************************************************************
    // Getters
    //*************************************************************************
    
    public ServerId getRemoteId() {
        return remoteId;
    }
    
    public Channel getChannel() {
        return channel;
    }
    
    //*************************************************************************
    // Actions
    //*************************************************************************
    
    public void send(AgentId destination, AgentMessage event) {
        // A new wrapper is built for every call, so no message state is shared between sends.
        AgentMessageWrapperMessage msg = new AgentMessageWrapperMessage();
        msg.setDestination(destination);
        msg.setMessage(event);
        sender.send(msg);
    }
}
