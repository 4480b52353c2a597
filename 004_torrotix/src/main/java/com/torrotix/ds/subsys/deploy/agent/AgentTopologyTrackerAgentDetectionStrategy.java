/*
 * Keeps the agent manager and the stored Relay records in line with the connection topology that
 * an AgentTopologyTrackerForServer sees for this server. Changes arrive in two ways: the tracker
 * calls the listener methods for single or batched agent, relay-agent, relay and server events,
 * and start registers a periodic synchronizer whose callback runs doSynchronize with a TxManager.
 * Agent changes go to the UDAgentManager through agentStatusChanged. Relay changes are written to
 * Relay entities through RelayFactory while the system user is set on UserLookup. The volatile
 * manager field, set by setAgentManager, and the tracker passed to the constructor are the state
 * that both paths share.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.agent_mgr.AgentDetectionStrategy;
import com.torrotix.air.agent_mgr.AgentManager;
import com.torrotix.air.agent_topology.AgentListener;
import com.torrotix.air.agent_topology.AgentTopologyTrackerForServer;
import com.torrotix.air.agent_topology.RelayAgentListener;
import com.torrotix.air.agent_topology.RelayInfo;
import com.torrotix.air.agent_topology.RelayListener;
import com.torrotix.air.agent_topology.RelayNetworkInterface;
import com.torrotix.air.agent_topology.ServerListener;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent.CommunicationType;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.relay.Relay.RelayStatus;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Query;

public class AgentTopologyTrackerAgentDetectionStrategy
    implements AgentDetectionStrategy, AgentListener, RelayAgentListener, RelayListener, ServerListener {

    private final static Logger log = Logger.getLogger(AgentTopologyTrackerAgentDetectionStrategy.class);

    /**
     * System property name read by start; its value is the synchronizer period in milliseconds.
     */
    private final static String SYNC_PERIOD_KEY =
            "com.torrotix.ds.subsys.deploy.agent.AgentTopologyTrackerAgentDetectionStrategy.syncPeriod";

    /**
     * Period used when the property is absent, cannot be parsed as a long, or is zero or negative.
     */
    private final static long SYNC_PERIOD_DEFAULT = 15000L;

    private final AgentTopologyTrackerForServer tracker;

    /**
     * Volatile because setAgentManager writes it while listener callbacks on other threads read
     * it; it stays null until setAgentManager is called.
     */
    private volatile UDAgentManager manager;
    
    public static enum RelayEventType {
        RelayEvent,
        RelayInfoEvent
    }
    
    public AgentTopologyTrackerAgentDetectionStrategy(AgentTopologyTrackerForServer tracker) {
        Check.nonNull(tracker);
        this.tracker = tracker;
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent_mgr.AgentDetectionStrategy#setAgentManager(com.torrotix.air.agent_mgr.AgentManager)
     */
    public void setAgentManager(AgentManager manager) {
        // The cast needs the concrete UDAgentManager for agentStatusChanged, so any other
        // AgentManager implementation makes this throw ClassCastException.
        this.manager = (UDAgentManager) manager;
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent_mgr.AgentDetectionStrategy#start()
     */
    public synchronized void start() {

        // Long.getLong returns the default when the property is missing or not a number; for
        // example, -D...syncPeriod=5000 gives 5000, and an absent property gives 15000.
        long period = Long.getLong(SYNC_PERIOD_KEY, SYNC_PERIOD_DEFAULT);
        // A non-positive value such as 0 or -1 is replaced with 15000, so the synchronizer never
        // gets a period of zero or below.
        if (period <= 0L) {
            period = SYNC_PERIOD_DEFAULT;
        }

        // Every periodic run, and every synchronizeNow request, ends in doSynchronize with the
        // TxManager that the tracker passes in.
        tracker.runSynchronizer(period, new AgentTopologyTrackerForServer.Synchronizer() {
            public void synchronize(TxManager txman) {
                doSynchronize(txman);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent_mgr.AgentDetectionStrategy#stop()
     */
    public synchronized void stop() {
        // Closing the tracker is the only shutdown step; synchronized so it cannot interleave with
        // start.
        tracker.close();
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent_topology.ServerListener#serverConnect(com.torrotix.air.agent_topology.ServerListener.ServerEvent)
     */
    public void serverConnect(ServerEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Server connect event: synchronzing now: " + event);
        }
        // A change in server connections can alter which agents and relays are reachable, so a
        // full synchronization is requested at once instead of waiting for the next period.
        tracker.synchronizeNow();
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent_topology.ServerListener#serverDisconnect(com.torrotix.air.agent_topology.ServerListener.ServerEvent)
     */
    public void serverDisconnect(ServerEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Server disconnect event: synchronzing now: " + event);
        }
        tracker.synchronizeNow();
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent_topology.RelayListener#relayConnect(com.torrotix.air.agent_topology.RelayListener.RelayEvent)
     */
    public void relayConnect(RelayEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Relay connect event: ignoring: " + event);
        }
        
        // The relay is created or marked online inside its own transaction, because this callback
        // does not run inside the synchronizer's transaction.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // Relay updates run as the system user; the inner finally sets the user back to null
            // whether handling succeeds or throws.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                handleRelayEvent(event);
                // handleRelayEvent catches its own exceptions, so commit is reached even when
                // looking up or creating the relay fails.
                txman.commit();
            }
            finally {
                UserLookup.setUser(null);
            }
        }
        finally {
            // end runs in every case, so the transaction is closed even when commit is skipped by
            // an exception.
            txman.end();
        }
        
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent_topology.RelayListener#relayDisconnect(com.torrotix.air.agent_topology.RelayListener.RelayEvent)
     */
    public void relayDisconnect(RelayEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Relay disconnect event: synchronizing now: " + event);
        }
        // Requests a full resync first, then marks this relay offline directly below so its record
        // changes without waiting for that run.
        tracker.synchronizeNow();
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // Looks the relay up by endpoint id; an unknown relay is left alone and the empty
                // transaction is still committed.
                RelayFactory relayFactory = FactoryLookup.getRelayFactory();
                Relay relay = relayFactory.getRelay(event.getRelayId().getEndpointId());
                if (relay != null) {
                    relay.setStatus(RelayStatus.OFFLINE);
                    // setLastContact also runs on disconnect, so lastContact records the time the
                    // relay was last seen.
                    relay.setLastContact();
                }
                txman.commit();
            }
            finally {
                UserLookup.setUser(null);
            }
        }
        finally {
            txman.end();
        }
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent_topology.RelayAgentListener#relayAgentConnect(com.torrotix.air.agent_topology.RelayAgentListener.RelayAgentEvent)
     */
    public void relayAgentConnect(RelayAgentEvent event) {
        // Copying the volatile field into a local means the null check and the call below use the
        // same manager, even if setAgentManager runs at the same time.
        UDAgentManager manager = this.manager;
        if (manager == null) {
            if (log.isDebugEnabled()) {
                log.debug("Relay agent connect event: ignoring: no manager: " + event);
            }
            return;
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Relay agent connect event: signalling manager: " + event);
        }
        
        // Relay-agent events pass the relay's endpoint id, the agent's endpoint id, true for
        // connect and CommunicationType.JMS; the disconnect handlers pass false in the same
        // position.
        manager.agentStatusChanged(event.getRelayId().getEndpointId(), event.getAgentId().getEndpointId(), true, true, false, CommunicationType.JMS);
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent_topology.RelayAgentListener#relayAgentDisconnect(com.torrotix.air.agent_topology.RelayAgentListener.RelayAgentEvent)
     */
    public void relayAgentDisconnect(RelayAgentEvent event) {
        UDAgentManager manager = this.manager;
        if (manager == null) {
            if (log.isDebugEnabled()) {
                log.debug("Relay agent disconnect event: ignoring: no manager: " + event);
            }
            return;
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Relay agent disconnect event: signalling manager: " + event);
        }
        
        // Same call as relayAgentConnect except the third argument is false.
        manager.agentStatusChanged(event.getRelayId().getEndpointId(), event.getAgentId().getEndpointId(), false, true, false, CommunicationType.JMS);
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent_topology.RelayAgentListener#relayAgentConnectBatch(java.util.Collection)
     */
    public void relayAgentConnectBatch(Collection<RelayAgentEvent> batch) {
        UDAgentManager manager = this.manager;
        if (manager == null) {
            if (log.isDebugEnabled()) {
                log.debug("Relay agent connect batch: ignoring: no manager: " + batch.size());
                for (RelayAgentEvent e: batch) {
                    log.debug("Batched event: " + e);
                }
            }
            return;
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Relay agent connect batch: signalling manager: " + batch.size());
        }
        
        // Each event in the batch is passed on separately, in iteration order; an empty batch logs
        // its size and makes no calls.
        for (RelayAgentEvent e: batch) {
            if (log.isDebugEnabled()) {
                log.debug("Batched event: " + e);
            }
            
            manager.agentStatusChanged(e.getRelayId().getEndpointId(), e.getAgentId().getEndpointId(), true, true, false, CommunicationType.JMS);
        }
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent_topology.RelayAgentListener#relayAgentDisconnectBatch(java.util.Collection)
     */
    public void relayAgentDisconnectBatch(Collection<RelayAgentEvent> batch) {
        UDAgentManager manager = this.manager;
        if (manager == null) {
            if (log.isDebugEnabled()) {
                log.debug("Relay agent disconnect batch: ignoring: no manager: " + batch.size());
                for (RelayAgentEvent e: batch) {
                    log.debug("Batched event: " + e);
                }
            }
            return;
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Relay agent disconnect batch: signalling manager: " + batch.size());
        }
        
        for (RelayAgentEvent e: batch) {
            if (log.isDebugEnabled()) {
                log.debug("Batched event: " + e);
            }
            
            manager.agentStatusChanged(e.getRelayId().getEndpointId(), e.getAgentId().getEndpointId(), false, true, false, CommunicationType.JMS);
        }
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent_topology.AgentListener#agentConnect(com.torrotix.air.agent_topology.AgentListener.AgentEvent)
     */
    public void agentConnect(AgentEvent event) {
        UDAgentManager manager = this.manager;
        if (manager == null) {
            if (log.isDebugEnabled()) {
                log.debug("Agent connect event: ignoring: no manager: " + event);
            }
            return;
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Agent connect event: signalling manager: " + event);
        }
        
        // Direct agent events have no relay, so null is passed as the relay id.
        manager.agentStatusChanged(null, event.getAgentId().getEndpointId(), true, true, false, CommunicationType.JMS);
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent_topology.AgentListener#agentDisconnect(com.torrotix.air.agent_topology.AgentListener.AgentEvent)
     */
    public void agentDisconnect(AgentEvent event) {
        UDAgentManager manager = this.manager;
        if (manager == null) {
            if (log.isDebugEnabled()) {
                log.debug("Agent disconnect event: ignoring: no manager: " + event);
            }
            return;
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Agent disconnect event: signalling manager: " + event);
        }
        
        manager.agentStatusChanged(null, event.getAgentId().getEndpointId(), false, true, false, CommunicationType.JMS);
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent_topology.AgentListener#agentConnectBatch(java.util.Collection)
     */
    public void agentConnectBatch(Collection<AgentEvent> batch) {
        // Unlike the other batch handlers, this no-manager branch logs only the batch size, not
        // each event.
        UDAgentManager manager = this.manager;
        if (manager == null) {
            if (log.isDebugEnabled()) {
                log.debug("Agent connect batch: ignoring: no manager: " + batch.size());
            }
            return;
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Agent connect batch: signalling manager: " + batch.size());
        }
        
        for (AgentEvent e: batch) {
            if (log.isDebugEnabled()) {
                log.debug("Batched event: " + e);
            }
            
            manager.agentStatusChanged(null, e.getAgentId().getEndpointId(), true, true, false, CommunicationType.JMS);
        }
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent_topology.AgentListener#agentDisconnectBatch(java.util.Collection)
     */
    public void agentDisconnectBatch(Collection<AgentEvent> batch) {
        UDAgentManager manager = this.manager;
        if (manager == null) {
            if (log.isDebugEnabled()) {
                log.debug("Agent disconnect batch: ignoring: no manager: " + batch.size());
                for (AgentEvent e: batch) {
                    log.debug("Batched event: " + e);
                }
            }
            return;
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Agent disconnect batch: signalling manager: " + batch.size());
        }
        
        for (AgentEvent e: batch) {
            if (log.isDebugEnabled()) {
                log.debug("Batched event: " + e);
            }
            
            manager.agentStatusChanged(null, e.getAgentId().getEndpointId(), false, true, false, CommunicationType.JMS);
        }
    }

    /**
     * Runs in the synchronizer's transaction and reconciles agents first (disconnected, then
     * connected) and then relays, with each step running its own queries; the relay contact-time
     * update comes last.
     */
    void doSynchronize(TxManager txman) {
        if (log.isDebugEnabled()) {
            log.debug("Synchronizing agent statuses");
        }
        
        // Both agent steps send their results to the manager field without checking it for null,
        // so a manager must be set before any agent needs syncing.
        syncDisconnectedAgents(txman);
        syncConnectedAgents(txman);
        
        // Relay steps write to Relay entities directly instead of going through the manager.
        syncDisconnectedRelays(txman);
        syncConnectedRelays(txman);
        
        // The bulk update stamps every relay that is ONLINE in the database at this point.
        updateOnlineRelaysContactTime(txman);
    }

    /**
     * Reports to the manager as disconnected every agent that is not OFFLINE in the Agent table
     * but is not reachable from this server by any of the four routes queried below.
     */
    private void syncDisconnectedAgents(TxManager txman) {

        @SuppressWarnings("deprecation")
        Query q =
            txman.getSession().createSQLQuery(
                          "select "
                        + "  s2a.to_agent_id "
                        + "from "
                        + "  top_server2agent s2a "
                        + "where "
                        + "  s2a.from_server_id = :fromServerId "
                        + "union all "
                        + "select "
                        + "  s2a.to_agent_id "
                        + "from "
                        + "  top_server2server s2s, "
                        + "  top_server2agent s2a "
                        + "where "
                        + "  s2s.to_server_id = s2a.from_server_id "
                        + "and s2s.from_server_id = :fromServerId "
                        + "union all "
                        + "select "
                        + "  r2a.to_agent_id "
                        + "from "
                        + "  top_server2relay s2r, "
                        + "  top_relay2agent r2a "
                        + "where "
                        + "  s2r.to_relay_id = r2a.from_relay_id "
                        + "and ( "
                        + "    r2a.from_server_id = :fromServerId "
                        + " or  r2a.from_server_id is null) "
                        + "and s2r.from_server_id = :fromServerId "
                        + "union all "
                        + "select "
                        + "  r2a.to_agent_id "
                        + "from "
                        + "  top_server2server s2s, "
                        + "  top_server2relay s2r, "
                        + "  top_relay2agent r2a "
                        + "where "
                        + "  s2s.to_server_id = s2r.from_server_id "
                        + "and s2r.to_relay_id = r2a.from_relay_id "
                        + "and ( "
                        + "    s2r.from_server_id = r2a.from_server_id "
                        + " or  r2a.from_server_id is null) "
                        + "and s2s.from_server_id = :fromServerId "
                    );

        // The four union branches cover agents connected to this server, to a peer server, to a
        // relay of this server, and to a relay of a peer server; relay2agent rows with a null
        // from_server_id count for any server.
        q.setParameter("fromServerId", tracker.getServerId());

        // Guards against calling the manager twice when the Agent query returns more than one row
        // with the same endpoint id.
        Set<String> synced = new HashSet<String>();
        // union all can repeat an agent id; the HashSet collapses those repeats, so an agent
        // reached by two routes counts once.
        Set<String> connectedEndpointIdSet = new HashSet<String>(q.list());

        // HQL over the Agent entity returns Object[] rows of relayId and endpointId, in that
        // order; rows with a null endpointId are left out because they could never match a
        // connected id.
        Query agentQuery = txman.getSession().createQuery("select "
            + "  relayId, "
            + "  endpointId "
            + "from "
            + "  Agent "
            + "where "
            + "  status != :offline "
            + "and endpointId is not null ");

        agentQuery.setParameter("offline", Agent.AgentStatus.OFFLINE);

        List<Object[]> notOfflineAgentToRelayList = agentQuery.list();

        // Example: connected set {A}, Agent rows (r1,A,ONLINE) and (null,B,ONLINE); A is skipped,
        // and B is reported with relay null and connect flag false.
        for (Object[] pair: notOfflineAgentToRelayList) {
            String endpointId = (String) pair[1];

            String relayId = (String) pair[0];

            if (!connectedEndpointIdSet.contains(endpointId)) {
                if (synced.add(endpointId)) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Syncing disconnected agent with manager: relayId=%s, endpointId=%s", relayId, endpointId));
                    }

                    // The stored relayId goes back to the manager as the agent's last relay; the
                    // communication type is null because no event names one here.
                    manager.agentStatusChanged(relayId, endpointId, false, true, false, null);
                }
            }
        }
    }

    /**
     * The reverse of syncConnectedAgents' counterpart: it finds agents still stored as OFFLINE
     * that the topology shows as reachable, so only stale offline records are touched.
     */
    private void syncConnectedAgents(TxManager txman) {
        Query server2agent =
            txman.getSession().createQuery(
                          "select "
                        + "  s2a.toAgentId "
                        + "from "
                        + "  Server2Agent s2a "
                        + "where "
                        + "  s2a.fromServerId = :fromServerId "
                        + "  and exists ( "
                        + "    from "
                        + "      Agent a "
                        + "    where "
                        + "      a.endpointId = s2a.toAgentId "
                        + "      and a.status = :offline) "
                    );

        Query server2server2agent =
            txman.getSession().createQuery(
                          "select "
                        + "  s2a.toAgentId "
                        + "from "
                        + "  Server2Server s2s, Server2Agent s2a "
                        + "where "
                        + "  s2s.toServerId = s2a.fromServerId "
                        + "  and s2s.fromServerId = :fromServerId "
                        + "  and exists ( "
                        + "    from "
                        + "       Agent a "
                        + "    where "
                        + "       a.endpointId = s2a.toAgentId "
                        + "       and a.status = :offline) "
                    );

        // Relay routes also return the relay's id, so the manager learns which relay the agent is
        // behind.
        Query server2relay2agent =
            txman.getSession().createQuery(
                          "select "
                        + "  r2a.fromRelayId, r2a.toAgentId "
                        + "from "
                        + "  Server2Relay s2r, Relay2Agent r2a "
                        + "where "
                        + "  s2r.toRelayId = r2a.fromRelayId "
                        + "  and (r2a.fromServerId = :fromServerId "
                        + "  or r2a.fromServerId is null) "
                        + "  and s2r.fromServerId = :fromServerId "
                        + "  and exists ( "
                        + "    from "
                        + "       Agent a "
                        + "    where "
                        + "       a.endpointId = r2a.toAgentId "
                        + "       and a.status = :offline) "
                    );

        // A relay2agent row counts here only when it was reported by the same peer server that
        // owns the relay connection, or by no server.
        Query server2server2relay2agent =
            txman.getSession().createQuery(
                          "select "
                        + "  r2a.fromRelayId, r2a.toAgentId "
                        + "from "
                        + "  Server2Server s2s, Server2Relay s2r, Relay2Agent r2a "
                        + "where "
                        + "  s2s.toServerId = s2r.fromServerId "
                        + "  and s2r.toRelayId = r2a.fromRelayId "
                        + "  and (s2r.fromServerId = r2a.fromServerId or r2a.fromServerId is null) "
                        + "  and s2s.fromServerId = :fromServerId "
                        + "  and exists ( "
                        + "    from "
                        + "       Agent a "
                        + "    where "
                        + "       a.endpointId = r2a.toAgentId "
                        + "       and a.status = :offline) "
                    );

        // One set shared by all four calls, so an agent reachable by several routes is reported
        // once, by the first query that returns it.
        Set<AgentId> synced = new HashSet<AgentId>();
        // Direct and peer-server routes run before relay routes, so an agent reachable both ways
        // is reported with a null relay id.
        syncConnectedAgentsViaServer(txman, synced, server2agent);
        syncConnectedAgentsViaServer(txman, synced, server2server2agent);
        syncConnectedAgentsViaRelay(txman, synced, server2relay2agent);
        syncConnectedAgentsViaRelay(txman, synced, server2server2relay2agent);
    }

    /**
     * Reports each not-yet-synced agent from q as connected with no relay; q must select AgentId
     * values and have the fromServerId and offline parameters.
     */
    private void syncConnectedAgentsViaServer(TxManager txman, Set<AgentId> synced, Query q) {
        q.setParameter("fromServerId", tracker.getServerId());
        q.setParameter("offline", Agent.AgentStatus.OFFLINE);

        @SuppressWarnings("unchecked")
        List<AgentId> agentIds = q.list();
        for (AgentId agentId: agentIds) {
            if (synced.add(agentId)) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Syncing connected agent with manager: relayId=null, endpointId=%s", agentId));
                }

                // Sync reports pass true, false, true for the three flags, unlike the event
                // handlers' true, true, false, and pass a null communication type.
                manager.agentStatusChanged(null, agentId.getEndpointId(), true, false, true, null);
            }
        }
    }

    /**
     * Like syncConnectedAgentsViaServer, but q must return Object[] rows of RelayId then AgentId.
     */
    private void syncConnectedAgentsViaRelay(TxManager txman, Set<AgentId> synced, Query q) {
        q.setParameter("fromServerId", tracker.getServerId());
        q.setParameter("offline", Agent.AgentStatus.OFFLINE);

        @SuppressWarnings("unchecked")
        List<Object[]> pairs = q.list();
        for (Object[] pair: pairs) {
            RelayId relayId = (RelayId) pair[0];
            AgentId agentId = (AgentId) pair[1];
            if (synced.add(agentId)) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Syncing connected agent with manager: relayId=%s, endpointId=%s", relayId, agentId));
                }

                // Only agentId goes into the shared set, so the relay from the first row seen for
                // an agent is the one reported.
                manager.agentStatusChanged(relayId.getEndpointId(), agentId.getEndpointId(), true, false, true, null);
            }
        }
    }

    /**
     * Handles a relay's self-description under the same transaction and system-user pattern as
     * relayConnect.
     */
    public void relayInfo(RelayInfoEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Relay info event: " + event);
        }
        
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                handleRelayInfoEvent(event);
                txman.commit();
            }
            finally {
                UserLookup.setUser(null);
            }
        }
        finally {
            txman.end();
        }
    }
    
    /**
     * Marks a known relay online, or creates one from fixed default values; any exception is
     * logged and the result is then null or the relay found so far.
     */
    private Relay handleRelayEvent(RelayEvent event) {
        Relay relay = null;
        try {
            String endpointId = event.getRelayId().getEndpointId();
            
            RelayFactory relayFactory = FactoryLookup.getRelayFactory();
            
            relay = relayFactory.getRelay(endpointId);
            
            if (relay != null) {
                // Relay Info already exists, but if was offline, update status to online,
                // also update the lastConatct as it is used to determine if relay is active.
                
                relay.setStatus(RelayStatus.ONLINE);
                relay.setLastContact();
            }
            else {
                // the relay event was received, but we do not yet have relay info
                // so construct a default relay info
                List<RelayNetworkInterface> networkInterfaceList = new ArrayList<RelayNetworkInterface>();
                // The fixed values are a name of "Relay_" plus the endpoint id, the literal
                // version and host strings shown, port -1 and an empty interface list; for
                // endpoint "x1" the name is "Relay_x1".
                RelayInfo defaultRelayInfo = new RelayInfo("Relay_"+endpointId, "< 6.2.1", "UNKNOWN", "UNKNOWN", -1, networkInterfaceList);
                relay = createRelayFromRelayInfo(endpointId, defaultRelayInfo);
            }
        }
        catch(Exception e) {
            // Swallowing the exception lets the caller commit and keeps the tracker's callback
            // thread from seeing the failure.
            log.error(e);
        }
        
        return relay;
    }
    
    /**
     * Creates the relay from the reported info, or overwrites an existing record's fields and
     * marks it online; exceptions are logged and not rethrown.
     */
    private Relay handleRelayInfoEvent(RelayInfoEvent event) {
        Relay relay = null;
        try {
            String endpointId = event.getRelayId().getEndpointId();
            RelayInfo relayInfo = event.getRelayInfo();
            
            RelayFactory relayFactory = FactoryLookup.getRelayFactory();
            
            relay = relayFactory.getRelay(endpointId);
            
            // createRelayFromRelayInfo already sets status ONLINE, so only the update branch needs
            // the status and contact calls.
            if (relay == null) {
                relay = createRelayFromRelayInfo(endpointId, relayInfo);
            }
            else {
                updateRelayFromRelayInfo(relay, relayInfo);
                // updateRelayFromRelayInfo does not touch status, so it is set here along with
                // lastContact.
                relay.setStatus(RelayStatus.ONLINE);
                relay.setLastContact();
            }
        }  
        catch(Exception e) {
            log.error(e);
        }
        return relay;
    }
    
    /**
     * Copies five fields out of RelayInfo; the network interface list is not read.
     */
    private Relay createRelayFromRelayInfo(String endpointId, RelayInfo relayInfo) {
        RelayFactory relayFactory = FactoryLookup.getRelayFactory();
                
        String name = relayInfo.getName();
        String version = relayInfo.getVersion();
        String hostname = relayInfo.getHostname();
        String relayHostname = relayInfo.getHostIpAddress();
        int jmsPort = relayInfo.getJmsPort();
        
        // New relays always start as ONLINE, whichever path created them.
        return relayFactory.createRelay(endpointId, name, version, RelayStatus.ONLINE, hostname, relayHostname, jmsPort);
    }
    
    /**
     * Overwrites every field that createRelayFromRelayInfo sets except status, including with the
     * -1 port and fixed strings if a defaulted RelayInfo is passed in.
     */
    private Relay updateRelayFromRelayInfo(Relay relay, RelayInfo relayInfo) {
        String name = relayInfo.getName();
        String version = relayInfo.getVersion();
        String hostname = relayInfo.getHostname();
        String relayHostname = relayInfo.getHostIpAddress();
        int jmsPort = relayInfo.getJmsPort();
        
        relay.setName(name);
        // The host IP address is stored through setRelayHostname, matching the relayHostname
        // argument of createRelay.
        relay.setRelayVerison(version);
        relay.setHostname(hostname);
        relay.setRelayHostname(relayHostname);
        relay.setJmsPort(jmsPort);
        
        return relay;
    }
        
    /**
     * One bulk HQL update writes the current time as a Long into lastContact of every ONLINE
     * relay, instead of loading each relay.
     */
    private void updateOnlineRelaysContactTime(TxManager txman) {
        Query query = txman.getSession().createQuery("update Relay set lastContact = :currtime where status = :status");
        query.setParameter("currtime", Long.valueOf(System.currentTimeMillis()));
        query.setParameter("status", RelayStatus.ONLINE);
        
        // executeUpdate returns the number of rows changed, which is logged only.
        int result = query.executeUpdate();
        if (log.isDebugEnabled()) {
            log.debug("Updated Relay lastContact timestamps for online relays, update result: " + result);
        }
    }
    
    /**
     * Marks offline every non-OFFLINE relay with an endpoint id that has no connection to this
     * server and none to a server this server connects to.
     */
    private void syncDisconnectedRelays(TxManager txman) {
        
        Query q =
            txman.getSession().createQuery(
                          "select "
                        + "  r.id, r.endpointId "
                        + "from "
                        + "  Relay r "
                        + "where "
                        + "  r.status != :offline "
                        + "  and r.endpointId is not null "
                        + "  and not exists ( "
                        + "    select "
                        + "      s2r.toRelayId "
                        + "    from "
                        + "      Server2Relay s2r "
                        + "    where "
                        + "      r.endpointId = s2r.toRelayId "
                        + "      and s2r.fromServerId = :fromServerId) "
                        + "  and not exists ( "
                        + "    select "
                        + "      s2r.toRelayId "
                        + "    from "
                        + "      Server2Server s2s, Server2Relay s2r"
                        + "    where "
                        + "      r.endpointId = s2r.toRelayId "
                        + "      and s2s.toServerId = s2r.fromServerId "
                        + "      and s2s.fromServerId = :fromServerId) "
                );
        q.setParameter("fromServerId", tracker.getServerId());
        q.setParameter("offline", RelayStatus.OFFLINE);
        
        List<Object[]> pairs = q.list();
        if (!pairs.isEmpty()) {
            // Rows are deduplicated by the relay's UUID primary key, which is also the key used
            // for the lookup below.
            Set<UUID> synced = new HashSet<UUID>();
            RelayFactory relayFactory = FactoryLookup.getRelayFactory();
            // The caller's user is saved and restored in finally, unlike the listener handlers,
            // which reset the user to null.
            SecurityUser currentUser = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                for (Object[] pair: pairs) {
                    UUID relayUuid = (UUID) pair[0];
                    String relayEndpointId = (String) pair[1];
                    // The query already selects each relay at most once, so this set only guards
                    // repeats within the list.
                    if (synced.add(relayUuid)) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Syncing disconnected relay: relayId=%s, endpointId=%s", relayUuid.toString(), relayEndpointId));
                        }
                        
                        // Each relay has its own try, so one failed lookup or update is logged and
                        // the remaining relays are still processed.
                        try {
                            Relay relay = relayFactory.getRelay(relayUuid);
                            relay.setStatus(RelayStatus.OFFLINE);
                        }
                        catch(Exception e) {
                            log.error(String.format("Exception setting relay status to \"offline\", UUID: %s, Endpoint ID: %s, %s", 
                                                        relayUuid, relayEndpointId, e.getMessage()), e);
                        }
                    }
                }
            }
            finally {
                // Restoring the saved user leaves the synchronizer's user context as it was before
                // this step.
                UserLookup.setUser(currentUser);
            }
        }
    }

    /**
     * Brings back to ONLINE any relay stored as OFFLINE that this server or one of its peer
     * servers reports as connected.
     */
    private void syncConnectedRelays(TxManager txman) {
        Query server2relay =
            txman.getSession().createQuery(
                          "select "
                        + "  s2r.toRelayId "
                        + "from "
                        + "  Server2Relay s2r "
                        + "where "
                        + "  s2r.fromServerId = :fromServerId "
                        + "  and exists ( "
                        + "    from "
                        + "      Relay r "
                        + "    where "
                        + "      r.endpointId = s2r.toRelayId "
                        + "      and r.status = :offline) "
                    );
        
        Query server2server2relay =
            txman.getSession().createQuery(
                          "select "
                        + "  s2r.toRelayId "
                        + "from "
                        + "  Server2Server s2s, Server2Relay s2r "
                        + "where "
                        + "  s2s.toServerId = s2r.fromServerId "
                        + "  and s2s.fromServerId = :fromServerId "
                        + "  and exists ( "
                        + "    from "
                        + "       Relay r "
                        + "    where "
                        + "       r.endpointId = s2r.toRelayId "
                        + "       and r.status = :offline) "
                    );
        
        // Shared across both queries, so a relay connected both directly and through a peer server
        // is updated once.
        Set<RelayId> synced = new HashSet<RelayId>();
        syncConnectedRelaysViaServer(txman, synced, server2relay);
        syncConnectedRelaysViaServer(txman, synced, server2server2relay);
    }

    /**
     * Sets each relay from q to ONLINE and stamps lastContact under the system user; an empty
     * result skips the user switch altogether.
     */
    private void syncConnectedRelaysViaServer(TxManager txman, Set<RelayId> synced, Query q) {
        q.setParameter("fromServerId", tracker.getServerId());
        q.setParameter("offline", RelayStatus.OFFLINE);
        
        @SuppressWarnings("unchecked")
        List<RelayId> relayIds = q.list();
        // Only a non-empty result reads the factory and changes the current user.
        if (!relayIds.isEmpty()) {
            RelayFactory relayFactory = FactoryLookup.getRelayFactory();
            SecurityUser currentUser = UserLookup.getUser();
            
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                for (RelayId relayId: relayIds) {
                    if (synced.add(relayId)) {
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Syncing connected relay with manager: relayId=%s", relayId));
                        }
                        
                        try {
                            // Lookup is by endpoint id; a missing relay makes the next line throw,
                            // which is caught and logged below.
                            Relay relay = relayFactory.getRelay(relayId.getEndpointId());
                            relay.setStatus(RelayStatus.ONLINE);
                            relay.setLastContact();
                        }
                        catch(Exception e) {
                            log.error(String.format("Exception setting relay status to \"online\", Endpoint ID: %s, %s",
                                                        relayId.getEndpointId(), e.getMessage()), e);
                        }
                    }
                }
            }
            finally {
                // The previous user is put back even if the query loop throws.
                UserLookup.setUser(currentUser);
            }
        }
    }
}
