package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.rcl.tracking.AgentUsageFactory;
import com.torrotix.ds.rcl.tracking.AgentWaterMark;
import com.torrotix.ds.rcl.tracking.WaterMarkType;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.web.cli.CLIUtilities;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.util.Validation;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * REST resource for retrieving and managing information about agents.
 */
@Path("/agentCLI")
@Summary("Resources for creating, editing, and deleting agents.")
public class AgentCLIResource {
    
    /**
     * Template for setAgentProperty
     */
    public static final JSONObject SET_AGENT_PROP_JSON_TEMPLATE;
    
    static {
        try {
            SET_AGENT_PROP_JSON_TEMPLATE = new JSONObject()
                    .put("agent", "Name or ID of the agent")
                    .put("name", "Name of the property")
                    .put("value", "New value for the property (optional)")
                    .put("isSecure", "Whether the property is secure; the default is the current state of the property, or false if the property is not yet specified (optional)");
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * @return the instance of AgentCLIResource.
     */
    public static AgentCLIResource getInstance() {
        return new AgentCLIResource();
    }
    
    private final AgentControlManager agentControlManager;
    
    /**
     * Constructor.
     */
    public AgentCLIResource() {
        this(AgentControlManager.getInstance());
    }
    
    /**
     * Constructor for injecting the manager.
     * 
     * @param controlManager the AgentControlManager instance, passed in to support
     *      injecting the object for testing.
     */
    public AgentCLIResource(AgentControlManager controlManager) {
        super();
        
        this.agentControlManager = controlManager;
    }

    /**
     * Returns information about all agents.
     * 
     * @param active true to include the active agents, false otherwise; default is true. The field can be excluded.
     * @param inactive true to include the inactive agents, false otherwise; default is false. The field can be excluded.
     * 
     * @return a JSONArray representation of all the agents that fit the 
     *     active/inactive specifications.
     * @throws Exception if an error occurs.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Get information about all agents")
    public JSONArray getAgents(
            @Description("Specify true (the default) to include active agents."
            		+ "Specify false to hide active agents; this option is deprecated.")
            @QueryParam("active") Boolean active, 
            @Description("Deprecated. This parameter applies only to agents that were inactivated in "
                    + "versions prior to version 6.0. Agents in versions later than 6.0 can not be inactivated. "
                    + "Specify true to include these inactive agents; the default is false.")
            @QueryParam("inactive") Boolean inactive) throws Exception {
        List<Agent> allAgents = null;
        
        if (active == null) {
            active = true;
        }
        if (inactive == null) {
            inactive = false;
        }
        if (active && inactive) {
            allAgents = getAgentFactory().getAllAgents();
        }
        else if (active) {
            allAgents = getAgentFactory().getAllActiveAgents();
        }
        else if (inactive) {
            allAgents = getAgentFactory().getAllInactiveAgents();
        }
        else {
            allAgents = new ArrayList<Agent>();
        }
        
        return AgentResource.getInstance().toJSON(allAgents, JSONOutputType.BASIC);
    }
    
    /**
     * Deletes an agent.
     * 
     * @param agentParam a parameter object that will convert a name or ID to 
     *     an Agent reference.
     * @throws Exception if an error occurs.
     */
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Delete an agent")
    @Description("Agents should be shut down before deletion.")
    public void deleteAgent(@Required @Description("Name or ID of the agent")  
            @QueryParam("agent") AgentParam agentParam) throws Exception {
        Agent agent = agentParam.getValue();
        
        getAgentFactory().deleteAgent(agent);
    }
    
    /**
     * Returns information about an agent.
     * 
     * @param agentParam a parameter object that will convert a name or ID to 
     *     an Agent reference.
     * 
     * @return a JSONObject representation of the agent.
     * @throws Exception if an error occurs.
     */
    @GET
    @Path("/info")
    @Summary("Get information about an agent")
    @Description("This command returns a JSON representation of an agent.")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject getAgent(@Required @Description("Name or ID of the agent") 
            @QueryParam("agent") AgentParam agentParam) throws Exception {
        return AgentResource.getInstance().getAgent(agentParam);
    }

    /**
     * Restarts the agent.
     * 
     * @param agentParam a parameter object that will convert a name or ID to 
     *     an Agent reference.
     * @throws Exception if an error occurs.
     */
    @PUT
    @Path("/restart")
    @Summary("Restart an agent")
    @Produces({MediaType.APPLICATION_JSON})
    public void restartAgent(@Required @Description("Name or ID of the agent") 
            @QueryParam("agent") AgentParam agentParam) throws Exception {
        AgentResource.getInstance().restartAgent(agentParam);
    }
    
    /**
     * Rename an agent. Only the admin user may invoke this method.
     * 
     * @param agentParam a parameter object that will convert a name or ID to 
     *     an Agent reference.
     * @param newName the new name for the agent.
     * @throws Exception if an error occurs.
     */
    @PUT
    @Path("/rename")
    @Summary("Rename an agent")
    @Description("Rename an agent. Use this command if running the agent configuration script in the agent bin directory is not convenient. Only the administrator can run this method.")
    @Produces({MediaType.APPLICATION_JSON})
    public void forceRenameAgent(@Required @Description("Name or ID of the agent to rename") 
            @QueryParam("agent") AgentParam agentParam,
            @Required @Description("The new name for the agent")
            @QueryParam("name") String newName) throws Exception {
        if(!UserLookup.isAdmin(UserLookup.getUser())) {
            throw new TranslatableException("Only the admin user can invoke the forceRenameAgent method!");
        }
        Agent agent = agentParam.getValue();
        agent.setName(newName);
    }
    
    /**
     * This command shuts down the agent.
     * 
     * @param agentParam a parameter object that will convert a name or ID to 
     *     an Agent reference.
     * @throws Exception if an error occurs.
     */
    @PUT
    @Path("/shutdown")
    @Summary("Shut down an agent")
    @Produces({MediaType.APPLICATION_JSON})
    public void shutdownAgent(@Required @Description("Name or ID of the agent") 
            @QueryParam("agent") AgentParam agentParam) throws Exception {
        Agent agent = agentParam.getValue();
        agent.assertAction("Edit Basic Settings");
        
        this.agentControlManager.sendShutdownSignal(agent);
    }
    
    /**
     * This command tests the connection from the agent to the server
     * and returns the connectivity log.
     * 
     * @param agentParam a parameter object that will convert a name or ID to 
     *     an Agent reference.
     * 
     * @return a JSONObject with the connectivity log.
     * @throws Exception if an error occurs.
     */
    @PUT
    @Path("/test")
    @Summary("Test the connection from an agent to the server")
    @Description("The agent's JMS and HTTP connections to the server will be tested.")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject testAgent(@Required @Description("Name or ID of the agent") 
            @QueryParam("agent") AgentParam agentParam) throws Exception {
        JSONObject result = new JSONObject();
        String connectivityResult = null;
        
        Agent agent = agentParam.getValue();
        agent.assertRead();
        agent.assertAction("Edit Basic Settings");
        
        connectivityResult = this.agentControlManager.runConnectivityTest(agent);
        if (connectivityResult == null) {
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("Could not run connectivity test").build());
        }
        
        result.put("log", connectivityResult);
        
        return result;
    }
    
    /**
     * This command instructs the agent to upgrade
     * to the version matching the server.
     * 
     * @param agentParam a parameter object that will convert a name or ID to 
     *     an Agent reference.
     * @throws Exception if an error occurs.
     */
    @PUT
    @Path("/upgrade")
    @Summary("Upgrade an agent")
    @Description("The agent will be upgraded to the agent version corresponding with the TorroTix Deploy server version.")
    @Produces({MediaType.APPLICATION_JSON})
    public void upgradeAgent(@Required @Description("Name or ID of the agent") 
            @QueryParam("agent") AgentParam agentParam) throws Exception {
        Agent agent = agentParam.getValue();
        agent.assertAction("Edit Basic Settings");
        
        this.agentControlManager.sendUpgradeSignal(agent);
    }
    
    /**
     * Add an agent to a team.
     * 
     * @param agentParam a parameter object that will convert a name or ID to 
     *     an Agent reference. 
     * @param teamParam a parameter object that will convert a name or ID to
     *     a Team reference.
     * @param typeName String name of the security type. If null is given, the default type will be used.
     */
    @PUT
    @Path("/teams")
    @Summary("Add an agent to a team")
    public void addAgentToTeam(@Required @Description("Name or ID of the agent") 
            @QueryParam("agent") AgentParam agentParam,
            @Required @Description("Name or ID of the team") 
            @QueryParam("team") TeamParam teamParam, 
            @Description("Name of the type to use. Leave blank if you are using the type \"Standard Application\".") 
            @QueryParam("type") String typeName) {
        SecuritySchemaHelper.getInstance().addTeamMapping(agentParam.getValue(), teamParam.getValue(), typeName);
    }
    
    /**
     * Remove an agent from a team.
     * 
     * @param agentParam a parameter object that will convert a name or ID to 
     *     an Agent reference. 
     * @param teamParam a parameter object that will convert a name or ID to
     *     a Team reference.
     * @param typeName String name of the security type. If null is given, the default type will be used.
     */
    @DELETE
    @Path("/teams")
    @Summary("Remove an agent from a team")
    public void removeAgentFromTeam(@Required @Description("Name or ID of the agent") 
            @QueryParam("agent") AgentParam agentParam,
            @Required @Description("Name or ID of the team")  
            @QueryParam("team") TeamParam teamParam, 
            @Description("Name of the type to use. Leave blank if you are using the type \"Standard Application\".")  
            @QueryParam("type") String typeName) {
        SecuritySchemaHelper.getInstance().removeTeamMapping(agentParam.getValue(), teamParam.getValue(), typeName);
    }

    /**
     * Get the value of a property on an agent.
     * 
     * @param agentNameParam a parameter object that will convert a name or ID to 
     *     an Agent reference. 
     * @param propertyName the name of the property.
     * 
     * @return The property value, as a string.
     * @throws Exception if an error occurs.
     */
    @GET
    @Path("/getProperty")
    @Summary("Get the value of a property on an agent")
    @Produces({MediaType.TEXT_PLAIN})
    public String getAgentProperty(@Required @Description("Name or ID of the agent")
            @QueryParam("agent") AgentParam agentNameParam, 
            @Required @Description("Name of the property") 
            @QueryParam("name") String propertyName) throws Exception {
        Agent agent = agentNameParam.getValue();
        
        PropValue propValue = agent.getPropSheet().getPropValueObject(propertyName);
        if (propValue == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                    .entity("Property '" + propertyName + "' not found").build());
        }
        
        return propValue.getSafeValue();
    }

