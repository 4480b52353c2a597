/*
 * Builds S2SServerConnection objects. Each given channel is paired with a SendHelper that
 * SendHelperFactory creates from that same channel, so callers pass only the remote server id and
 * the channel.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;

import io.netty.channel.Channel;

public class S2SServerConnectionFactory {
    //*************************************************************************
    // Members
    //*************************************************************************
	
	private final SendHelperFactory sendHelperFactory;
	
	//*************************************************************************
    // Constructors
    //*************************************************************************
	
	public S2SServerConnectionFactory(SendHelperFactory sendHelperFactory) {
	    // getClass() throws NullPointerException on a null factory, so the failure shows up at
	    // construction.
	    sendHelperFactory.getClass();
	    
	    this.sendHelperFactory = sendHelperFactory;
    }
	
	//*************************************************************************
    // Actions
    //*************************************************************************
	
    public S2SServerConnection create(ServerId remoteId, Channel channel) {
        // createFromChannel is called once per create call and nothing is cached here. Null checks
        // on remoteId and channel happen in the connection constructor.
        return new S2SServerConnection(
                remoteId,
                channel,
                sendHelperFactory.createFromChannel(channel));
    }
}
