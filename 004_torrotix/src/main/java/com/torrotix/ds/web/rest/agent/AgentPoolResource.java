/*
 * REST endpoints under /agent/pool that list, read, create, copy, update and delete agent pools
 * and change which agents belong to them, rendering pools as JSON for the web UI. Pools are loaded
 * through the agent pool factory, either by UUID in restore or through the AgentPoolParam path
 * converter. They are rendered by the inherited toJSON, which combines the basic, extended and
 * security sections built here. Table-style listings go through DeployTableFilter, which reads
 * paging and filtering from the injected UriInfo and the servlet request. Saving first loads or
 * builds the pool, then applies name, description and the submitted agent list, in that order.
 */
package com.torrotix.ds.web.rest.agent;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.HibernateTableFilter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.agent.AgentPoolParam;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityResource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

@Path("/agent/pool")
public class AgentPoolResource extends SecuredResource<AgentPool>{
    /**
     * Injected by JAX-RS only into container-managed instances; an instance made with getInstance
     * is built with new, so this field stays null there.
     */
    @Context UriInfo uriInfo;

    public static AgentPoolResource getInstance() {
        return new AgentPoolResource();
    }

    /**
     * Flat summary of the pool's own fields with no agent data; the all and table listings request
     * only this section plus security.
     */
    @Override protected JSONObject getBasicJSON(AgentPool target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("securityResourceId", target.getSecurityResourceId());
        result.put("name", target.getName());
        result.put("active", target.isActive());
        result.put("description", target.getDescription());
        result.put("status", target.getStatus());
        return result;
    }

    /**
     * Both agent entries come from getAgentList: agentIds holds just the IDs, while agents holds
     * each agent rendered by a fresh AgentResource with no output types requested, so this payload
     * grows with the member count.
     */
    @Override protected JSONObject getExtendedJSON(AgentPool target) throws Exception {
        JSONObject result = new JSONObject();

        // Add a list of agent IDs
        JSONArray agentIds = new JSONArray();
        for (Agent agent : target.getAgentList()) {
            agentIds.put(agent.getId());
        }
        result.put("agentIds", agentIds);

        // Add a list of JSON representations for agents
        result.put("agents", new AgentResource().toJSON(target.getAgentList(), new JSONOutputType[0]));

        result.put("extendedSecurity", getExtendedSecurityJSON(target));
        return result;
    }

