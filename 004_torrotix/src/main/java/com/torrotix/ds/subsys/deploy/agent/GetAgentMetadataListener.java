/*
 * Handles replies to agent metadata requests. On success, the reported name, version, working
 * directory, properties and errors go into an UpdateAgentMetadataTask queued on AgentTaskBatcher,
 * which later calls its run with an Agent. The task first reconciles a reported name that differs
 * from the agent's current one. It then copies the properties, after an optional ip and hostname
 * check, and assigns an agent reporting properties for the first time to teams. Finally it sets
 * ERROR status with JSON error data, or registers the agent online. On failure, only
 * DIALOGUE_NOT_FOUND changes state: in its own transaction, as the system user, the agent is
 * marked online or upgrade-required.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.devilfish.apps.agentcontrol.AgentMetadataListener;
import com.torrotix.air.devilfish.common.StatusCode;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class GetAgentMetadataListener implements AgentMetadataListener
{
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(GetAgentMetadataListener.class);

    /**
     * Property key read by assignAgentToTeams. Its value is a comma-separated list of team names,
     * each optionally followed by ":" and a role name, for example "dev:Web,ops".
     */
    public static final String AGENT_INITIAL_TEAMS_PROPERTY = "sys.locked/agent.initial.teams";

    /**
     * The errors map is shared by the constructor, validateNetworkValues and run: validation
     * failures are added to it before run reads it to choose the agent's status.
     */
    static class UpdateAgentMetadataTask implements AgentTaskBatcher.BatchedAgentTask
    {
        /**
         * Used as keys into errors, so a second hostname or ip failure replaces the earlier
         * message rather than adding one.
         */
        static final String HOST_VALIDATION = "hostValidation";
        public static final String IP_VALIDATION = "ipValidation";

        private String name;
        private String version;
        private String workDir;
        private Map<String, String> properties;
        private Map<String,String> errors;
        private String endpointId;

        UpdateAgentMetadataTask(String name, String version, String workDir, Map<String, String> properties, Map<String, String> errors, String endpointId) {
            Validate.checkStringForControlCharacters(name);
            this.name = name;
            this.version = version;
            this.workDir = workDir;
            this.properties = properties;
            this.errors = errors;
            // A null errors map becomes an empty one, so run and validateNetworkValues can read
            // and put into it without null checks; properties may stay null, and run then skips
            // all property handling.
            if ( this.errors == null ) {
                this.errors = new HashMap<String,String>();
            }
            this.endpointId = endpointId;
        }

        @Override
        public String toString() {
            return String.format("UpdateAgentMetadataTask@%08x{endpointId=%s}",System.identityHashCode(this), endpointId);
        }

        @Override
        public void run(Agent agent, String serverWebUrl, UCDLicenseType licenseType, boolean validateAgentIp, boolean skipCollectPropertiesForExistingAgents) {
            if (log.isDebugEnabled()) {
                log.debug("Setting agent name to : " + this.name );
                log.debug("Agent Version : " + this.version);
                log.debug("Agent Workdir : " + this.workDir);
            }
            try {
                // Rename handling happens only when the reported name differs. For example, the
                // record is "agent-123" and the reply says "web01". If an agent "web01" exists
                // with no endpoint ID, that older record takes over the endpoint, relay and key,
                // and the new record is deleted. Otherwise, when no other agent holds "web01" and
                // the current name is the default, the agent is renamed; a null lookup also counts
                // as no other agent.
                if ( !agent.getName().equals(this.name) ) {
                    Agent existingAgent = getAgentFactory().getAgentForName(this.name);
                    if ( existingAgent != null && existingAgent.getEndpointId() == null) {
                        // previous door->jms agent, duplicate agent, reusing agent instead
                        existingAgent.setEndpointId(agent.getEndpointId());
                        existingAgent.setRelayId(agent.getRelayId());
                        transferApiKey(agent, existingAgent);

                        // After deletion the local variable points at the surviving record, so
                        // every later step in run updates that record instead.
                        getAgentFactory().deleteAgent(agent);
                        // keep the agent that still has the old name
                        agent = existingAgent;
                    }
                    else if ( !agent.equals(existingAgent) && agent.hasDefaultName() ) {
                        // if this agent has a default name and there isn't already an
                        // agent with the proposed name, then use the proposed name
                        agent.setName(this.name);
                    }
                }
            }
            catch (Exception e) {
                // Any failure in the lookup, key transfer or deletion is noted in the description
                // and run carries on with whatever record agent refers to at that moment.
                agent.setDescription("Error: " + e.getMessage());
                log.error("Error updating duplicate agent " + this.name, e);
            }
            agent.setWorkingDirectory(this.workDir);
            agent.setAgentVersion(this.version);

            if (this.properties != null) {
                // validate network values
                boolean validNetworkValues = true;
                if ( SystemConfiguration.getInstance().isValidateAgentIp() ) {
                    // Validation compares the stored properties with the reported ones before they
                    // are copied over. A mismatch blocks the copy, and the error it adds to errors
                    // later sets ERROR status.
                    validNetworkValues = validateNetworkValues(agent);
                }

                if ( validNetworkValues ) {
                    // set the agent properties
                    for ( Map.Entry<String, String> entry : this.properties.entrySet() ) {
                        agent.getPropSheet().setPropValue(entry.getKey(), entry.getValue());
                        // A value that is already encrypted is stored as given and then flagged
                        // secure.
                        if (CryptStringUtil.isEncrypted(entry.getValue())) {
                            // The lookup relies on setPropValue above having just created or
                            // updated this key.
                            agent.getPropSheet().getPropValueObject(entry.getKey()).setSecure(true);
                        }
                    }
                    Integer oldLastPropertiesHash = agent.getLastPropertiesHash();
                    // The hash covers the whole reported map; a null previous hash is taken to
                    // mean properties were never received before.
                    agent.setLastPropertiesHash(this.properties.hashCode());

                    // if we haven't received the agent properties before (i.e. a new agent),
                    // assign the agent to any initial teams it may declare
                    if (oldLastPropertiesHash == null) {
                        // Team assignment therefore runs once, on the first accepted set of
                        // properties, not on later reconnects.
                        assignAgentToTeams(agent);
                    }
                }
            }

            JSONObject agentErrorJson = null;
            // Any error, including those added by validateNetworkValues in this run, puts the
            // agent in ERROR; only an error-free reply registers it online.
            if (!errors.isEmpty()) {
                agentErrorJson = new JSONObject(errors);
                agent.setAgentStatus(Agent.AgentStatus.ERROR);
            }
            else {
                AgentControlManager.getInstance().registerAgentOnline(agent);
            }

            // A null here clears error data left by an earlier reply once the agent reports
            // cleanly.
            agent.setErrorData(agentErrorJson);
        }

        @Override
        public String getEndpointId() {
            return endpointId;
        }

        @Override
        public boolean isOfflineTask() {
            return false;
        }

        /**
         * Throws certificate and Base64 errors, which the catch in run absorbs. The key is cleared
         * on the losing agent so only one record holds it.
         */
        private void transferApiKey(Agent agentToLose, Agent agentToGain) throws GeneralSecurityException {
            agentToGain.setApiKey(agentToLose.getApiKey());
            agentToGain.setJMSCert(agentToLose.getJMSCert());
            agentToLose.setApiKey(null);
        }

        private AgentFactory getAgentFactory() {
            return FactoryLookup.getAgentFactory();
        }

        boolean validateNetworkValues( Agent agent ) {
            boolean valid = true;
            String agentIp = agent.getProperty("ip");
            String agentHost = agent.getProperty("Hostname");

            if ( agentIp != null && !agentIp.trim().equals("")) {
                String returnedIp = this.properties.get("ip");
                String returnedHost = this.properties.get("Hostname");

                if ( log.isTraceEnabled() ) {
                    log.trace(String.format("Validating Agent %s (%s): (%s vs %s), (%s vs %s)",
                            agent.getName(), agent.getId(), agentIp, returnedIp, agentHost, returnedHost));
                }

                // A reply without an "ip" entry gives null here, which also counts as a mismatch.
                if (!agentIp.equals(returnedIp)) {
                    valid = false;
                    errors.put(IP_VALIDATION, TranslateUtil.i18n("The given Agent IP (%s) for an agent (%s) does not match the expected ip. (%s)", returnedIp, agent.getName(), agentIp));
                }
                
                // A missing stored hostname fails validation whatever the reply contains.
                if (StringUtils.isEmpty(agentHost)) {
                    valid = false;
                    errors.put(HOST_VALIDATION, TranslateUtil.i18n("The 'Hostname' property for an agent is not set. " +
                    		"The agent will not come online until the 'Hostname' property is set " +
                    		"and the agent is restarted. (%s)", agent.getName()));
                }
                else if (!agentHost.equals(returnedHost)) {
                    valid = false;
                    errors.put(HOST_VALIDATION, TranslateUtil.i18n("The given Agent hostname (%s) for an agent (%s) does not match the expected hostname (%s)", returnedHost, agent.getName(), agentHost));
                }
            }
            return valid;
        }

        /**
         * Assign the agent to teams specified by its properties.
         * @param agent The newly-created or migrated agent.
         */
        private void assignAgentToTeams(Agent agent) {
            // Reads the declared teams from the reported properties, not from the agent's prop
            // sheet.
            String agentTeams = this.properties.get(AGENT_INITIAL_TEAMS_PROPERTY);
            if (log.isTraceEnabled()) {
                log.trace(String.format("Assigning Agent %s (%s) to teams '%s'", agent.getName(), agent.getId(), agentTeams));
            }
            if (StringUtils.isEmpty(agentTeams)) {
                // no teams specified
                return;
            }

            String[] teams = agentTeams.split(",");
            for (String teamName : teams) {
                String typeName = null;
                // Only outer whitespace is trimmed before splitting at the first colon, so "dev :
                // Web" gives team "dev " and role " Web", while " ops" gives team "ops" and no
                // role.
                String[] parts = teamName.trim().split(":", 2);
                teamName = parts[0];
                if (parts.length == 2) {
                    typeName = parts[1];
                }

                // Empty entries, such as the middle one in "a,,b", are skipped.
                if (!StringUtils.isEmpty(teamName)) {
                    try {
                        TeamSpace team = SecurityConfiguration.getTeamFactory().getTeamByName(teamName);
                        SecurityResourceRole srRole = null;
                        // The role name is looked up under the "Agent" resource type; when none is
                        // found, a warning is logged and the null role is still passed on below.
                        if (typeName != null) {
                            SecurityResourceType srType = SecurityConfiguration.getResourceTypeFactory().
                                getResourceTypeByName("Agent");
                            srRole = SecurityConfiguration.getResourceRoleFactory()
                                .getResourceRoleByName(srType, typeName);

                            if (srRole == null ) {
                                log.warn("Error: Unable to find Agent Type: " + typeName);
                            }
                        }

                        // skip the system team
                        if (team != null && !team.getId().equals(
                                SecurityConfiguration.getInstance().getSystemTeamId())) {
                            // Skipped when the team is not found or is the system team.
                            SecurityConfiguration.getTeamFactory().addResourceRoleForResourceToTeam(srRole,
                                    agent.getSecurityResource(), team);
                        }
                    }
                    catch (Exception e) {
                        // A failure for one team is logged without its exception, and the loop
                        // moves on to the next team.
                        log.warn("Error adding agent " + agent + " to team "
                                + teamName + " during creation.");
                    }
                }
            }
        }
    }

    public void handleSuccess(String endpointId, String name, String version, String workDir, Map<String, String> props, Map<String,String> errors) {
        // No agent work happens on the calling thread; the batcher runs the task later.
        AgentTaskBatcher.getInstance().queue(new UpdateAgentMetadataTask(name,version,workDir,props,errors,endpointId));
    }

    public void handleFailure(String endpointId, StatusCode code) {
        String errorMsg = new StringBuilder()
            .append("Error retrieving version completed properties from agent ").append(endpointId).append(". ")
            .append(code).append(" status ")
            .append("returned.")
            .toString();

        log.error(errorMsg);

        if (code == StatusCode.DIALOGUE_NOT_FOUND) {
            // forceEnd in the outer finally always closes the transaction; commit is reached only
            // if the lookup and status update do not throw.
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                // The system user is cleared in the inner finally, before the transaction ends.
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    Agent agent = getAgentFactory().getAgentForEndpointIdForUpdate(endpointId);

                    // A stored version means the agent has reported before and is registered
                    // online; without one it is marked UPGRADE_REQUIRED and its contact time is
                    // updated.
                    if (!StringUtils.isEmpty(agent.getAgentVersion())) {
                        AgentControlManager.getInstance().registerAgentOnline(agent);
                    }
                    else {
                        agent.setAgentStatus(Agent.AgentStatus.UPGRADE_REQUIRED);
                        agent.setLastContact();
                    }
                    txman.commit();
                }
                finally {
                    UserLookup.setUser(null);
                }
            }
            finally {
                txman.forceEnd();
            }
        }
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
}
