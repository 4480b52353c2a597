/*
 * Builds S2SClientConnection objects. Each given channel is paired with a SendHelper that
 * SendHelperFactory makes from that same channel, so callers supply only the remote server id and
 * the channel.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.SendHelperFactory;

import io.netty.channel.Channel;

public class S2SClientConnectionFactory {
    //*************************************************************************
    // Members
    //*************************************************************************
	
	private final SendHelperFactory sendHelperFactory;
	
	//*************************************************************************
    // Constructors
    //*************************************************************************
	
	public S2SClientConnectionFactory(SendHelperFactory sendHelperFactory) {
	    // Null check: getClass() throws NullPointerException when no factory is given.
	    sendHelperFactory.getClass();
	    
	    this.sendHelperFactory = sendHelperFactory;
    }
	
	//*************************************************************************
    // Actions
    //*************************************************************************
	
    public S2SClientConnection create(final ServerId remoteId, final Channel channel) {
        // createFromChannel runs once for each create call. This factory keeps no record of the
        // connections it returns, and argument null checks happen in the connection constructor.
        return new S2SClientConnection(
                remoteId,
                channel,
                sendHelperFactory.createFromChannel(channel));
    }
}