    /**
     * Only UUID keys are accepted; any other key type raises IllegalArgumentException naming its
     * class.
     */
    @Override public AgentPool restore(Object id) {
        if (id instanceof UUID) {
            return getAgentPoolFactory().getAgentPoolForId((UUID) id);
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    /**
     * Gets the appropriate subset of agent pools
     **/
    @GET
    @Produces({ "application/json" })
    public Response getActiveAgentPools(@Context HttpServletRequest request) throws Exception {
        // The filter takes paging, sorting and the requested output types from the query string,
        // so this one endpoint serves whatever subset the caller asks for.
        DeployTableFilter<AgentPool> filter = new DeployTableFilter<AgentPool>(
            uriInfo, request, AgentPool.class);
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * Get an agent pool
     **/
    @GET
    @Path("/{agentPoolId}")
    @Produces({ "application/json" })
    public JSONObject getAgentPool(@PathParam("agentPoolId") AgentPoolParam agentPoolParam)
            throws Exception {
        AgentPool agentPool = agentPoolParam.getValue();
        // ALL asks toJSON for every section, including the extended agent list and extended
        // security.
        return toJSON(agentPool, JSONOutputType.ALL);
    }

    /**
     * Get all agent pools
     **/
    @GET
    @Path("/all")
    @Produces({ "application/json" })
    @Deprecated
    public JSONArray getAllAgentPools() throws Exception {
        // No filter or paging is applied here; each pool is rendered with only the basic and
        // security sections.
        List<AgentPool> agentPools = getAgentPoolFactory().getAllAgentPools();
        return toJSON(agentPools, new JSONOutputType[]{
                JSONOutputType.BASIC, JSONOutputType.SECURITY});
    }

    /**
     * Get the non-ghosted agent pools for a table
     */
    @GET
    @Path("/table") @Deprecated
    @Produces({ "application/json"})
    public JSONObject getAgentPoolsForTable(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        // Uses the uriInfo parameter rather than the field, and keeps the filter as a
        // HibernateTableFilter so extra restrictions can be added to its Criteria.
        HibernateTableFilter<AgentPool> filter = new DeployTableFilter<AgentPool>(uriInfo, request, AgentPool.class);
        Criteria criteria = filter.createCriteria();
        // Restricts the result to pools whose ghostedDate is 0, which is how this listing keeps
        // out ghosted pools.
        criteria.add(Restrictions.eq("ghostedDate", 0l));

        QueryResult<AgentPool> resultData = filter.getResult(criteria);

        JSONObject result = new JSONObject();
        // totalRecords is the query's total count rather than the size of this page, so the table
        // can page through the full filtered set.
        result.put("totalRecords", resultData.getTotalRecords());

        JSONArray records = new JSONArray();
        for (AgentPool agentPool : resultData.getResults()) {
            records.put(toJSON(agentPool, JSONOutputType.BASIC, JSONOutputType.SECURITY));
        }
        result.put("records", records);

        return result;
    }

    /**
     * Get all resources that use the specified pool
     **/
    @GET
    @Path("/{agentPoolId}/resources")
    @Produces({"application/json"})
    public JSONArray getAgentPoolResources(@PathParam("agentPoolId") AgentPoolParam agentPoolParam) throws Exception {
        AgentPool agentPool = agentPoolParam.getValue();
        // The pool comes from the path converter, and the factory finds every resource that refers
        // to it.
        List<Resource> resourceList = getResourceFactory().getResourcesUsingAgentPool(agentPool);

        // convert to the format used by the tree gui
        return ResourceResource.getInstance().formResourceTree(resourceList, false);
    }

    /**
     * Get all of the agents on a specific agent pool.
     */
    @GET
    @Path("/{agentPoolId}/agents")
    @Produces({"application/json"})
    @Deprecated
    public Response getAgentPoolAgents(@PathParam("agentPoolId") AgentPoolParam agentPoolParam,
            @Context HttpServletRequest request) throws Exception {
        AgentPool agentPool = agentPoolParam.getValue();

        // The filter is scoped to the pool's agents association, so paging and sorting apply to
        // this pool's members only; AgentResource builds the response so each entry is rendered as
        // an agent.
        DeployTableFilter<Agent> filter = new DeployTableFilter<Agent>(uriInfo, request, Agent.class, agentPool, "agents");
        return AgentResource.getInstance().toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    @PUT
    @Path("/{agentPoolId}/removeAgent/{agentId}")
    @Produces({"application/json"})
    public JSONObject removeAgentPoolAgent(@PathParam("agentPoolId") AgentPoolParam agentPoolParam, @PathParam("agentId") AgentParam agentParam) throws Exception {
        AgentPool agentPool = agentPoolParam.getValue();
        Agent agent = agentParam.getValue();
        // Answers with an empty object rather than the updated pool, so callers must fetch again
        // to see the new membership.
        agentPool.removeAgent(agent);

        return new JSONObject();
    }

    @PUT
    @Path("/{agentPoolId}/addAgent/{agentId}")
    @Produces({"application/json"})
    public Response addAgentPoolAgent(@PathParam("agentPoolId") AgentPoolParam agentPoolParam, @PathParam("agentId") AgentParam agentParam) throws Exception {
        AgentPool agentPool = agentPoolParam.getValue();
        Agent agent = agentParam.getValue();
        // Unlike removal, this answers with a bare 200 OK and no body.
        agentPool.addAgent(agent);
        return Response.ok().build();
    }


    /**
     * Creates, copies or updates an agent pool
     * @return The saved agent pool.
     */
    @PUT
    @Produces({"application/json"})
    public JSONObject saveAgentPool(String input) throws Exception {
        // Expected keys are name, description, teamMappings, agents (an array of agent ID
        // strings), and existingId for an update or copyId for a copy; existingId wins if both are
        // sent.
        JSONObject submittedJson = new JSONObject(input);

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");

        // get the agents, if provided
        List<Agent> agents = new ArrayList<>();
        JSONArray agentIdArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "agents");
        // A missing agents array leaves the list empty, which clearAgents below turns into an
        // empty pool; for example, updating an existing pool with only a name removes all its
        // agents.
        if (agentIdArray != null) {
            for (int i = 0; i < agentIdArray.length(); i++) {
                String agentIdString = agentIdArray.getString(i);
                // Each ID goes through AgentParam, the same conversion the path parameters use.
                AgentParam agentParam = new AgentParam(agentIdString);
                Agent agent = agentParam.getValue();
                agents.add(agent);
            }
        }

        // Used when updating an existing AgentPools
        AgentPool agentPool = null;
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        // Used when copying Agentpools
        UUID copyId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "copyId");

        if (existingId != null) {
            agentPool = getAgentPoolFactory().getAgentPoolForId(existingId);
            saveTeamMappings(agentPool, teamMappings);
        }
        // Copy
        else if (copyId != null) {
            // source and agentPool both point at the copied pool until createAgentPool replaces
            // agentPool with the new one built from source.
            AgentPool source = agentPool = getAgentPoolFactory().getAgentPoolForId(copyId);

            // A security resource named after the pool gets the team mappings before the pool
            // exists, because createAgentPool takes that resource.
            SecurityResource resource = getAgentPoolFactory().createResourceForSecured(AgentPool.class, name);
            createTeamMappings(resource, teamMappings);
            agentPool = getAgentPoolFactory().createAgentPool(name, source, resource);
        }
        // Create
        else {
            SecurityResource resource = getAgentPoolFactory().createResourceForSecured(AgentPool.class, name);
            createTeamMappings(resource, teamMappings);
            agentPool = getAgentPoolFactory().createAgentPool(name, resource);
            // In the create branch the mappings go to the resource and again to the new pool
            // through saveTeamMappings; the copy branch applies them only to the resource.
            saveTeamMappings(agentPool, teamMappings);
        }

        // Runs after every branch, so an update also overwrites name and description with the
        // submitted values.
        agentPool.setName(name);
        agentPool.setDescription(description);

        // The membership permission is demanded only on update, and only when the submitted agents
        // differ from the current ones; isEqualCollection ignores order but counts repeats, so [A,
        // B] against a current [B, A] skips the check while [A] against [A, B] triggers it.
        if (existingId != null && !CollectionUtils.isEqualCollection(agents, agentPool.getAgentList())) {
            agentPool.assertAction("Manage Pool Members");
        }

        // Clearing and then re-adding replaces membership wholesale instead of merging with the
        // current members.
        agentPool.clearAgents();

        for (Agent agent : agents) {
            agentPool.addAgent(agent);
        }

        return this.toJSON(agentPool);
    }

    @DELETE
    @Path("/{agentPoolId}")
    @Produces({"application/json"})
    public void deleteAgentPool(@PathParam("agentPoolId") AgentPoolParam agentPoolParam) throws Exception {
        AgentPool agentPool = agentPoolParam.getValue();
        // The method returns void, which JAX-RS answers with 204 No Content.
        getAgentPoolFactory().deleteAgentPool(agentPool);
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Security checks in the base class resolve IDs through restore, so they follow the same
        // UUID-only rule.
        return restore(id);
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private AgentPoolFactory getAgentPoolFactory() {
        return FactoryLookup.getAgentPoolFactory();
    }
}