    /**
     * Set a property on an agent. The value is optional (for a "null" property).
     * 
     * @param input a JSON string with the following properties: 
     *      agent (the name or ID of the agent),
     *      name (the name of the property),
     *      value (the new value for the property),
     *      isSecure (a boolean; "true" if the property is secure).
     *      
     *      The value and isSecure properties are optional. The value will be
     *      stored as empty
     *      if no value is specified. isSecure defaults to false (if the property 
     *      does not yet exist), or to the existing state of the property.
     *      Example: { "agent": "example-agent", "name": "prop name" }
     *      
     * @return A JSONObject that presents the information about the property.
     * @throws Exception if some other error occurs.
     */
    @PUT
    @Path("/setProperty")
    @Produces({MediaType.APPLICATION_JSON})
    @Summary("Set a property on a agent")
    @Template("SET_AGENT_PROP_JSON_TEMPLATE")
    public JSONObject setAgentProperty(String input) throws Exception {
        CLIUtilities.assertNonEmptyInput(input);
        JSONObject json = new JSONObject(input);

        CLIUtilities.checkRequiredJsonProperties(json, "agent", "name");
        String agentString = JSONUtilities.getStringFromJsonObject(json, "agent");
        String propertyName = JSONUtilities.getStringFromJsonObject(json, "name");
        String propValue = JSONUtilities.getStringFromJsonObject(json, "value");
        Boolean isSecure = JSONUtilities.getBooleanFromJsonObject(json, "isSecure");
        
        AgentParam agentParam = new AgentParam(agentString);
        Agent agent = agentParam.getValue();
        
        if (propValue == null) {
            propValue = "";
        }
        
        PropSheet propSheet = agent.getPropSheet();
        
        boolean wasSecure = false;
        
        // Remember whether an existing property was secure before overwriting it.
        PropValue propValueObject = propSheet.getPropValueObject(propertyName);
        if (propValueObject != null) {
            wasSecure = propValueObject.isSecure();
        }
        propValueObject = propSheet.setPropValue(propertyName, propValue);
        // Without an explicit isSecure, keep the previous state (false for a new property).
        propValueObject.setSecure(isSecure != null ? isSecure : wasSecure);

        return PropValueResource.getInstance().toJSON(propValueObject, JSONOutputType.BASIC);
    }

