/*
 * Tracks which agents are reachable and routes agent messages to them. Locally connected agents
 * are held in an AgentConnectionMap. Each remote server gets one ServerState, created on the first
 * server-to-server connection in either direction. Local connect and disconnect events update the
 * map, and only an agent's first connection or last disconnection changes its status and is passed
 * to every ServerState. Remote agent events only update a ServerState that already exists.
 * Server-to-server events update the state and then notify the registered
 * ServerConnectionListeners. Messages sent through asAgentMessageService are delivered to local
 * connections, to the server states, or to both.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentMessageService;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * All locally-connected agents and remote server connections are managed through AgentCommunicationManager. 
 */
public class AgentCommunicationManager {
    private static final Logger log = Logger.getLogger(AgentCommunicationManager.class);

    private final ServerStateFactory serverStateFactory;
    private final AgentStatusManager agentStatusManager;
    private final AgentConnectionMap id2connections;
    private final ConcurrentHashMap<ServerId, ServerState> serverId2state;
    private final List<ServerConnectionListener> serverConnectionListeners; 

    /**
     * Every method is a no-op default, so an implementation overrides only the events it needs.
     * The event's visitServerConnectionListener chooses which method is called.
     */
    public interface ServerConnectionListener {
        default void serverConnectionCreated(S2SServerConnectionCreationEvent event) { }
        default void clientConnectionCreated(S2SClientConnectionCreationEvent event) { }
        default void serverConnectionDestroyed(S2SServerConnectionDestructionEvent event) { }
        default void clientConnectionDestroyed(S2SClientConnectionDestructionEvent event) { }
    }
    
    public AgentCommunicationManager(ServerStateFactory serverStateFactory, AgentStatusManager agentStatusManager) {
        this(serverStateFactory, agentStatusManager, 
            new AgentConnectionMap(), 
            new ConcurrentHashMap<>(), 
            new CopyOnWriteArrayList<>());
    }
    
    /**
     * Lets callers inject the collections. Only the factory and the status manager are
     * null-checked, so the injected collections must be non-null, or the first event will fail.
     */
    AgentCommunicationManager(ServerStateFactory serverStateFactory, 
        AgentStatusManager agentStatusManager, 
        AgentConnectionMap id2connections,
        ConcurrentHashMap<ServerId, ServerState> serverId2state,
        CopyOnWriteArrayList<ServerConnectionListener> serverConnectionListeners)
    {
        Objects.requireNonNull(serverStateFactory);
        Objects.requireNonNull(agentStatusManager);
        
        this.serverStateFactory = serverStateFactory;
        this.agentStatusManager = agentStatusManager;
        this.id2connections = id2connections;
        this.serverId2state = serverId2state;
        this.serverConnectionListeners = serverConnectionListeners;
    }

    /**
     * Each call returns a new adapter, but all adapters route through this manager's shared maps.
     */
    public AgentMessageService asAgentMessageService() {
        return new AgentMessageServiceAdapter();
    }
    
    /**
     * The default CopyOnWriteArrayList lets a listener be added while events are being delivered.
     * Duplicates are not filtered, so a listener added twice is notified twice.
     */
    public void addServerConnectionListener(ServerConnectionListener listener) {
        serverConnectionListeners.add(listener);
    }
    
    /** 
     * Send an event to a locally-connected agent, without routing to remote servers.
     */
    public void sendLocally(AgentId destination, AgentMessage event) {
        // An agent with no local connection gets nothing, silently. An agent with several
        // connections gets the message on each of them.
        List<AgentConnection> conns = id2connections.getAgentConnections(destination);
        if (!conns.isEmpty()) {
            for (AgentConnection conn : conns) {
                conn.send(event);
            }
        }
    }
    
    public void localAgentConnectionCreated(LocalAgentConnectionCreationEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }

