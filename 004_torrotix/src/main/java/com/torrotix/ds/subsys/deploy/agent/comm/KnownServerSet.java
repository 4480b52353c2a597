/*
 * Registry of known servers keyed by server id, with each map access made under the instance lock.
 * Whole-set reads and iteration work on a fresh unmodifiable copy, so they never see later changes
 * and never race with writers.
 */
package com.torrotix.ds.subsys.deploy.agent.comm;

import com.torrotix.air.devilfish.agentcomm.ServerId;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class KnownServerSet
    implements Iterable<KnownServer> {

    private Map<ServerId, KnownServer> map =
        new HashMap<ServerId, KnownServer>();

    @Override
    public Iterator<KnownServer> iterator() {
        return getKnownServers().iterator();
    }

    /**
     * Removal goes by id only, so any KnownServer with the same id removes the stored entry even
     * if its URI differs.
     */
    public synchronized void removeKnownServer(KnownServer server) {
        server.getClass();  // NPE if null
        map.remove(server.getServerId());
    }

    public synchronized void addKnownServer(KnownServer server) {
        server.getClass();  // NPE if null
        // An entry whose id is already present is replaced, which also updates its stored URI.
        map.put(server.getServerId(), server);
    }

    public synchronized KnownServer getKnownServer(ServerId serverId) {
        serverId.getClass();  // NPE if null
        return map.get(serverId);
    }

    public synchronized Set<KnownServer> getKnownServers() {
        return Collections.unmodifiableSet(new HashSet<KnownServer>(map.values()));
    }

    public synchronized boolean isKnownServer(ServerId serverId) {
        return map.containsKey(serverId);
    }

    /**
     * Not synchronized itself, but delegates to the synchronized overload; a null server fails
     * with a NullPointerException.
     */
    public boolean isKnownServer(KnownServer server) {
        return isKnownServer(server.getServerId());
    }

    public synchronized int size() {
        return map.size();
    }
}
