/*
 * Static, non-instantiable accessors that read and write the agent and server ids on a channel's
 * or context's attribute map.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.ServerId;

import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

public class ServerAttrs {

    /**
     * These keys are aliases of the EndpointIdAttrs keys, not new keys, so both classes see the
     * same values.
     */
    public static final AttributeKey<AgentId> AgentId = EndpointIdAttrs.AgentId;
    public static final AttributeKey<ServerId> ServerId = EndpointIdAttrs.ServerId;


    public static AgentId getAgentId(AttributeMap chOrCtx) {
        return chOrCtx.attr(AgentId).get();
    }

    public static void setAgentId(AttributeMap chOrCtx, AgentId agentId) {
        chOrCtx.attr(AgentId).set(agentId);
    }
    
    public static ServerId getServerId(AttributeMap chOrCtx) {
        return chOrCtx.attr(ServerId).get();
    }
    
    public static void setServerId(AttributeMap chOrCtx, ServerId serverId) {
        chOrCtx.attr(ServerId).set(serverId);
    }

    /**
     * Throwing here means even reflective construction fails.
     */
    private ServerAttrs() {
        throw new UnsupportedOperationException();
    }
}