        // addAgentConnection returns true only for the agent's first connection. For example, a
        // second channel for the same agent returns false, and markAgentOnline and the server
        // notifications are skipped.
        if (id2connections.addAgentConnection(event.getConnection())) {
            agentStatusManager.markAgentOnline(event.getConnection());

            final Set<AgentId> agentIds = Collections.singleton(event.getAgentId());
            for (ServerState s : serverId2state.values()) {
                s.localAgentConnect(agentIds);
            }
        }
    }

    public void localAgentConnectionDestroyed(LocalAgentConnectionDestructionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }

        // This is the mirror of connect: the agent is marked offline and servers are told only
        // when no connection remains for it.
        if (id2connections.removeAgentConnection(event.getConnection())) {
            agentStatusManager.markAgentOffline(event.getConnection());

            final Set<AgentId> agentIds = Collections.singleton(event.getAgentId());
            for (ServerState s : serverId2state.values()) {
                s.localAgentDisconnect(agentIds);
            }
        }
    }

    public void remoteAgentConnectionCreated(RemoteAgentConnectionCreationEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }

        // No state is created here. Remote agent events for a server that has no state yet are
        // dropped.
        ServerState state = serverId2state.get(event.getServerId());
        if (state != null) {
            state.remoteAgentConnect(event.getAgentIds());
        }
    }

    public void remoteAgentConnectionDestroyed(RemoteAgentConnectionDestructionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }

        ServerState state = serverId2state.get(event.getServerId());
        if (state != null) {
            state.remoteAgentDisconnect(event.getAgentIds());
        }
    }

    public void s2sClientConnectionCreated(S2SClientConnectionCreationEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }

        // computeIfAbsent creates at most one state per remote server ID, even when the client and
        // server connection events race.
        ServerState state = serverId2state.computeIfAbsent(event.getRemoteServerId(), serverStateFactory::create);
        state.setClientConnection(event.getConnection());

        // The flag is checked so that the full local agent list is sent only while the state
        // reports it has not been sent. It receives the live key view of the map.
        if (!state.isInitialAgentsSent()) {
            state.sendInitialAgents(id2connections.getAgentIds());
        }
        
        fireConnectionEvent(event);
    }

    public void s2sClientConnectionDestroyed(S2SClientConnectionDestructionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }

        // Removing a connection leaves the ServerState in the map. Listeners below are notified
        // even when no state existed.
        ServerState state = serverId2state.get(event.getRemoteServerId());
        if (state != null) {
            state.removeClientConnection(event.getConnection());
        }

        fireConnectionEvent(event);
    }

    public void s2sServerConnectionCreated(S2SServerConnectionCreationEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }

        ServerState state = serverId2state.computeIfAbsent(event.getRemoteServerId(), serverStateFactory::create);
        state.setServerConnection(event.getConnection());

        fireConnectionEvent(event);
    }

    public void s2sServerConnectionDestroyed(S2SServerConnectionDestructionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Event: " + event);
        }

        ServerState state = serverId2state.get(event.getRemoteServerId());
        if (state != null) {
            state.removeServerConnection(event.getConnection());
        }

        fireConnectionEvent(event);
    }
    
    public Set<AgentId> getLocallyConnectedAgentIds() {
        return id2connections.getAgentIds();
    }

    /**
     * Local delivery takes priority. For example, if agent A has a local connection, only that
     * connection is used. If it has none, every ServerState's send is called.
     */
    private void send0(AgentId destination, AgentMessage event) {
        List<AgentConnection> conns = id2connections.getAgentConnections(destination);
        if (!conns.isEmpty()) {
            for (AgentConnection conn : conns) {
                conn.send(event);
            }
        }
        else {
            for (ServerState s : serverId2state.values()) {
                s.send(destination, event);
            }
        }
    }
    
    /**
     * Unlike send0, this delivers to the local connections and also to every ServerState.
     */
    private void broadcast0(AgentId destination, AgentMessage event) {
        List<AgentConnection> conns = id2connections.getAgentConnections(destination);
        if (!conns.isEmpty()) {
            for (AgentConnection conn : conns) {
                conn.send(event);
            }
        }
        
        for (ServerState s : serverId2state.values()) {
            s.broadcast(destination, event);
        }
    }
    
    /**
     * This runs on the caller's thread. If visitServerConnectionListener throws, the remaining
     * listeners are skipped.
     */
    private void fireConnectionEvent(S2SConnectionEvent event) {
        for (ServerConnectionListener listener : serverConnectionListeners) {
            event.visitServerConnectionListener(listener);
        }
    }
    
    /**
     * An inner class, so each adapter keeps a reference to its enclosing manager.
     */
    class AgentMessageServiceAdapter implements AgentMessageService {
        @Override
        public void send(AgentId destination, AgentMessage event) {
            AgentCommunicationManager.this.send0(destination, event);
        }

        @Override
        public void broadcast(AgentId destination, AgentMessage event) {
            AgentCommunicationManager.this.broadcast0(destination, event);
        }
    }
}
