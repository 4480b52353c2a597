/*
 * Stores the property set an agent reports and updates its record. decodeRequest parses the JSON
 * body into a property cookie and a name-to-value map; handleRequest then runs this object as a
 * database operation in which, acting as the system user, the agent is looked up by endpoint ID
 * and, unless it is in the ERROR state, given the cookie and properties. The first report also
 * places the agent into teams named by one of the properties. transactionSuccess answers 204 when
 * the agent was found and 404 otherwise; failures answer 500, and constraint violations are
 * reported as retryable.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetAgentPropertiesMessage;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.persistence.ResourceTypeFactory;
import com.torrotix.security.persistence.TeamFactory;

import io.netty.handler.codec.http.FullHttpRequest;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Stores the properties sent by an agent.
 */
class SetAgentPropertiesApiHandler extends BaseApiHandler implements DBOperation {
    private static final Logger log = Logger.getLogger(SetAgentPropertiesApiHandler.class);
    
    // the property used to set the initial team membership
    private static final String AGENT_INITIAL_TEAMS_PROPERTY = "sys.locked/agent.initial.teams";

    private final DBOperator dbOperator;
    private final AgentFactory agentFactory;
    private final TeamFactory teamFactory;
    private final ResourceTypeFactory resourceTypeFactory;
    private final ResourceRoleFactory resourceRoleFactory;
    private final SecurityConfiguration securityConfig;
    private final UserLookupWrapper userLookup;
    private final AgentId agentId;
    
    private String cookie;
    private Map<String, String> properties;
    /**
     * Set in transaction once the agent exists, whatever its status, and read by
     * transactionSuccess to choose between 204 and 404.
     */
    private boolean found;

    public SetAgentPropertiesApiHandler(DBOperator dbOperator, AgentFactory agentFactory,
            TeamFactory teamFactory, ResourceTypeFactory resourceTypeFactory,
            ResourceRoleFactory resourceRoleFactory, SecurityConfiguration securityConfig,
            UserLookupWrapper userLookup, ProtocolSerializer serializer,
            AgentId agentId)
    {
        super(serializer);

        dbOperator.getClass();
        agentFactory.getClass();
        teamFactory.getClass();
        resourceTypeFactory.getClass();
        resourceRoleFactory.getClass();
        securityConfig.getClass();
        userLookup.getClass();
        agentId.getClass();

        this.dbOperator = dbOperator;
        this.agentFactory = agentFactory;
        this.teamFactory = teamFactory;
        this.resourceTypeFactory = resourceTypeFactory;
        this.resourceRoleFactory = resourceRoleFactory;
        this.securityConfig = securityConfig;
        this.userLookup = userLookup;
        this.agentId = agentId;
    }
    
    @Override
    protected void decodeRequest(FullHttpRequest request)
    throws Exception {
        // Decode the request body.
        SetAgentPropertiesMessage msg = serializer.deserialize(
            SetAgentPropertiesMessage.class, request.content().toString(IO.utf8()));

        // Process the properties.
        this.cookie = msg.getPropertyCookie();
        this.properties = msg.getProperties();
    }

    @Override
    protected void handleRequest()
    throws Exception {
        dbOperator.run(ctx.executor(), this);
    }
    
    @Override
    public void transaction(TxContext context)
    throws Exception {
        // Run as the system user.
        userLookup.setUser(userLookup.getSystemUser());

        try {
            // Update properties.
            Agent agent = agentFactory.getAgentForEndpointId(agentId.getEndpointId());
            if (agent == null) {
                // No agent for this endpoint leaves found false, so transactionSuccess sends 404;
                // the finally block still clears the user.
                return;
            }
            found = true;

            // Only change agent properties if we aren't in an error state.
            // An agent in the error state still counts as found.
            if (agent.getAgentStatus() != Agent.AgentStatus.ERROR) {
                // First time properties, so assign into teams.
                if (agent.getPropertyCookie() == null && agent.getLastPropertiesHash() == null) {
                    // This runs only while both are null; after this report the hash is set to 0,
                    // so later reports skip team assignment.
                    assignAgentToTeams(agent);
                }

                // Record the cookie and reset the properties hash.
                agent.setPropertyCookie(cookie);
                // Setting 0 also makes the hash non-null, which keeps the first-report check above
                // from passing again.
                agent.setLastPropertiesHash(0);
                setProperties(agent);

                // Remove the CONNECTING status.
                if (agent.getAgentStatus() == Agent.AgentStatus.CONNECTING) {
                    // Only CONNECTING moves to ONLINE; other statuses are left as they are.
                    agent.setAgentStatus(Agent.AgentStatus.ONLINE);
                }
            }
            
            // Runs before the finally block, so the changes are flushed while the system user is
            // still set.
            context.flush();
        }
        finally {
            userLookup.setUser(null);
        }
    }

