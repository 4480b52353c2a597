/*
 * Creates, finds and soft-deletes AgentPool rows through the Hibernate session inherited from
 * DatabaseFactory, and gives the security layer the pool resources from the ds_agent_pool table.
 * The listing queries keep only rows whose ghostedDate is zero, so ghosted pools drop out, and
 * they order by name without regard to case. Deletion first removes each Resource that the
 * resource factory reports as using the pool, running as the system user. It then stamps the
 * pool's ghost date, which frees the name for createAgentPool.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * A Factory that will create, delete and lookup AgentPools.
 */
public class AgentPoolFactory extends DatabaseFactory implements SecurableFactory {

    public AgentPool createAgentPool(String name, SecurityResource resource) {
        // Only live pools are checked, so the name of a ghosted pool can be reused; a live
        // duplicate is rejected before anything is built or saved.
        if (getAgentPoolForName(name) != null) {
            throw new TranslatableException("Cannot create an agent pool named %s - a duplicate name exists.",
                    new Object[]{name});
        }
        AgentPool result = new AgentPool(name, resource);
        getSession().save(result);
        return result;
    }

    public AgentPool createAgentPool(String name, AgentPool source, SecurityResource resource) {
        // The new pool is saved first and then takes the source's members one by one through
        // addAgent, so each agent passes the same permission checks as a manual add; the source
        // pool is left unchanged.
        AgentPool result = createAgentPool(name, resource);

        for (Agent agent : source.getAgentList()) {
            result.addAgent(agent);
        }

        return result;
    }

    public AgentPool getAgentPoolForId(UUID id) {
        return (AgentPool) getEntityForId(AgentPool.class, id, "agent pool");
    }

    public AgentPool getAgentPoolForName(String name) {
        return (AgentPool) getUnghostedEntityForName(AgentPool.class, name);
    }

    public List<AgentPool> getAllAgentPools() {
        // The results are copied into a fresh ArrayList, so the caller gets a list it is free to
        // change.
        List<AgentPool> result = new ArrayList<>();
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
     * Helper to return all AgentPools having given active value.
     *
     * @param active passed-in active value.
     */
    private List<AgentPool> getAllAgentPoolsByActive(boolean active) {
        List<AgentPool> result = new ArrayList<>();
        Criteria criteria = generateCriteria(AgentPool.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // Because of the ghost filter, a ghosted pool appears in neither the active nor the
        // inactive list.
        criteria.add(Restrictions.eq("active", active));
        criteria.addOrder(Order.asc("name").ignoreCase());
        List<AgentPool> agentPools = criteria.list();
        result.addAll(agentPools);

        return result;
    }

    /**
     * Helper to return all AgentPools that match a given fragment and are active.
     * SQL wildcards should be part of the argument.
     *
     * @param name name part of AgentPool to search for.
     */
    public List<AgentPool> getActiveAgentPoolsLikeName(String name) {
        List<AgentPool> result = new ArrayList<>();
        Criteria criteria = generateCriteria(AgentPool.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("active", true));
        // Matching ignores case, so a pattern such as %web% finds a pool named Web-Prod; inactive
        // pools are excluded.
        criteria.add(Restrictions.like("name", name).ignoreCase());
        criteria.addOrder(Order.asc("name").ignoreCase());
        List<AgentPool> agentPools = criteria.list();
        result.addAll(agentPools);

        return result;
    }

    public List<AgentPool> getAgentPoolsUsingAgent(Agent agent) {
        Criteria criteria = getSession().createCriteria(AgentPool.class);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // From here on the criteria is rooted at the joined agents, so the id restriction below
        // matches the agent, not the pool, while the ghost filter above still applies to the pool;
        // inactive pools are included.
        criteria = criteria.createCriteria("agents", "pool_agents");
        criteria.add(Restrictions.eq("id", agent.getId()));
        // The query's own list is returned, not a copy.
        List<AgentPool> result = criteria.list();

        return result;
    }

    public void deleteAgentPool(AgentPool agentPool) {
        agentPool.assertAction("Delete");                // MUST be able to DELETE in order to delete it

        // temporarily set the system user to make sure there won't be any permissions issues
        final SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        // If any lookup, delete or flush throws, the finally block still restores the caller, and
        // the pool stays unghosted because the ghost stamp comes after this block.
        try {
            // Delete the Resources using this pool first
            List<Resource> resourcesUsingPool = FactoryLookup.getResourceFactory().getResourcesUsingAgentPool(
                    agentPool);
            for (Resource resourceUsingPool : resourcesUsingPool) {
                FactoryLookup.getResourceFactory().deleteResource(resourceUsingPool);
            }
            // Flushing inside the try sends the pending deletes to the database while the system
            // user is still set.
            getSession().flush();
        } finally {
            // restore the original user
            UserLookup.setUser(user);
        }

        // Set the ghost date on this name so it can be reused.
        agentPool.setGhostedDate(new Date().getTime());
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        // Both retrievers are pointed at ds_agent_pool, the table that AgentPool is mapped to.
        return new GhostableDBMappedSecurityResourceRetriever("ds_agent_pool")
                .retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role,
            String nameFilterString) {
        return new GhostableDBUnmappedSecurityResourceRetriever("ds_agent_pool")
                .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }
}
