/*
 * Immutable pairing of a server id with its URI whose equality and hash code use only the id. Two
 * entries for the same server with different URIs are equal, and a hash-based set keeps at most
 * one of them.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.air.devilfish.agentcomm.ServerId;

import java.net.URI;

public final class KnownServer {

    private final ServerId serverId;
    private final URI uri;


    public KnownServer(ServerId serverId, URI uri) {
        // Both parts are required; a null fails here with a NullPointerException.
        serverId.getClass();  // NPE if null
        uri.getClass();  // NPE if null

        this.serverId = serverId;
        this.uri = uri;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj instanceof KnownServer) {
            KnownServer rhs = (KnownServer) obj;
            return this.serverId.equals(rhs.serverId);
        }
        return false;
    }


    @Override
    public int hashCode() {
        return serverId.hashCode();
    }


    @Override
    public String toString() {
        return serverId + "=" + uri;
    }


    public ServerId getServerId() {
        return serverId;
    }


    public URI getUri() {
        return uri;
    }
}
