package com.torrotix.air.devilfish.agentcomm;

import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

/**
 * Channel attributes that name the two ends of a channel. The local and remote ids hold any kind
 * of endpoint id; the agent and server ids hold the authenticated peer of that kind.
 */
public final class EndpointIdAttrs {

    public static final AttributeKey<EndpointId> LocalId =
            AttributeKey.valueOf(EndpointIdAttrs.class, "LocalId");
    public static final AttributeKey<EndpointId> RemoteId =
            AttributeKey.valueOf(EndpointIdAttrs.class, "RemoteId");
    public static final AttributeKey<AgentId> AgentId =
            AttributeKey.valueOf(EndpointIdAttrs.class, "AgentId");
    public static final AttributeKey<ServerId> ServerId =
            AttributeKey.valueOf(EndpointIdAttrs.class, "ServerId");

    public static EndpointId getLocalId(AttributeMap chOrCtx) {
        return chOrCtx.attr(LocalId).get();
    }

    public static void setLocalId(AttributeMap chOrCtx, EndpointId localId) {
        chOrCtx.attr(LocalId).set(localId);
    }

    public static EndpointId getRemoteId(AttributeMap chOrCtx) {
        return chOrCtx.attr(RemoteId).get();
    }

    public static void setRemoteId(AttributeMap chOrCtx, EndpointId remoteId) {
        chOrCtx.attr(RemoteId).set(remoteId);
    }

    /**
     * @return the remote id as text, or "unknown" while the remote end has not been identified
     */
    public static String getFormattedRemoteId(AttributeMap chOrCtx) {
        EndpointId id = getRemoteId(chOrCtx);
        return (id == null) ? "unknown" : id.toString();
    }

    private EndpointIdAttrs() {
    }
}
