/*
 * Turns relay connection events into AgentStatusTask objects queued on AgentTaskBatcher. It runs a
 * PropertyCollectorResender thread alongside the base manager's lifecycle and bulk-marks a relay's
 * agents offline when the relay disconnects. For online events, a task sets the comm mode, relay
 * and status. It requests metadata, with status CONNECTING, when properties should be collected or
 * the agent still has its default name "agent-<endpointId>". For offline events it registers a
 * connected agent offline and deletes it if it was queued through queueForDeletion. The endpoint
 * query methods marked deprecated throw UnsupportedOperationException.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.agent_mgr.AbstractAgentManager;
import com.torrotix.air.agent_mgr.AgentDetectionStrategy;
import com.torrotix.air.agent_mgr.AgentManager;
import com.torrotix.air.agent_mgr.AgentStatus;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class UDAgentManager extends AbstractAgentManager implements AgentManager
{
    private static final Logger log = Logger.getLogger(UDAgentManager.class);
    /**
     * Static, so shared by all instances; an ID stays here until an offline task runs for that
     * agent while it is connected.
     */
    private static Set<UUID> agentsForDeletion = new HashSet<UUID>();
    private final AgentFactory agentFactory = FactoryLookup.getAgentFactory();
    private final PropertyCollectorResender resender;

    public static void queueForDeletion(UUID agentId) {
        agentsForDeletion.add(agentId);
    }
    
    public UDAgentManager(AgentDetectionStrategy agentDetector) {
        super(agentDetector, null);
        AgentControlManager controlManager = AgentControlManager.getInstance();
        // Timings in ms: wait 30 s before the first scan, scan every 5 s while holding the HA
        // lock, and retry the lock every 30 s when another server holds it.
        resender = new PropertyCollectorResender(UDTxManagerLookup.get(),
            controlManager, UDHALockManagerLookup.get(), agentFactory,
            30 * 1000,
            5 * 1000,
            30 * 1000);
    }
    
    @Override
    public void start() throws Exception {
        super.start();
        // The resender starts only after the base manager has started; if super.start throws, the
        // thread is never started.
        resender.start();
    }
    
    @Override
    public void stop() {
        // The interrupt makes the resender's sleep throw InterruptedException, which ends its
        // loop.
        resender.interrupt();
        super.stop();
    }

    @Override
    @Deprecated
    public void agentConnected(String relayId, String endpointId) {
        if (log.isTraceEnabled()) {
            log.trace("UDAgentManager.agentConnected(" + relayId + ", " + endpointId + ")");
        }
        super.agentConnected(relayId, endpointId);
    }

    @Override
    @Deprecated
    public void agentDisconnected(String relayId, String endpointId) {
        if (log.isTraceEnabled()) {
            log.trace("UDAgentManager.agentDisconnected(" + relayId + ", " + endpointId + ")");
        }
        super.agentDisconnected(relayId, endpointId);
    }

    /**
     * Queues a status change that collects properties, without topology sync
     * and without a communication type.
     * 
     * @see #agentStatusChanged(String, String, boolean, boolean, boolean, Agent.CommunicationType)
     */
    @Deprecated
    public void agentStatusChanged(String relayId, String endpointId, boolean online) {
        // Fills in defaults: collect properties, no topology sync and no communication type.
        agentStatusChanged(relayId, endpointId, online, true, false, null);
    }

    /**
     * Queues a status change task for the agent.
     */
    public void agentStatusChanged(String relayId, String endpointId, boolean online, boolean collectProperties, boolean topologySync, Agent.CommunicationType commType) {
        // Rules checked before queueing: an online event that collects properties must be JMS, and
        // topology sync cannot collect properties. For example, online with collectProperties true
        // and commType null is rejected here.
        if (online && collectProperties && commType != Agent.CommunicationType.JMS) {
            throw new RuntimeException("JMS AgentManager cannot collect properties from web agents");
        }
        
        if (topologySync && collectProperties) {
            throw new RuntimeException("Cannot collect properties as part of topology sync");
        }

        AgentStatusTask change = new AgentStatusTask(relayId, endpointId, online, collectProperties, topologySync, commType);
        // The change is applied later, when the batcher calls the task's run with the agent.
        AgentTaskBatcher.getInstance().queue(change);
    }

    public void relayDisconnected(String relayId) {
        // A null relay ID does nothing; otherwise one transaction sets every agent on that relay
        // offline and logs the count the factory returned.
        if (relayId != null) {
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                int affectedAgents = agentFactory.setAgentsToOfflineForRelay(relayId);
                log.info("Set " + affectedAgents + " as offline when " + relayId + " disconnected.");
                txman.commit();
            } finally {
                txman.forceEnd();
            }
        }
    }

    @Deprecated
    public boolean isAgentOnline(String endpointId) {
        throw new UnsupportedOperationException();
    }
    
    @Deprecated
    public AgentStatus getAgentStatus(String endpointId) {
        throw new UnsupportedOperationException();
    }
    
    @Deprecated
    public String[] getAgentEndpoints() {
        throw new UnsupportedOperationException();
    }
    
    @Deprecated
    public String[] getOnlineAgentEndpoints() {
        throw new UnsupportedOperationException();
    }
    
    @Deprecated
    public String[] getOfflineAgentEndpoints() {
        throw new UnsupportedOperationException();
    }

    private class AgentStatusTask implements AgentTaskBatcher.BatchedAgentTask {
        private final String relayId;
        private final String endpointId;
        private final boolean online;
        private final boolean collectProperties;
        private final boolean topologySync;
        private final Agent.CommunicationType commType;
        
        private AgentStatusTask(String relayId, String endpointId, boolean online, boolean collectProperties, boolean topologySync, Agent.CommunicationType commType) {
            this.relayId = relayId;
            this.endpointId = endpointId;
            this.online = online;
            this.collectProperties = collectProperties;
            this.topologySync = topologySync;
            this.commType = commType;
        }
        
        @Override
        public String toString() {
            return String.format("AgentStatusTask@%08x{endpointId=%s online=%s relayId=%s collectProperties=%s}",System.identityHashCode(this), endpointId, online, relayId, collectProperties);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof AgentStatusTask) {
                AgentStatusTask rhs = (AgentStatusTask)obj;
                // Equality uses only the endpoint and direction, so tasks for the same endpoint
                // and online value count as equal whatever their relay or flags. hashCode uses the
                // same two fields, and endpointId must not be null for either.
                return endpointId.equals(rhs.endpointId) && online == rhs.online;
            }

            return false;
        }

        @Override
        public int hashCode() {
            int hash = 13;
            hash = 31 * hash + endpointId.hashCode();
            hash = 31 * hash + Boolean.valueOf(online).hashCode();
            return hash;
        }

        @Override
        public void run(Agent agent, String serverWebUrl, UCDLicenseType licenseType, boolean validateAgentIp, boolean skipCollectPropertiesForExistingAgents) {
            log.debug("Updating agent '" + endpointId + "' to " + (online ? "online" : "offline") + " from " + (relayId == null ? "direct connection" : ("relay '" + relayId + "' connected=" + agent.isConnected() + " skip=" + skipCollectPropertiesForExistingAgents + " collect=" + collectProperties)));

            AgentControlManager manager = AgentControlManager.getInstance();
            if ( online ) {
                // set the communication mode (jms / web) for the agent
                if ( commType != null ) {
                    // A null commType leaves the agent's existing mode unchanged.
                    commType.setCommMode(agent);
                }

                // The relay ID is replaced except during a topology sync of an agent in web mode,
                // which keeps its current relay.
                if ( !topologySync || !agent.isCommWebMode() ) {
                    // a topology sync keeps the relay of web agents
                    agent.setRelayId(relayId);
                }

                // Parsed as (collect and not skip) or default name. For example, with skip true
                // and endpoint "abc", an agent still named "agent-abc" is set to CONNECTING and
                // asked for metadata. Otherwise it goes straight to ONLINE with its contact time
                // updated.
                if ( collectProperties && !skipCollectPropertiesForExistingAgents
                        || agent.getName().equals("agent-" + endpointId)) {
                    agent.setAgentStatus(Agent.AgentStatus.CONNECTING);

                    manager.getAgentMetadata(agent, serverWebUrl, licenseType);
                }
                else {
                    agent.setAgentStatus(Agent.AgentStatus.ONLINE);
                    agent.setLastContact();
                }
            }

            // Offline events act only on agents currently connected; this is the only place where
            // queued deletions are carried out.
            if ( !online && agent.isConnected() ) {
                manager.registerAgentOffline(agent);

                if (agentsForDeletion.contains(agent.getId())) {
                    agentsForDeletion.remove(agent.getId());
                    agentFactory.deleteAgent(agent);
                }
            }
        }

        @Override
        public String getEndpointId() {
            return endpointId;
        }

        @Override
        public boolean isOfflineTask() {
            return !online;
        }
    }
}
