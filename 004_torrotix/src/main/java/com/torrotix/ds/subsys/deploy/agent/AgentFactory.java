/*
 * Singleton data-access factory for agents, agent pools and some relay counts, working through the
 * Hibernate session it inherits from DatabaseFactory. It creates, looks up, counts, bulk-updates
 * and soft-deletes agents and pools. A deleted row is kept, with ghostedDate set to the deletion
 * time in milliseconds, and most queries here keep only rows whose ghostedDate is 0. Lookups and
 * updates that take many ids split them into batches of at most 500 per query. Deletion first
 * removes dependent resources while running as the admin user, then disables the security
 * resource, stamps ghostedDate and, for agents, queues the license release to run after commit.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.DuplicateNameException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.type.UUIDCharType;

/**
 * Holds no state of its own apart from the shared instance; every query and save runs in the
 * session returned by the inherited getSession or generateCriteria.
 */
public class AgentFactory
    extends DatabaseFactory {
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static AgentFactory instance = new AgentFactory();
    private static Logger log = Logger.getLogger(AgentFactory.class);

    public static AgentFactory getInstance() {
        return instance;
    }

    private AgentFactory() {
    }

    /**
     * Rejects the name with DuplicateNameException when getAgentForName already finds an agent
     * with it; a null relayId leaves the agent's relay unset.
     */
    public Agent createAgent(String name, String endpointId, String relayId) {
        if (getAgentForName(name) != null) {
            throw new DuplicateNameException("Cannot create an agent named " + name + " - a duplicate name exists.");
        }
        SecurityResource resource;

        // agents without an endpoint get team membership; connected agents are created without teams
        if (endpointId == null) {
            resource = createResourceForSecured(Agent.class, name);
        }
        else {
            resource = createResourceForSecuredWithoutTeams(Agent.class, name);
        }

        // The new agent takes the security resource built just above, so its permissions come from
        // that resource.
        Agent result = new Agent(name, endpointId, resource);
        if (relayId != null) {
            result.setRelayId(relayId);
        }
        // The agent and its property sheet are saved as two separate entities; the sheet must be
        // saved as well or it is not persisted with the agent.
        getSession().save(result);
        getSession().save(result.getPropSheet());
        return result;
    }

    public Agent createAgent(String name, String endpointId) {
        return this.createAgent(name, endpointId, null);
    }

    /**
     * Creates the agent named "agent-" + its endpoint id (see Agent.hasDefaultName).
     */
    public Agent createAgentWithDefaultName(AgentId agentId) {
        // For an endpoint id "e1" the name is "agent-e1"; this fails with DuplicateNameException
        // like createAgent if an agent already has that name.
        return createAgent("agent-" + agentId.getEndpointId(), agentId.getEndpointId());
    }

    /**
     * @return the agent (not deleted) with the agent id's endpoint id, or null
     */
    public Agent getAgentForAgentId(AgentId agentId) {
        return getAgentForEndpointId(agentId.getEndpointId());
    }

    /**
     * Removes the topology row that records the agent as connected to this server on the agent
     * communication port.
     */
    public void removeTopologyRecordForAC2017Agent(ServerId serverId, AgentId agentId) {
        // Bulk HQL delete that runs straight against the database; the server is matched by its id
        // string and the agent by its endpoint id, not its UUID.
        Query query = getSession().createQuery(
                "delete from Server2Agent where fromServerId = :fromServerId and toAgentId = :toAgentId");
        query.setString("fromServerId", serverId.getId());
        query.setString("toAgentId", agentId.getEndpointId());
        query.executeUpdate();
    }

    public Agent getAgentForId(UUID id) {
        // The ghostedDate is not checked here, so a deleted agent can still be returned;
        // getUnGhostedAgentForId filters those out.
        return (Agent) getEntityForId(Agent.class, id, "agent");
    }

    public Agent getUnGhostedAgentForId(UUID id) {
        // Returns null both when no agent has the id and when the agent found is marked deleted.
        Agent result = getAgentForId(id);
        if (result != null && result.isDeleted()) {
            result = null;
        }
        return result;
    }

    /**
     * Loads the agent with a row lock held until the transaction ends.
     */
    public Agent getAgentForIdForUpdate(UUID id) {
        return (Agent) getEntityForIdWithLock(Agent.class, id, "agent");
    }

    /**
     * @return the agent (not deleted) with the endpoint id, or null
     */
    public Agent getAgentForEndpointId(String endpointId) {
        return getAgentForEndpointId(endpointId, LockMode.NONE);
    }

    /**
     * Like getAgentForEndpointId, with a row lock held until the transaction ends.
     */
    public Agent getAgentForEndpointIdForUpdate(String endpointId) {
        return getAgentForEndpointId(endpointId, LockMode.UPGRADE);
    }

    /**
     * Shared by the plain and the locking lookups; LockMode.UPGRADE makes Hibernate read the row
     * for update, while NONE takes no lock.
     */
    private Agent getAgentForEndpointId(String endpointId, LockMode lockMode) {
        Criteria criteria = getSession().createCriteria(Agent.class);
        criteria.add(Restrictions.eq("endpointId", endpointId));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.setLockMode(lockMode);
        // uniqueResult yields null when nothing matches and throws if more than one undeleted
        // agent has the endpoint id.
        return (Agent) criteria.uniqueResult();
    }

    public Agent getAgentForName(String name) {
        return (Agent) getUnghostedEntityForName(Agent.class, name);
    }

    public List<Agent> getAgentsForEndpoints(Collection<String> endpointIds) {
        return getAgentsForEndpoints(endpointIds, LockMode.NONE);
    }

    /**
     * Like getAgentsForEndpoints, with a row lock on each agent read, held until the transaction
     * ends.
     */
    public List<Agent> getAgentsByEndpointIdsForUpdate(Set<String> endpointIds) {
        return getAgentsForEndpoints(endpointIds, LockMode.UPGRADE);
    }

    /**
     * Copies the input so the caller's collection is never changed, then takes the first 500 ids
     * each pass; for 1200 ids that gives queries for 500, 500 and 200 ids.
     */
    private List<Agent> getAgentsForEndpoints(Collection<String> endpointIds, LockMode lockMode) {
        List<Agent> results = new ArrayList<Agent>();
        List<String> endpointIdList = new ArrayList<String>(endpointIds);
        while (endpointIdList.size() > 0) {
            List<String> endpoints = new ArrayList<String>(
                    endpointIdList.subList(0, Math.min(
                            endpointIdList.size(), 500)));
            // removeAll drops every copy of the ids just taken, so duplicate ids in the input are
            // queried only once and the loop always shrinks the list.
            endpointIdList.removeAll(endpoints);
            Criteria criteria = getSession().createCriteria(Agent.class);
            criteria.add(Restrictions.in("endpointId", endpoints));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            criteria.setLockMode(lockMode);
            // Results are appended batch by batch with no ordering; ids with no undeleted agent
            // simply contribute nothing.
            results.addAll(criteria.list());
        }

        return results;
    }

    /**
     * No ghostedDate filter is applied, so deleted agents are returned too; an empty list returns
     * an empty result without querying.
     */
    public List<Agent> getAgentsForIds(List<UUID> ids) {
        List<Agent> result = new ArrayList<Agent>();
        while(!ids.isEmpty()) { // query in batches of at most 500 ids
            int end = Math.min(500, ids.size());
            List<UUID> sublist = ids.subList(0, end);
            // Reassigning to a subList view walks the caller's list without modifying it; for 1200
            // ids the batches are 0-500, 500-1000 and 1000-1200.
            ids = ids.subList(end, ids.size());
            Criteria criteria = getSession().createCriteria(Agent.class);
            criteria.add(Restrictions.in("id", sublist));
            result.addAll(criteria.list());
        }

        return result;
    }

    /**
     * Undeleted agents sorted by name ignoring case, copied into a new list the caller may change.
     */
    public List<Agent> getAllAgents() {
        List<Agent> result = new ArrayList<Agent>();
        Criteria criteria = generateCriteria(Agent.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.addOrder(Order.asc("name").ignoreCase());
        List<Agent> agents = criteria.list();

        result.addAll(agents);
        return result;
    }

    public List<Agent> getAllActiveAgents() {
        boolean active = true;

        return getAllAgentsByActive(active);
    }

    public Set<Agent> getAgentsInTeams(List<TeamSpace> teams) {
        // Returns early for no teams, so no query with an empty IN list is built.
        if (teams.isEmpty()) {
            return new HashSet<Agent>();
        }
        List<String> teamIds = new ArrayList<String>();
        for (TeamSpace team : teams) {
            teamIds.add(team.getId());
        }

        // A set is used so an agent linked to teams in more than one batch appears only once.
        Set<Agent> result = new HashSet<Agent>();
        while(!teamIds.isEmpty()) {
            int end = Math.min(500, teamIds.size());
            List<String> sublist = teamIds.subList(0, end);
            teamIds = teamIds.subList(end, teamIds.size());
            Criteria criteria = generateCriteria(Agent.class, "agent");

            // Subquery selecting the ids of the security resources linked to the teams in this
            // batch; agents whose resourceId is among them are kept. No ghostedDate restriction is
            // added here.
            DetachedCriteria resourceForTeamCriteria = DetachedCriteria.forClass(ResourceForTeam.class, "rft");
            DetachedCriteria teamCriteria = resourceForTeamCriteria.createCriteria("teamSpace");
            teamCriteria.add(Restrictions.in("id", sublist));
            resourceForTeamCriteria.setProjection(Projections.property("rft.resource.id"));
            criteria.add(Subqueries.propertyIn("resourceId", resourceForTeamCriteria));

            result.addAll(criteria.list());
        }
        return result;
    }

    /**
     * When ghosted is true, deleted agents with the license type are included as well.
     */
    public List<Agent> getAgentsWithLicense(UCDLicenseType type, boolean ghosted) {
        Criteria criteria = getSession().createCriteria(Agent.class);

        criteria.add(Restrictions.eq("licenseType", type));
        if (!ghosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }

        return criteria.list();
    }

    /**
     * Counts the agents with the license type, ghosted ones too when ghosted is true.
     */
    public Long getNumberOfAgentsWithLicense(UCDLicenseType type, boolean ghosted) {
        Criteria criteria = getSession().createCriteria(Agent.class);

        criteria.add(Restrictions.eq("licenseType", type));
        if (!ghosted) {
            criteria.add(Restrictions.eq("ghostedDate", 0L));
        }
        criteria.setProjection(Projections.rowCount());

        // rowCount is read through Number so the result does not depend on the exact numeric type
        // Hibernate returns.
        return ((Number) criteria.uniqueResult()).longValue();
    }

    /**
     * Counts the agents (not deleted) with the license type.
     */
    public int countAgentsWithLicense(UCDLicenseType type) {
        // Narrows the long count to int.
        return getNumberOfAgentsWithLicense(type, false).intValue();
    }

    /**
     * Sets the license type of the agents with the ids in bulk updates. Agents already loaded in
     * the session keep their old type.
     */
    public void setLicenseType(List<UUID> agentIds, UCDLicenseType type) {
        // Works on subList views, so the caller's list is not modified; an empty list runs no
        // update.
        List<UUID> ids = agentIds;
        while (!ids.isEmpty()) { // update in batches of at most 500 ids
            int end = Math.min(500, ids.size());
            Query query = getSession().createQuery(
                    "update Agent set licenseType = :licenseType where id in (:ids)");
            query.setParameter("licenseType", type);
            // UUIDCharType binds each UUID as its character form so the ids match the stored id
            // column type used by this mapping.
            query.setParameterList("ids", ids.subList(0, end), UUIDCharType.INSTANCE);
            query.executeUpdate();
            ids = ids.subList(end, ids.size());
        }
    }

    /**
     * Queues an authorized license for the agent (a z/OS one for a z/OS agent); the licenser runs
     * after the transaction commits.
     */
    public void licenseAgent(Agent agent) {
        // A z/OS agent always gets ZOS_AUTHORIZED; any other agent gets whatever authorized type
        // the license utility reports.
        UCDLicenseType licenseType = agent.isZOSAgent() ? UCDLicenseType.ZOS_AUTHORIZED
                : LicenseServiceLookup.getLicenseUtil().getAuthorizedLicenseType();
        UDTxManagerLookup.get().queuePostCommitWork(
                LicenseServiceLookup.getLicenseUtil().buildLicenser(agent, licenseType, null));
    }

    /**
     * Agents whose license type is neither PROVISIONED nor NONE, deleted ones included; a row with
     * a null license type is also left out, since SQL not-equal is never true for NULL.
     */
    public List<Agent> getAllLicensedAgents() {
        List<Agent> result = new ArrayList<Agent>();
        Criteria criteria = getSession().createCriteria(Agent.class);
        criteria.add(
                Restrictions.and(Restrictions.ne("licenseType", UCDLicenseType.PROVISIONED),
                                 Restrictions.ne("licenseType", UCDLicenseType.NONE)));

        List<Agent> agents = criteria.list();

        result.addAll(agents);
        return result;
    }

    /**
     * Shared body of getAllActiveAgents and getAllInactiveAgents: undeleted agents with the given
     * active flag, sorted by name ignoring case.
     */
    private List<Agent> getAllAgentsByActive(boolean active) {
        List<Agent> result = new ArrayList<Agent>();
        Criteria criteria = generateCriteria(Agent.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", active));
        criteria.addOrder(Order.asc("name").ignoreCase());
        List<Agent> agents = criteria.list();

        result.addAll(agents);
        return result;
    }

    public List<Agent> getAllInstallableAgents() {
        // Undeleted agents whose status is INSTALLABLE.
        Criteria criteria = getSession().createCriteria(Agent.class);
        criteria.add(Restrictions.eq("status", Agent.AgentStatus.INSTALLABLE));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        return criteria.list();
    }

    public List<Agent> getAllOnlineOrConnectedAgents() {
        // Matches any status in Agent.CONNECTED_STATUSES and, unlike most queries here, does not
        // exclude deleted agents.
        Criteria criteria = getSession().createCriteria(Agent.class);
        criteria.add(Restrictions.in("status", Agent.CONNECTED_STATUSES));
        return criteria.list();
    }

    /**
     * Counts the agents (not deleted) with the status.
     */
    public int getAgentCountForStatus(Agent.AgentStatus status) {
        Criteria criteria = getSession().createCriteria(Agent.class);
        criteria.add(Restrictions.eq("status", status));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.setProjection(Projections.rowCount());
        return ((Number) criteria.uniqueResult()).intValue();
    }

    /**
     * @return the number of agents (not deleted) in each status that some agent has
     */
    public Map<Agent.AgentStatus, Number> getAgentStatusToCount() {
        // Groups undeleted agents by status; a status no agent has is absent from the map rather
        // than mapped to 0, so callers must treat a missing key as zero.
        Criteria criteria = getSession().createCriteria(Agent.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.isNotNull("status"));
        criteria.setProjection(Projections.projectionList()
                .add(Projections.groupProperty("status")).add(Projections.rowCount()));

        Map<Agent.AgentStatus, Number> result = new HashMap<Agent.AgentStatus, Number>();
        // Each row holds the grouped status at index 0 and its count at index 1.
        for (Object[] row : (List<Object[]>) criteria.list()) {
            result.put((Agent.AgentStatus) row[0], (Number) row[1]);
        }
        return result;
    }

    /**
     * @return the number of relays in each status that some relay has
     */
    public Map<Relay.RelayStatus, Number> getRelayStatusToCount() {
        // Relays get no ghostedDate filter, so every relay row with a non-null status is counted.
        Criteria criteria = getSession().createCriteria(Relay.class);
        criteria.add(Restrictions.isNotNull("status"));
        criteria.setProjection(Projections.projectionList()
                .add(Projections.groupProperty("status")).add(Projections.rowCount()));

        Map<Relay.RelayStatus, Number> result = new HashMap<Relay.RelayStatus, Number>();
        for (Object[] row : (List<Object[]>) criteria.list()) {
            result.put((Relay.RelayStatus) row[0], (Number) row[1]);
        }
        return result;
    }

    /**
     * @return the ids of the agents (not deleted) in the status that talk to the server over JMS
     */
    public Set<UUID> getLegacyAgentIdsForStatus(Agent.AgentStatus status) {
        Criteria criteria = getSession().createCriteria(Agent.class);
        criteria.add(Restrictions.eq("status", status));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // An agent counts as legacy when commWebMode is false or has never been set (null).
        criteria.add(Restrictions.or(Restrictions.eq("commWebMode", false), Restrictions.isNull("commWebMode")));
        // Projects only the id, so the set holds agent UUIDs rather than loaded agents.
        criteria.setProjection(Projections.id());
        return new HashSet<UUID>((List<UUID>) criteria.list());
    }

    /**
     * Bulk HQL update run straight in the database, deleted agents included; returns the number of
     * rows changed, and agents already loaded in the session keep their old status.
     */
    public int setAgentsToOfflineForRelay(String relayId) {
        Query query = getSession().createQuery(
                "update Agent set status = :status where relayId = :relayId");
        query.setParameter("status", Agent.AgentStatus.OFFLINE);
        query.setParameter("relayId", relayId);
        return query.executeUpdate();
    }

    public List<Agent> getAllInactiveAgents() {
        boolean active = false;

        return getAllAgentsByActive(active);
    }

    /**
     * The name is used as a LIKE pattern exactly as given, so the caller supplies any wildcards;
     * "web%" matches "Web-01" because the match ignores case.
     */
    public List<Agent> getActiveAgentsLikeName(String name) {
        List<Agent> result = new ArrayList<Agent>();
        Criteria criteria = generateCriteria(Agent.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        criteria.add(Restrictions.like("name", name).ignoreCase());
        criteria.addOrder(Order.asc("name").ignoreCase());
        List<Agent> agents = criteria.list();

        result.addAll(agents);
        return result;
    }

    /**
     * Selects undeleted agents whose version string begins with one of these prefixes; "5.2.1"
     * matches the second pattern, while "6.1.0" matches none.
     */
    public List<Agent> getPreFIPSAgents() {
        Criteria criteria = getSession().createCriteria(Agent.class);

        Criterion like1 = Restrictions.like("agentVersion", "4.%");
        Criterion like2 = Restrictions.like("agentVersion", "5.%");
        Criterion like3 = Restrictions.like("agentVersion", "6.0.0.%");
        Criterion like4 = Restrictions.like("agentVersion", "6.0.1.0.4%");
        criteria.add(Restrictions.disjunction().add(like1).add(like2).add(like3).add(like4));

        criteria.add(Restrictions.eq("ghostedDate", 0L));

        return criteria.list();
    }

    /**
     * Only agents currently in a connected status are changed, so rows already offline or in other
     * states keep their status; loaded agents are not refreshed.
     */
    public void markAllAgentsOffline() {
        Query query = getSession().createQuery(
                "update Agent set status = :status where status in (:connectedStatuses)");
        query.setParameter("status", Agent.AgentStatus.OFFLINE);
        query.setParameterList("connectedStatuses", Agent.CONNECTED_STATUSES);
        query.executeUpdate();
    }

    public void deleteAgent(Agent agent) {
        // The permission check runs first, as the current user, so a user without Delete rights
        // fails before anything is removed.
        agent.assertAction("Delete");

        // Switches to the admin user so that deleting dependent resources and editing pools is not
        // blocked by the caller's own permissions; the finally block restores the caller even when
        // a step throws.
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getAdminUser());
        try {
            List<Resource> resourcesUsingAgent =
                ResourceFactory.getInstance().getResourcesUsingAgent(agent);
            // Each resource that uses the agent is deleted through ResourceFactory before the
            // agent itself is marked deleted.
            for (Resource resourceUsingAgent : resourcesUsingAgent) {
                ResourceFactory.getInstance().deleteResource(resourceUsingAgent);
            }

            List<AgentPool> poolsUsingAgent =
                getAgentPoolsUsingAgent(agent);
            // The agent is taken out of every undeleted pool that lists it.
            for (AgentPool agentPool : poolsUsingAgent) {
                agentPool.removeAgent(agent);
            }

            // Flushes the resource deletions and pool changes to the database while the admin user
            // is still set.
            getSession().flush();
        }
        finally {
            UserLookup.setUser(user);
        }

        // Queues a licenser that sets the license type to NONE, run only after the transaction
        // commits.
        UDTxManagerLookup.get().queuePostCommitWork(LicenseServiceLookup.getLicenseUtil().buildLicenser(agent, UCDLicenseType.NONE, null));

        // Soft delete: disables the security resource and stamps ghostedDate with the current time
        // in milliseconds, so every ghostedDate = 0 query stops finding this agent.
        agent.getSecurityResource().setEnabled(false);
        agent.setGhostedDate(new Date().getTime());
    }
    /*
     * TAGS
     */

    public List<Agent> getAgentsForTag(Tag tag) {
        List<Agent> result = new ArrayList<Agent>();
        Criteria criteria = generateCriteria(Agent.class);
        // Joins the agent's tags under the alias t so the tag id can be matched; deleted agents
        // are left out.
        criteria.createCriteria("tags", "t");
        criteria.add(Restrictions.eq("t.id", tag.getId()));
        criteria.add(Restrictions.eq("ghostedDate", 0L));

        result.addAll(criteria.list());
        return result;
    }

    /**
     * Same tag join as getAgentsForTag, keeping only agents in the given status, and returns the
     * query's list directly.
     */
    public List<Agent> getAgentsForTagAndStatus(Tag tag, Agent.AgentStatus status) {
        Criteria criteria = generateCriteria(Agent.class);
        criteria.createCriteria("tags", "t");
        criteria.add(Restrictions.eq("t.id", tag.getId()));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("status", status));

        return criteria.list();
    }

    /*
     * TEAMS
     */

    public List<Agent> getAgentsForTeam(TeamSpace team) {
        // Collects the security resource ids of the team's Agent-type resources, then loads the
        // undeleted agents whose resourceId is among them.
        List<ResourceForTeam> resources = team.getResourcesForResourceType(
                SecurityConfiguration.getResourceTypeFactory()
                        .getResourceTypeByName("Agent"));

        List<String> idList = new ArrayList<String>();
        for (ResourceForTeam resource : resources) {
            idList.add(resource.getResource().getId());
        }

        List<Agent> result = new ArrayList<Agent>();
        // Same batching as getAgentsForEndpoints: copies of up to 500 ids per query, with
        // removeAll shrinking the list and dropping duplicates.
        while (idList.size() > 0) {
            List<String> ids = new ArrayList<String>(
                    idList.subList(0, Math.min(
                            idList.size(), 500)));
            idList.removeAll(ids);
            Criteria criteria = getSession().createCriteria(Agent.class);
            criteria.add(Restrictions.in("resourceId", ids));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            result.addAll(criteria.list());
        }

        return result;
    }

    public void deleteAgentWhenOffline(Agent agent) {
        // An agent with a status other than OFFLINE is queued for later deletion by id; an agent
        // that is offline, or has no status at all, is deleted at once.
        if (agent.getAgentStatus() != null && agent.getAgentStatus() != Agent.AgentStatus.OFFLINE) {
            UDAgentManager.queueForDeletion(agent.getId());
        }
        else {
            deleteAgent(agent);
        }
    }

    /*
     * AGENTPOOLS
     */

    public AgentPool createAgentPool(String name, SecurityResource resource) {
        if (getAgentPoolForName(name) != null) {
            // The name is passed as an argument to fill the %s in the message.
            throw new TranslatableException("Cannot create an agent pool named %s - a duplicate name exists.", new Object[]{name});
        }

        AgentPool result = new AgentPool(name, resource);
        getSession().save(result);
        return result;
    }

    /**
     * Creates the pool with the same duplicate-name check, then adds each agent of the source pool
     * to it; the source pool is left unchanged.
     */
    public AgentPool createAgentPool(String name, AgentPool source, SecurityResource resource) {
        AgentPool result = this.createAgentPool(name, resource);

        for (Agent agent : source.getAgentList()) {
            result.addAgent(agent);
        }

        return result;
    }

    public AgentPool getAgentPoolForId(UUID id) {
        return (AgentPool) getEntityForId(AgentPool.class, id, "agent pool");
    }

    public AgentPool getAgentPoolForName(String name) {
        // Name lookup used by createAgentPool's duplicate check.
        return (AgentPool) getUnghostedEntityForName(AgentPool.class, name);
    }

    /**
     * Undeleted pools sorted by name ignoring case, copied into a new list the caller may change.
     */
    public List<AgentPool> getAllAgentPools() {
        List<AgentPool> result = new ArrayList<AgentPool>();
        Criteria criteria = generateCriteria(AgentPool.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.addOrder(Order.asc("name").ignoreCase());
        List<AgentPool> agentPools = criteria.list();

        result.addAll(agentPools);
        return result;
    }

    public List<AgentPool> getAllActiveAgentPools() {
        return getAllAgentPoolsByActive(true);
    }

    public List<AgentPool> getAllInactiveAgentPools() {
        return getAllAgentPoolsByActive(false);
    }

    /**
     * Shared body of the active and inactive pool lookups, filtered on the active flag and sorted
     * by name ignoring case.
     */
    private List<AgentPool> getAllAgentPoolsByActive(boolean active) {
        List<AgentPool> result = new ArrayList<AgentPool>();
        Criteria criteria = generateCriteria(AgentPool.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", active));
        criteria.addOrder(Order.asc("name").ignoreCase());
        List<AgentPool> agentPools = criteria.list();

        result.addAll(agentPools);
        return result;
    }

    /**
     * As with agents, the name is a LIKE pattern used as given and matched ignoring case.
     */
    public List<AgentPool> getActiveAgentPoolsLikeName(String name) {
        List<AgentPool> result = new ArrayList<AgentPool>();
        Criteria criteria = generateCriteria(AgentPool.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        criteria.add(Restrictions.like("name", name).ignoreCase());
        criteria.addOrder(Order.asc("name").ignoreCase());
        List<AgentPool> agentPools = criteria.list();

        result.addAll(agentPools);
        return result;
    }

    public List<AgentPool> getAgentPoolsUsingAgent(Agent agent) {
        // The ghostedDate filter applies to the pool; the criteria is then re-pointed at the
        // joined agents, so the id restriction matches the agent, not the pool.
        Criteria criteria = getSession().createCriteria(AgentPool.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria = criteria.createCriteria("agents", "pool_agents");
        criteria.add(Restrictions.eq("id", agent.getId()));

        return criteria.list();
    }

    public void deleteAgentPool(AgentPool agentPool) {
        // Follows the same order as deleteAgent, checking Delete rights as the caller, then
        // running the dependent cleanup as admin, but no license work is queued.
        agentPool.assertAction("Delete");

        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getAdminUser());
        try {
            // Each resource that uses the pool is deleted before the pool is marked deleted.
            List<Resource> resourcesUsingPool =
                 ResourceFactory.getInstance().getResourcesUsingAgentPool(agentPool);
            for(Resource resourceUsingPool : resourcesUsingPool){
                ResourceFactory.getInstance().deleteResource(resourceUsingPool);
            }

            getSession().flush();
        }
        finally {
            UserLookup.setUser(user);
        }

        // Soft delete of the pool: the security resource is disabled and ghostedDate set to the
        // current time, hiding it from ghostedDate = 0 queries.
        agentPool.getSecurityResource().setEnabled(false);
        agentPool.setGhostedDate(new Date().getTime());
    }

    /**
     * Agents on a FLOATING or ZOS_FLOATING license, deleted ones included, whose id appears in no
     * AgentRequestRecord's agentId.
     */
    public List<Agent> getFloatingAgentsWithNoAgentRequestRecords() {
        Criteria criteria = getSession().createCriteria(Agent.class, "agent");
        Disjunction dis = Restrictions.disjunction();
        dis.add(Restrictions.eq("licenseType", UCDLicenseType.FLOATING));
        dis.add(Restrictions.eq("licenseType", UCDLicenseType.ZOS_FLOATING));
        criteria.add(dis);

        // Subquery listing the agentId of every AgentRequestRecord; propertyNotIn keeps agents
        // absent from it.
        DetachedCriteria arrQuery = DetachedCriteria.forClass(AgentRequestRecord.class, "arr");
        arrQuery.setProjection(Projections.property("agentId"));

        criteria.add(Subqueries.propertyNotIn("agent.id", arrQuery));
        return criteria.list();
    }
}
