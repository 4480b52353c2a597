package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.agent.AgentPoolParam;
import com.torrotix.ds.web.rest.agent.AgentPoolResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * REST resource for retrieving and managing information about agent pools.
 */
@Path("/agentPool")
@Summary("Resources for working with agent pools.")
public class AgentPoolCLIResource {
    
    private static final Logger log = Logger.getLogger(AgentPoolCLIResource.class);
    
    /**
     * Template for creating and saving agent pools.
     */
    public static final JSONObject AGENT_POOL_JSON_TEMPLATE;
    
    static {
        try {
            AGENT_POOL_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Name of the agent pool")
                    .put("description", "Description")
                    .put("agents", new JSONArray()
                            .put("Agent ID or name")
                            .put("Agent ID or name (repeat as necessary)"));
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * @return the instance of AgentPoolCLIResource.
     */
    public static AgentPoolCLIResource getInstance() {
        return new AgentPoolCLIResource();
    }
    
    /**
     * Returns information about all agent pools.
     * 
     * @param active true to return all the active agent pools, default is true.
     * @param inactive true to return all the inactive agent pools, default is true.
     *
     * @return a JSONArray representation of all the agent pools that fit the 
     *     active/inactive specifications.
     * @throws Exception if an error occurs.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Get information about all agent pools")
    @Description("Return a JSON representation of all agent pools.")
    public JSONArray getAgentPools(
            @Description("Specify true (the default) to include active agent pools")
            @QueryParam("active") Boolean active,
            @Description("Specify true to include inactive agent pools; the default is false")
            @QueryParam("inactive") Boolean inactive) throws Exception {
        
        if (active == null) {
            active = true;
        }
        if (inactive == null) {
            inactive = true;
        }
        
        List<AgentPool> agentPools = null;
        
        if (active && inactive) {
            agentPools = getAgentPoolFactory().getAllAgentPools();
        }
        else if (active) {
            agentPools = getAgentPoolFactory().getAllActiveAgentPools();
        }
        else if (inactive) {
            agentPools = getAgentPoolFactory().getAllInactiveAgentPools();
        }
        else {
            agentPools = new ArrayList<AgentPool>();
        }
        
        return AgentPoolResource.getInstance().toJSON(agentPools, JSONOutputType.BASIC);
    }
    
    /**
     * Creates and saves a new AgentPool.
     * @param input String JSON representation of the AgentPool to save.
     * @return JSONObject representation of the saved AgentPool.
     * @throws Exception if an error occurs.
     */
    @PUT
    @Path("/createAgentPool")
    @Summary("Create an agent pool")
    @Produces({MediaType.APPLICATION_JSON})
    @Template("AGENT_POOL_JSON_TEMPLATE")
    public JSONObject createAgentPool(String input) throws Exception {
        return AgentPoolResource.getInstance().saveAgentPool(input);
    }
    
    /**
     * Returns information about an agent pool.
     * 
     * @param agentPoolParam a parameter object that will find an 
     *     AgentPool from a unique identifier or name.
     * @return a JSONObject representation of the agent pool.
     * @throws Exception if an error occurs.
     */
    @PUT
    @Path("/info")
    @Summary("Get information about an agent pool")
    @Description("Returns a JSON representation of an agent pool.")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject getAgentPool(@Required @Description("Name or ID of the agent pool")
            @QueryParam("pool") AgentPoolParam agentPoolParam) throws Exception {
        return AgentPoolResource.getInstance().getAgentPool(agentPoolParam);
    }
    
    /**
     * Adds an agent to an agent pool.
     * 
     * @param agentPoolParam a parameter object that will find an 
     *     AgentPool from a unique identifier or name.
     * @param agentParam a parameter object that will find the Agent
     *     added to the AgentPool.
     * @throws Exception if an error occurs.
     */
    @PUT
    @Path("/addAgentToPool")
    @Summary("Add an agent to an agent pool")
    public void addAgentToPool(@Required @Description("Name or ID of the agent pool")
            @QueryParam("pool") AgentPoolParam agentPoolParam,
            @Required @Description("Name or ID of the agent")
            @QueryParam("agent") AgentParam agentParam) throws Exception {
        log.debug("in add agent to pool");
        AgentPool agentPool = agentPoolParam.getValue();
        Agent agent = agentParam.getValue();
        
        agentPool.addAgent(agent);
    }
    
    /**
     * Removes an agent from an agent pool.
     * 
     * @param agentPoolParam a parameter object that will find an 
     *     AgentPool from a unique identifier or name. 
     * @param agentParam a parameter object that will find an 
     *     Agent from a unique identifier or name.
     * @throws Exception if an error occurs.
     */
    @DELETE
    @Path("/removeAgentFromPool")
    @Summary("Remove an agent from an agent pool")
    public void removeAgentFromPool(@Required @Description("Name or ID of the agent pool")
            @QueryParam("pool") AgentPoolParam agentPoolParam,
            @Required @Description("Name or ID of the agent")
            @QueryParam("agent") AgentParam agentParam) throws Exception {
        AgentPool agentPool = agentPoolParam.getValue();
        Agent agent = agentParam.getValue();
        
        agentPool.removeAgent(agent);
    }
    
    /**
     * Deletes an agent pool.
     * 
     * @param agentPoolParam a parameter object that will find an 
     *     AgentPool from a unique identifier or name.
     * @throws Exception if an error occurs.
     */
    @DELETE
    @Path("/deleteAgentPool")
    @Summary("Delete an agent pool")
    public void deleteAgentPool(@Required @Description("Name or ID of the agent pool")
            @QueryParam("pool") AgentPoolParam agentPoolParam)
            throws Exception {
        AgentPool agentPool = agentPoolParam.getValue();
        
        try {
            getAgentPoolFactory().deleteAgentPool(agentPool);
        }
        catch (RuntimeException e) {
            throw new WebApplicationException(Response.status(Response.Status.CONFLICT).
                    entity(e.getMessage()).build());
        }
    }
    
    /**
     * Add an agent pool to a team.
     * 
     * @param agentPoolParam a parameter object that will convert a name or ID to
     *     an AgentPool reference. 
     * @param teamParam a parameter object that will convert a name or ID to
     *     a Team reference.
     * @param typeName String name of the security type. If null is given, the default type will be used.
     */
    @PUT
    @Path("/teams")
    @Summary("Add an agent pool to a team")
    public void addAgentPoolToTeam(@Required @Description("Name or ID of the agent pool")
            @QueryParam("agentPool") AgentPoolParam agentPoolParam,
            @Required @Description("Name or ID of the team") 
            @QueryParam("team") TeamParam teamParam,
            @Description("Name of the type to use. Leave blank if you are using the type \"Standard agent pool\".") 
            @QueryParam("type") String typeName) {
        SecuritySchemaHelper.getInstance().addTeamMapping(agentPoolParam.getValue(), teamParam.getValue(), typeName);
    }

    /**
     * Remove an agent pool from a team.
     * 
     * @param agentPoolParam a parameter object that will convert a name or ID to
     *     an AgentPool reference. 
     * @param teamParam a parameter object that will convert a name or ID to
     *     a Team reference.
     * @param typeName String name of the security type. If null is given, the default type will be used.
     */
    @DELETE
    @Path("/teams")
    @Summary("Remove an agent pool from a team")
    public void removeAgentPoolFromTeam(@Required @Description("Name or ID of the agent pool")
            @QueryParam("agentPool") AgentPoolParam agentPoolParam, 
            @Required @Description("Name or ID of the team")
            @QueryParam("team") TeamParam teamParam,
            @Description("Name of the type to use. Leave blank if you are using the type \"Standard agent pool\".") 
            @QueryParam("type") String typeName) {
        SecuritySchemaHelper.getInstance().removeTeamMapping(agentPoolParam.getValue(), teamParam.getValue(), typeName);
    }
    
    /**
     * @return The AgentPoolFactory instance.
     */
    private AgentPoolFactory getAgentPoolFactory() {
        return FactoryLookup.getAgentPoolFactory();
    }
}
