/*
 * Tracks which agents have a live connection to this server and writes each connect or disconnect
 * to the agent's database record. markAgentOnline and markAgentOffline first change the shared
 * in-memory set of online ids and then, under that set's lock, hand a MarkOnline or MarkOffline
 * operation to the DBOperator. Each operation checks the set again inside its transaction and
 * skips itself if the set no longer agrees with it. MarkOnline finds or creates the agent record,
 * reconciles its name, optionally checks ip and hostname, picks a status, stores relay and
 * server-to-agent links, and may queue a property-cookie message for after commit. MarkOffline
 * sets OFFLINE and removes the topology record; the success and failure callbacks of both only
 * log.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.agent_topology.domain.Server2Agent;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRelayInfo;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.PropertyCookieMismatchMessage;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;

public class AgentStatusManager {
    private static final Logger log = Logger.getLogger(AgentStatusManager.class);

    /**
     * Keys of the error map built by validateNetworkValues; each check writes at most one entry,
     * so the map holds zero, one or two entries.
     */
    final static String IP_VALIDATION = "ipValidation";
    final static String HOST_VALIDATION = "hostValidation";
    
    private final SystemConfiguration systemConfig;
    private final AgentFactory agentFactory;
    private final UserLookupWrapper userLookup;
    private final DBOperator dbOperator;
    private final ServerId serverId;
    /**
     * Ids of agents currently connected here. Both mark methods also lock on this set, so that
     * changing it and queuing the matching database operation happen as one step, and the
     * operations read it to detect a later opposite change.
     */
    private final Set<AgentId> online;
    private final MarkOpFactory markOpFactory;
    
    /**
     * Uses the default MarkOpFactory.
     */
    public AgentStatusManager(SystemConfiguration systemConfig, AgentFactory agentFactory, UserLookupWrapper userLookup, DBOperator dbOperator, ServerId serverId) {
        this(systemConfig, agentFactory, userLookup, dbOperator, serverId, null);
    }
    
    /**
     * Lets package code supply its own MarkOpFactory; passing null falls back to the default one.
     */
    AgentStatusManager(SystemConfiguration systemConfig, AgentFactory agentFactory, UserLookupWrapper userLookup, DBOperator dbOperator, ServerId serverId, MarkOpFactory opFactory) {
        Objects.requireNonNull(systemConfig);
        Objects.requireNonNull(agentFactory);
        Objects.requireNonNull(userLookup);
        Objects.requireNonNull(dbOperator);
        Objects.requireNonNull(serverId);
        
        if (opFactory == null) {
            opFactory = new MarkOpFactory();
        }
        
        this.systemConfig = systemConfig;
        this.agentFactory = agentFactory;
        this.userLookup = userLookup;
        this.dbOperator = dbOperator;
        this.serverId = serverId;
        this.markOpFactory = opFactory;
        this.online = Collections.synchronizedSet(new HashSet<>());
    }
    
    /**
     * The id is added before the operation is queued, so MarkOnline's membership check passes
     * unless a later markAgentOffline has removed it again.
     */
    public void markAgentOnline(AgentConnection connection) {
        AgentId id = connection.getAgentId();
        
        synchronized (online) {
            online.add(id);
            dbOperator.runWithConcurrencyConstraint(id, null, markOpFactory.createMarkOnline(connection));
        }
    }
    
    /**
     * Mirror of markAgentOnline: removing the id first lets MarkOffline run, while a later
     * reconnect adding it back makes that MarkOffline skip itself.
     */
    public void markAgentOffline(AgentConnection connection) {
        AgentId id = connection.getAgentId();
        
        synchronized (online) {
            online.remove(id);
            dbOperator.runWithConcurrencyConstraint(id, null, markOpFactory.createMarkOffline(connection));
        }
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller affect the skip checks of
     * pending operations.
     */
    Set<AgentId> getModifiableOnlineSet() {
        return online;
    }

    /**
     * Compares the agent's "ip" and "Hostname" properties with the reported values and returns an
     * empty map when no ip property is set. Example: the ip property differs from the reported ip
     * and Hostname is empty, which gives two entries, the ip mismatch under IP_VALIDATION and the
     * "not set" message under HOST_VALIDATION.
     */
    private Map<String, String> validateNetworkValues(Agent agent, String reportedIp, String reportedHostName) {
        Map<String, String> errors = new HashMap<>();
        String agentIp = agent.getProperty("ip");
        String agentHost = agent.getProperty("Hostname");

        // nothing to validate until an expected ip is known
        if (agentIp != null && !agentIp.trim().equals("")) {
            if (log.isTraceEnabled()) {
                log.trace(String.format("Validating Agent %s (%s): (%s vs %s), (%s vs %s)", agent.getName(), agent.getId(), agentIp, reportedIp, agentHost, reportedHostName));
            }
            
            // A null reported ip never equals the stored ip, so it counts as a mismatch.
            if (!agentIp.equals(reportedIp)) {
                errors.put(IP_VALIDATION, TranslateUtil.i18n("The given Agent IP (%s) for an agent (%s) does not match the expected ip. (%s)", reportedIp, agent.getName(), agentIp));
            }

            // An empty Hostname property is an error no matter which hostname was reported.
            if (StringUtils.isEmpty(agentHost)) {
                errors.put(HOST_VALIDATION, TranslateUtil.i18n("The 'Hostname' property for an agent is not set. The agent will not come online until the 'Hostname'"
                        + " property is set and the agent is restarted. (%s)", agent.getName()));
            }
            else if (!agentHost.equals(reportedHostName)) {
                errors.put(HOST_VALIDATION, TranslateUtil.i18n("The given Agent hostname (%s) for an agent (%s) does not match the expected hostname (%s)", reportedHostName, agent.getName(), agentHost));
            }

        }

        return errors;
    }
    
    class MarkOpFactory {
        MarkOffline createMarkOffline(AgentConnection connection) {
            return new MarkOffline(connection);
        }
        
        MarkOnline createMarkOnline(AgentConnection connection) {
            return new MarkOnline(connection);
        }
    }
    
    /**
     * Database operation for a disconnect; the fields record the outcome for the getters and the
     * log callbacks.
     */
    class MarkOffline implements DBOperation {
        private final AgentConnection connection;
        private Agent.AgentStatus status;
        /**
         * Stays null when no agent record exists for the id; transactionSuccess then logs "Agent
         * not found".
         */
        private UUID dbId;
        private long dbVersion;
        private boolean skipped;

        MarkOffline(AgentConnection connection) {
            Objects.requireNonNull(connection);
            this.connection = connection;
        }
        
        boolean isSkipped() {
            return this.skipped;
        }

        Agent.AgentStatus getStatus() {
            return this.status;
        }

        @Override
        public void transaction(TxContext context) throws Exception {
            if (online.contains(connection.getAgentId())) {
                /*
                 * The given agent connection is stale and a new agent
                 * connection has come online since this one disconnected.
                 * Disregard this AgentConnection.
                 */
                skipped = true;
                // Status is still set, so getStatus and the skip log report OFFLINE even though
                // nothing was written.
                status = Agent.AgentStatus.OFFLINE;
                return;
            }
            
            // Work runs as the system user, and the finally block resets the user to null even if
            // a step throws.
            userLookup.setUser(userLookup.getSystemUser());
            
            try {
                Agent agent = agentFactory.getAgentForAgentId(connection.getAgentId());

                if (agent != null) {
                    status = Agent.AgentStatus.OFFLINE;

                    agent.setAgentStatus(status);

                    if (AgentStatusManager.log.isDebugEnabled()) {
                        AgentStatusManager.log.debug(String.format("Updating agent record: id=%s dbid=%s dbver=%s status=%s relay=%s", agent.getEndpointId(), agent.getId(),
                                agent.getVersion(), status, connection.getRelayInfo()));
                    }

                    dbId = agent.getId();
                    // toLong turns a null version into -1.
                    dbVersion = toLong(agent.getVersion());
                }
                
                // Runs whether or not an agent record was found.
                agentFactory.removeTopologyRecordForAC2017Agent(serverId, connection.getAgentId());

                context.flush();
            }
            finally {
                userLookup.setUser(null);
            }
        }

        @Override
        public void transactionSuccess() throws Exception {
            if (skipped) {
                if (AgentStatusManager.log.isDebugEnabled()) {
                    AgentStatusManager.log.debug(String.format("Skipping stale status change: id=%s status=%s", connection.getAgentId(), status));
                }
            }
            else if (dbId != null) {
                if (AgentStatusManager.log.isDebugEnabled()) {
                    AgentStatusManager.log.debug(String.format("Updated agent record: id=%s dbid=%s dbver=%d status=%s relay=%s", connection.getAgentId(), dbId, dbVersion + 1, status, connection.getRelayInfo()));
                }
            }
            else {
                AgentStatusManager.log.info("Agent not found: id=" + connection.getAgentId());
            }
        }

        @Override
        public void transactionFailure(Throwable cause) {
            AgentStatusManager.log.error(String.format("Updating agent failed: id=%s dbid=%s dbver=%d status=%s relay=%s", connection.getAgentId(), dbId, dbVersion, status,
                    connection.getRelayInfo()), cause);
        }
    }
    
    /**
     * Database operation for a connect; the fields record the outcome for the getters, the log
     * callbacks and retryOnFailure.
     */
    class MarkOnline implements DBOperation {
        private final AgentConnection connection;
        private Agent.AgentStatus status;
        private UUID dbId;
        private long dbVersion;
        private boolean createdAgent;
        private boolean skipped;
        /**
         * Null until a run reaches validation; after that it is the validation result or an empty
         * map.
         */
        private Map<String, String> errors;

        MarkOnline(AgentConnection connection) {
            Objects.requireNonNull(connection);
            this.connection = connection;
        }
        
        Agent.AgentStatus getStatus() {
            return this.status;
        }

        boolean isSkipped() {
            return this.skipped;
        }
        
        boolean isCreatedAgent() {
            return this.createdAgent;
        }
        
        Map<String, String> getErrors() {
            return this.errors;
        }

        @Override
        public void transaction(TxContext context) throws Exception {
            if (!online.contains(connection.getAgentId())) {
                /*
                 * The agent connection is stale; the agent has gone offline
                 * since this one connected. Not much to do.
                 */
                skipped = true;
                status = Agent.AgentStatus.ONLINE;
                return;
            }
            
            // Reset at the start of each run so that the flag describes only this run.
            createdAgent = false;
            userLookup.setUser(userLookup.getSystemUser());
            
            try {
                AgentId agentId = connection.getAgentId();
                String name = connection.getName();
                String propertyCookie = connection.getPropertyCookie();
                String version = connection.getVersion();
                
                Agent agent = agentFactory.getAgentForAgentId(agentId);
                if (agent == null) {
                    agent = agentFactory.createAgentWithDefaultName(agentId);
                    createdAgent = true;
                }
                
                try {
                    // Three cases when names differ. If the record with the new name has no
                    // endpoint id, that record takes over this one's endpoint id, relay id and
                    // network security config, and this one is deleted. Otherwise, if the record
                    // found is not this one and this one still has its default name, it is
                    // renamed. In any other case, such as a custom name already set, the name is
                    // left unchanged.
                    if (!agent.getName().equals(name)) {
                        // Agent has a new name. Either switch to an existing
                        // manually-created record or rename this one.
                        Agent existingAgent = agentFactory.getAgentForName(name);
                        
                        if (existingAgent != null && existingAgent.getEndpointId() == null) {
                            // A manual import. Reconcile and remove duplicate.
                            existingAgent.setEndpointId(agent.getEndpointId());
                            existingAgent.setRelayId(agent.getRelayId());
                            agent.moveNetworkSecurityConfigTo(existingAgent);
                            agentFactory.deleteAgent(agent);
                            agent = existingAgent;
                        }
                        else if (!agent.equals(existingAgent) && agent.hasDefaultName()) {
                            // No duplicate. Just rename this one.
                            agent.setName(name);
                        }
                    }
                }
                catch (Exception e) {
                    agent.setDescription("Error: " + e.getMessage());
                    AgentStatusManager.log.error("Error updating duplicate agent " + name, e);
                }
                
                // Stays empty when ip validation is turned off, so the status can only be
                // CONNECTING or ONLINE.
                errors = Collections.emptyMap();
                if (systemConfig.isValidateAgentIp()) {
                    errors = validateNetworkValues(agent, connection.getIp(), connection.getHostName());
                }
                
                agent.setAgentVersion(version);
                
                // Validation errors win and give ERROR; otherwise a record with no saved property
                // cookie gives CONNECTING, and ONLINE needs one.
                if (!errors.isEmpty()) {
                    status = Agent.AgentStatus.ERROR;
                }
                else if (agent.getPropertyCookie() == null) {
                    status = Agent.AgentStatus.CONNECTING;
                }
                else {
                    status = Agent.AgentStatus.ONLINE;
                }
                
                agent.setAgentStatus(status);
                agent.setWorkingDirectory(connection.getWorkDir());
                agent.setCommWebMode();
                agent.setLastContact();
                agent.setErrors(errors);
                
                AgentRelayInfo relayInfo = connection.getRelayInfo();
                // With no relay info or no relay id the relay id is cleared, so a direct
                // connection does not keep a relay id from an earlier one.
                if (relayInfo != null && relayInfo.getRelayId() != null) {
                    agent.setRelayId(relayInfo.getRelayId().getId());
                }
                else {
                    agent.setRelayId(null);
                }
                
                // The cookie message is sent only after the commit and only when there are no
                // errors; it carries the server's saved cookie, which may be null, captured as a
                // final local for the lambda.
                if (errors.isEmpty()) {
                    final String savedPropertyCookie = agent.getPropertyCookie();
                    if (!Objects.equals(propertyCookie, savedPropertyCookie)) {
                        context.queuePostCommitWork(() -> {
                            // After commit, tell the agent which property cookie the server has.
                            PropertyCookieMismatchMessage event = new PropertyCookieMismatchMessage();
                            event.setPropertyCookie(savedPropertyCookie);
                            connection.send(event);
                        });
                    }
                }
                
                if (AgentStatusManager.log.isDebugEnabled()) {
                    AgentStatusManager.log.debug(String.format("Updating agent record: id=%s dbid=%s dbver=%s status=%s relay=%s", agent.getEndpointId(), agent.getId(),
                            agent.getVersion(), status, connection.getRelayInfo()));
                }
                
                dbId = agent.getId();
                dbVersion = toLong(agent.getVersion());
                
                // Links this server to the agent; MarkOffline removes the topology record through
                // the agent factory instead.
                context.getSession().save(new Server2Agent(serverId, agentId));
                
                context.flush();
            }
            finally {
                userLookup.setUser(null);
            }
        }

        @Override
        public void transactionSuccess() throws Exception {
            if (skipped) {
                if (AgentStatusManager.log.isDebugEnabled()) {
                    AgentStatusManager.log.debug(String.format("Skipping stale status change: id=%s status=%s", connection.getAgentId(), status));
                }
            }
            else if (AgentStatusManager.log.isDebugEnabled()) {
                AgentStatusManager.log.debug(String.format("Updated agent record: id=%s dbid=%s dbver=%d status=%s relay=%s", connection.getAgentId(), dbId, dbVersion + 1, status, connection.getRelayInfo()));
            }
        }

        @Override
        public void transactionFailure(Throwable cause) {
            AgentStatusManager.log.error(String.format("Updating agent failed: id=%s dbid=%s dbver=%d status=%s relay=%s", connection.getAgentId(), dbId, dbVersion, status,
                    connection.getRelayInfo()), cause);
        }
        
        @Override
        public boolean retryOnFailure(Throwable cause) {
            if (cause instanceof ConstraintViolationException && createdAgent) {
                return true;
            }
            else {
                return DBOperation.super.retryOnFailure(cause);
            }
        }
    }
    
    /**
     * Maps a null version to -1 so it can be logged as a number.
     */
    private long toLong(Long v) {
        if (v == null) {
            return -1;
        }
        
        return v;
    }
}
