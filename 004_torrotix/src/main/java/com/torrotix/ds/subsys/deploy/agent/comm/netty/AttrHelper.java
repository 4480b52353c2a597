/*
 * Gives instance-method access to per-connection attributes stored on a Netty AttributeMap, so
 * every call works the same on a Channel or a ChannelHandlerContext. Peer TLS details are only
 * read, through PinAttrs. Local and remote endpoint ids are read and written through
 * EndpointIdAttrs, and agent and server ids through ServerAttrs. Each method delegates to one
 * static call and adds no state or checks of its own.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.PinAttrs;
import com.torrotix.air.devilfish.agentcomm.ServerId;

import io.netty.util.AttributeMap;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class AttrHelper {
    
    public String getPeerName(AttributeMap chOrCtx) {
        return PinAttrs.getPeerName(chOrCtx);
    }
    
    public X500Principal getPeerIdentity(AttributeMap chOrCtx) {
        return PinAttrs.getPeerIdentity(chOrCtx);
    }
    
    public X509Certificate getPeerCertificate(AttributeMap chOrCtx) {
        return PinAttrs.getPeerCertificate(chOrCtx);
    }
    
    public PublicKey getPeerPublicKey(AttributeMap chOrCtx) {
        return PinAttrs.getPeerPublicKey(chOrCtx);
    }
    
    
    public EndpointId getRemoteId(AttributeMap chOrCtx) {
        return EndpointIdAttrs.getRemoteId(chOrCtx);
    }
    
    public void setRemoteId(AttributeMap chOrCtx, EndpointId remoteId) {
        EndpointIdAttrs.setRemoteId(chOrCtx, remoteId);
    }
    
    /**
     * Formatting of the remote id is left wholly to EndpointIdAttrs.
     */
    public String getFormattedRemoteId(AttributeMap chOrCtx) {
        return EndpointIdAttrs.getFormattedRemoteId(chOrCtx);
    }
    
    public EndpointId getLocalId(AttributeMap chOrCtx) {
        return EndpointIdAttrs.getLocalId(chOrCtx);
    }
    
    public void setLocalId(AttributeMap chOrCtx, EndpointId localId) { 
        EndpointIdAttrs.setLocalId(chOrCtx, localId);
    }
    
    
    /**
     * ServerAttrs uses the same AttributeKey objects as EndpointIdAttrs, so an id set here can be
     * read through either class.
     */
    public AgentId getAgentId(AttributeMap chOrCtx) {
        return ServerAttrs.getAgentId(chOrCtx);
    }
    
    public void setAgentId(AttributeMap chOrCtx, AgentId agentId) {
        ServerAttrs.setAgentId(chOrCtx, agentId);
    }

    public ServerId getServerId(AttributeMap chOrCtx) {
        return ServerAttrs.getServerId(chOrCtx);
    }
    
    public void setServerId(AttributeMap chOrCtx, ServerId serverId) {
        ServerAttrs.setServerId(chOrCtx, serverId);
    }
}