    /**
     * Remove a property from an agent.
     * 
     * @param agentNameParam a parameter object that will convert a name or ID to 
     *     an Agent reference. 
     * @param propertyName the name of the property.
     * @throws Exception if some error occurs.
     */
    @PUT
    @Path("/deleteProperty")
    @Summary("Remove a property from an agent")
    public void deleteAgentProperty(@Required @Description("Name or ID of the agent")
            @QueryParam("agent") AgentParam agentNameParam, 
            @Required @Description("Name of the property") 
            @QueryParam("name") String propertyName) throws Exception {
        Agent agent = agentNameParam.getValue();
        
        if (agent.getPropSheet().getPropValue(propertyName) == null) {
            Validation.throwBadRequest("The agent has no property named " + propertyName + ".");
        }

        agent.getPropSheet().setPropValue(propertyName, null);
    }
    
    /**
     * This command allows someone to add a tag to an agent.
     * 
     * @param agentParam a parameter object that will convert a name or ID to 
     *     an Agent reference.
     * @param tagName the name of the tag to add.
     * @param color the color of the tag.
     * @param description the description of the tag.
     */
    @PUT
    @Path("/tag")
    @Summary("Add a tag to an agent")
    public void addTagToAgent(@Required @Description("Name or ID of the agent")
            @QueryParam("agent") AgentParam agentParam, 
            @Required @Description("Name of the tag")
            @QueryParam("tag") String tagName,
            @Description("Hex representation of the color for the tag, such as FF0000. This parameter is used only if the tag is being created.")  
            @QueryParam("color") String color,
            @Description("Description of the tag. This parameter is used only if the tag is being created.")  
            @QueryParam("description") String description) {

        Agent agent = agentParam.getValue();
        Tag tag = getTagFactory().getTagForName(Agent.class, tagName);
        
        if (description == null) {
            description = "";
        }
        
        if (color == null || !color.matches("^[a-fA-F0-9]{6}$")) {
            color = "FFFFFF";
        }
        
        if (tag == null) {
            tag = getTagFactory().createTag(Agent.class, tagName, '#' + color, description);
        }
        
        agent.assertAction("Edit Basic Settings");
        
        agent.addTag(tag);
    }
    