    @Override
    public void transactionSuccess()
    throws Exception {
        if (found) {
            send204NoContent();
        }
        else {
            send404NotFound("agent not found: id=" + agentId);
        }
    }

    @Override
    public void transactionFailure(Throwable t) {
        send500ServerError(t);
    }

    @Override
    public boolean retryOnFailure(Throwable t) {
        // Constraint violations are always retried.
        if (t instanceof ConstraintViolationException) {
            return true;
        }
        else {
            // Any other failure is decided by DBOperation's default retryOnFailure.
            return DBOperation.super.retryOnFailure(t);
        }
    }

    /**
     * Each value is stored first and then looked up again to mark it secure when it is in
     * encrypted form.
     */
    private void setProperties(Agent agent) {
        PropSheet propSheet = agent.getPropSheet();

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            propSheet.setPropValue(entry.getKey(), entry.getValue());

            // Encryption is judged from the raw reported value; plain values are stored without a
            // secure flag.
            if (CryptStringUtil.isEncrypted(entry.getValue())) {
                propSheet.getPropValueObject(entry.getKey()).setSecure(true);
            }
        }
    }
    
    /**
    * Assign this agent to the teams specified by the "sys.locked/agent.initial.teams" property.
    * @param agent
    */
   private void assignAgentToTeams(Agent agent) {
       // Read from the reported map rather than the agent's property sheet, since this runs before
       // setProperties stores the values.
       String agentTeams = properties.get(AGENT_INITIAL_TEAMS_PROPERTY);
       if (log.isTraceEnabled()) {
           log.trace(String.format("Assigning Agent %s (%s) to teams '%s'",
               agent.getName(), agent.getId(), agentTeams));
       }

       // A null or empty value assigns no teams.
       if (StringUtils.isEmpty(agentTeams)) {
           return;
       }

       // Entries are comma-separated, each "team" or "team:role": " Dev:Linux,QA" gives team "Dev"
       // with role "Linux" and team "QA" with no role; only the whole entry is trimmed, so "Dev :
       // Linux" keeps the spaces in "Dev " and " Linux".
       String[] agentTeamList = agentTeams.split(",");
       for (String teamName : agentTeamList) {
           String typeName = null;
           // The limit of 2 keeps further colons in the role part: "A:b:c" gives team "A" and role
           // "b:c".
           String[] tokens = teamName.trim().split(":", 2);
           teamName = tokens[0];
           if (tokens.length == 2) {
               typeName = tokens[1];
           }

           if (StringUtils.isEmpty(teamName)) {
               // Entries such as an empty string between two commas or a bare ":role" are skipped.
               continue;
           }

           try {
               TeamSpace team = teamFactory.getTeamByName(teamName);
               SecurityResourceRole srRole = null;
               if (typeName != null) {
                   SecurityResourceType srType =
                        resourceTypeFactory.getResourceTypeByName("Agent");
                   srRole = resourceRoleFactory.getResourceRoleByName(srType, typeName);
                   if (srRole == null) {
                       // A missing role is only logged; the agent is still added to the team below
                       // with a null role.
                       log.warn("Error: Unable to find Agent Type: " + typeName);
                   }
               }
               // A team that does not exist, or the system team, is skipped without a log line.
               if (team != null && !team.getId().equals(securityConfig.getSystemTeamId())) {
                   teamFactory.addResourceRoleForResourceToTeam(srRole,
                        agent.getSecurityResource(), team);
               }
           }
           catch (Exception e) {
               // An exception for one entry is logged without its stack trace and the loop moves
               // on, so one bad team name does not stop the others.
               log.warn("Error adding agent " + agent + " to team " + teamName
                    + " during creation.");
           }
       }
   }
}
