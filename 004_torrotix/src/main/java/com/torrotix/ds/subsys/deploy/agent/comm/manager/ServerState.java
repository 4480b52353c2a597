/*
 * Tracks one remote server: the agent ids it has announced, a server connection used to forward
 * agent messages, and a client connection used to announce local agent connects and disconnects.
 * Local changes go out only after sendInitialAgents has run on the current client connection.
 * Before that they are merged into queued connect and disconnect sets, which sendInitialAgents
 * flushes right after the initial list. Clearing the client connection resets this handshake and
 * drops the queues. Connection, flag and queue state are guarded by the object's monitor; the
 * agent id set is a concurrent set.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentMessage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ServerState {
    //*************************************************************************
    // Logging
    //*************************************************************************
    
    private static final Logger log = Logger.getLogger(ServerState.class);
    
    //*************************************************************************
    // Members
    //*************************************************************************
    
    final ServerId serverId;
    /**
     * Filled by remoteAgentConnect and emptied by remoteAgentDisconnect. send forwards only to ids
     * in this set. It is backed by a ConcurrentHashMap, and getModifiableAgentIdSet hands it out
     * without taking the monitor.
     */
    private final Set<AgentId> agentIds;
    private final ProtocolSerializer serializer;
    
    private S2SServerConnection serverConnection;
    private S2SClientConnection clientConnection;
    /**
     * Stays false until sendInitialAgents runs with a client connection present. While it is
     * false, local connects and disconnects are queued instead of sent.
     */
    private boolean initialAgentsSent;
    /**
     * Created lazily; null means nothing is queued. The two queue methods keep the sets disjoint.
     */
    private Set<AgentId> queuedConnects;
    private Set<AgentId> queuedDisconnects;
    
    //*************************************************************************
    // Constructors
    //*************************************************************************
    
    public ServerState(ServerId serverId, ProtocolSerializer serializer) {
        serverId.getClass();
        serializer.getClass();
        
        this.serverId = serverId;
        this.serializer = serializer;
        this.agentIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }
    
    //*************************************************************************
    // Getters
    //*************************************************************************
    
    public ServerId getServerId() {
        return serverId;
    }
    
    public synchronized void setServerConnection(S2SServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }
    
    public synchronized void removeServerConnection(S2SServerConnection serverConnection) {
        // Compared by identity, so a late removal of a connection that was already replaced leaves
        // the newer connection in place.
        if (this.serverConnection == serverConnection) {
            setServerConnection(null);
        }
    }
    
    public synchronized void setClientConnection(S2SClientConnection clientConnection) {
        this.clientConnection = clientConnection;
        // Dropping the client connection restarts the handshake. The next connection must get
        // initial agents again, and changes queued for the old one are discarded. Setting a
        // non-null connection leaves the flag and queues as they are.
        if (clientConnection == null) {
            initialAgentsSent = false;
            queuedConnects = null;
            queuedDisconnects = null;
        }
    }
    
    public synchronized void removeClientConnection(S2SClientConnection clientConnection) {
        if (this.clientConnection == clientConnection) {
            setClientConnection(null);
        }
    }
    
    public synchronized boolean isInitialAgentsSent() {
        return initialAgentsSent;
    }
    
    //*************************************************************************
    // Remote server support
    //*************************************************************************
    
    public synchronized void sendInitialAgents(final Collection<AgentId> ids) {
        // With no client connection the call does nothing and the flag stays false.
        final S2SClientConnection conn = clientConnection;
        if (conn != null) {
            // Above 50 ids only the count is logged, which keeps the debug line short.
            if (ids.size() > 50) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Send initial agents: to=%s agents=<%d agents>",
                            serverId,
                            ids.size()));
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Send initial agents: to=%s agents=%s",
                            serverId,
                            ids));
                }
            }
            // The flag must be set before flushing, because sendQueuedLocalAgentState sends
            // nothing while it is false. Queued changes follow the initial list, so they apply on
            // top of it.
            conn.agentConnect(ids);
            initialAgentsSent = true;
            sendQueuedLocalAgentState();
        }
    }
    
    public synchronized void localAgentConnect(final Collection<AgentId> ids) {
        final S2SClientConnection conn = clientConnection;
        // With no client connection the ids are neither sent nor queued.
        if (conn != null) {
            if (initialAgentsSent) {
                conn.agentConnect(ids);
            }
            else {
                queueLocalAgentConnect(ids);
            }
        }
    }
    
    public synchronized void localAgentDisconnect(final Collection<AgentId> ids) {
        final S2SClientConnection conn = clientConnection;
        if (conn != null) {
            if (initialAgentsSent) {
                conn.agentDisconnect(ids);
            }
            else {
                queueLocalAgentDisconnect(ids);
            }
        }
    }
    
    public synchronized void remoteAgentConnect(final Collection<AgentId> ids) {
        agentIds.addAll(ids);
    }
    
    public synchronized void remoteAgentDisconnect(final Collection<AgentId> ids) {
        agentIds.removeAll(ids);
    }
    
    /**
     * Drops the message when there is no server connection or the remote server has not announced
     * the destination; the drop is logged at debug level only. The message is serialized for
     * logging only when debug is enabled.
     */
    public synchronized void send(AgentId destination, AgentMessage message) {
        final S2SServerConnection conn = serverConnection;
        if ((conn == null) || (!agentIds.contains(destination))) {
            if (log.isDebugEnabled()) {
                final String msg = serializer.serialize(message);
                log.debug(String.format(
                        "No path to agent: to=%s via=%s msg=%s",
                        destination, 
                        serverId,
                        msg));
            }
        }
        else {
            conn.send(destination, message);
            if (log.isDebugEnabled()) {
                final String msg = serializer.serialize(message);
                log.debug(String.format(
                        "Remote send: to=%s via=%s msg=%s",
                        destination, 
                        serverId,
                        msg));
            }
        }
    }
    
    /**
     * Unlike send, this ignores agentIds and forwards to any server connection that is present.
     */
    public synchronized void broadcast(AgentId destination, AgentMessage message) {
        final S2SServerConnection conn = serverConnection;
        if (conn != null) {
            conn.send(destination, message);
            if (log.isDebugEnabled()) {
                final String msg = serializer.serialize(message);
                log.debug(String.format(
                        "Remote send: to=%s via=%s msg=%s",
                        destination, 
                        serverId,
                        msg));
            }
        }
        else {
            if (log.isDebugEnabled()) {
                final String msg = serializer.serialize(message);
                log.debug(String.format(
                        "No path to agent: to=%s via=%s msg=%s",
                        destination, 
                        serverId,
                        msg));
            }
        }
    }
    
    //*************************************************************************
    // Object
    //*************************************************************************
    
    @Override
    public String toString() {
        return String.format("Server{id=%s}", getServerId());
    }
    
    //*************************************************************************
    // Implementation methods
    //*************************************************************************

    synchronized void setInitialAgentsSent(boolean initialAgentsSent) {
        this.initialAgentsSent = initialAgentsSent;
    }

    synchronized S2SServerConnection getServerConnection() {
        return serverConnection;
    }

    synchronized S2SClientConnection getClientConnection() {
        return clientConnection;
    }

    synchronized Set<AgentId> getQueuedConnects() {
        return queuedConnects;
    }

    synchronized Set<AgentId> getQueuedDisconnects() {
        return queuedDisconnects;
    }

    /**
     * Returns the live set, not a copy, and takes no lock. Changes made through it affect send at
     * once.
     */
    Set<AgentId> getModifiableAgentIdSet() {
        return agentIds;
    }

    //*************************************************************************
    // Utilities
    //*************************************************************************
    
    private void queueLocalAgentConnect(final Collection<AgentId> ids) {
        // Queued connects and disconnects cancel each other by id. Example: connect {A,B} and then
        // disconnect {B} leaves connects {A} and disconnects {B}, so each id sits in at most one
        // set and reflects its latest state.
        if (queuedConnects == null) {
            queuedConnects = new HashSet<>();
        }
        queuedConnects.addAll(ids);
        if (queuedDisconnects != null) {
            queuedDisconnects.removeAll(ids);
        }
    }
    
    private void queueLocalAgentDisconnect(final Collection<AgentId> ids) {
        if (queuedDisconnects == null) {
            queuedDisconnects = new HashSet<>();
        }
        queuedDisconnects.addAll(ids);
        if (queuedConnects != null) {
            queuedConnects.removeAll(ids);
        }
    }
    
    private void sendQueuedLocalAgentState() {
        final S2SClientConnection conn = clientConnection;
        if (conn != null) {
            if (initialAgentsSent) {
                // Both sets are detached before sending so the queues end up empty. All connects
                // are sent before any disconnects.
                final Set<AgentId> qc = queuedConnects;
                final Set<AgentId> qd = queuedDisconnects;
                this.queuedConnects = null;
                this.queuedDisconnects = null;
                if (log.isDebugEnabled()) {
                    log.debug(String.format(
                            "Send queued agents: to=%s connect=%s disconnect=%s",
                            serverId,
                            qc,
                            qd));
                }
                if (qc != null) {
                    conn.agentConnect(qc);
                }
                if (qd != null) {
                    conn.agentDisconnect(qd);
                }
            }
        }
    }
}