    /**
     * This command removes the tag from an agent.
     * 
     * @param agentParam a parameter object that will convert a name or ID to 
     *     an Agent reference.
     * @param tagName the name of the tag to remove.
     */
    @DELETE
    @Path("/tag")
    @Summary("Delete a tag from an agent")
    public void removeTagFromAgent(@Required @Description("Name or ID of the agent")
            @QueryParam("agent") AgentParam agentParam, 
            @Required @Description("Name of the tag") 
            @QueryParam("tag") String tagName) {
        
        Agent agent = agentParam.getValue();
        Tag tag = getTagFactory().getTagForName(Agent.class, tagName);
        agent.removeTag(tag);
    }
    
    /**
     * This command returns a JSONArray of tags on an agent.
     * 
     * @param agentParam a parameter object that will convert a name or ID to 
     *     an Agent reference.
     * 
     * @return a JSONArray of tags.
     */
    @GET
    @Path("/tag")
    @Summary("List all tags on an agent")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONArray getTagsOnAgent(@Required @Description("Name or ID of the agent")
            @QueryParam("agent") AgentParam agentParam)
            throws Exception {
        Agent agent = agentParam.getValue();
        
        return new TagResource().toJSON(agent.getTags(), JSONOutputType.BASIC);
    }
    
    /**
     * This command returns a JSONObject of high water marks for the server such as:
     * online agents and agents with running Deployments.
     * Requires 'Settings Tab' permission.
     * 
     * @return a JSONObject of high water marks server has achieved.
     *   
     */
    @GET
    @Path("/usage")
    @Summary("Return high watermarks for agent usage")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getHighWatermarks() throws JSONException {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        
        AgentWaterMark online = getAgentUsageFactory().getHighWaterMarkForType(WaterMarkType.ONLINE);
        AgentWaterMark running = getAgentUsageFactory().getHighWaterMarkForType(WaterMarkType.RUNNING_DEPLOYMENTS);
        
        JSONObject watermarks = new JSONObject();
        if (online != null) {
            watermarks.put("onlineAgents", online.getHighwaterMark());
        }
        
        if (running != null) {
            watermarks.put("agentsrunningDeployments", running.getHighwaterMark());
        }
        
        Response.ResponseBuilder response = Response.ok().entity(watermarks);
        return response.build();
    }

    /**
     * This command returns a JSONObject of counts for each agent status. 
     * Requires 'Settings Tab' permission.
     * 
     * @return a JSONObject of agent statuses
     *   
     */
    @GET
    @Path("/statuses")
    @Summary("Returns a JSONObject with count of agents to status. Expected format:"
            + "\n{\n    \"ONLINE\":4,\n    \"UPGRADE_RECOMMENDED\":1\n}\n"
            + "\nRequires Settings Tab permission")
    @Produces({MediaType.APPLICATION_JSON})
    public JSONObject getAgentStatuses() throws JSONException {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        
        JSONObject result = new JSONObject();
        Map<Agent.AgentStatus, Number> map = getAgentFactory().getAgentStatusToCount();
        for (Map.Entry<Agent.AgentStatus, Number> ent : map.entrySet()) {
            result.put(ent.getKey().toString(), ent.getValue());
        }
                
        return result;
    }
    
    /**
     * This method returns the TagFactory instance in an isolated way.
     * @return the TagFactory.
     */
    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }
    
    /**
     * This method returns the AgentFactory instance in an isolated way.
     * 
     * @return The AgentFactory instance.
     */
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
    
    /**
     * @return a usage factory to get high watermarks
     */
    private AgentUsageFactory getAgentUsageFactory() {
        return FactoryLookup.getAgentUsageFactory();
    }
}
