/*
 * Creates ServerState objects for given server ids. Every state it returns shares the single
 * ProtocolSerializer passed in here, which those states use only to render messages in debug logs.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;

public class ServerStateFactory {
    //*************************************************************************
    // Members
    //*************************************************************************
    
    private final ProtocolSerializer serializer;
    
    //*************************************************************************
    // Constructors
    //*************************************************************************
    
    public ServerStateFactory(ProtocolSerializer serializer) {
        // getClass() throws NullPointerException on a null serializer, so the factory cannot be
        // built without one.
        serializer.getClass();
        
        this.serializer = serializer;
    }
    
    //*************************************************************************
    // Actions
    //*************************************************************************
    
    public ServerState create(final ServerId serverId) {
        return new ServerState(serverId, serializer);
    }
}
