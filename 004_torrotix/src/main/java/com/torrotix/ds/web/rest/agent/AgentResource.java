/*
 * Serves the /agent REST endpoints that list, read, save, restart, upgrade, license, delete and
 * discover deploy agents, returning Jettison JSON or plain JAX-RS responses. Single-agent
 * endpoints resolve their target through an AgentParam path parameter, while list endpoints build
 * a DeployTableFilter from the request's query and pass the results to the inherited toResponse or
 * toJSON. The overridden getBasicJSON and getExtendedJSON hooks decide which agent fields appear
 * for the basic and extended output types. Bulk endpoints read an "agentIds" array from the
 * request body. The license endpoints check the server license first and then queue licensing work
 * to run after the current transaction commits.
 */
package com.torrotix.ds.web.rest.agent;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.UpgradeHelper;
import com.torrotix.ds.subsys.deploy.agent.discovery.UDAgentDiscoveryScanner;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

/**
 * Bound to the /agent path, so every sub-path below is relative to it; secured lookups and team
 * mapping come from SecuredResource.
 */
@Path("/agent")
public class AgentResource
    extends SecuredResource<Agent> {

    /*
     * STATIC
     */

    private static final Logger log = Logger.getLogger(AgentResource.class);

    /*
     * REST FRAMEWORK INSTANCE
     */

    public static AgentResource getInstance() {
        // Builds a fresh instance on each call and caches nothing, so callers share no state
        // through it.
        return new AgentResource();
    }

    /**
     * Filled in by JAX-RS context injection; only getAgentPools reads it, because getAgents and
     * getAgentsWithNoResource receive their own UriInfo parameter, which shadows this field.
     */
    @Context
    UriInfo uriInfo;

    @Override
    protected JSONObject getBasicJSON(Agent target) throws Exception  {
        // Starts from the tag-free fields and adds the tags, so the two basic forms differ only by
        // the "tags" key.
        JSONObject result = getBasicJSONWithoutTags(target);

        // Tags are rendered by TagResource in their own BASIC form, nested as the value of "tags".
        result.put("tags", new TagResource().toJSON(target.getTags(),JSONOutputType.BASIC));
        return result;
    }

    /**
     * Returns null rather than an empty object when target is null, so callers must handle a null
     * result.
     */
    public JSONObject getBasicJSONWithoutTags(Agent target) throws JSONException {
        JSONObject result = null;

        if (target != null) {
            result = new JSONObject();
            result.put("id", target.getId());
            result.put("securityResourceId", target.getSecurityResourceId());
            result.put("name", target.getName());
            result.put("active", target.isActive());
            result.put("licensed", target.isLicensed());
            result.put("licenseType", target.getLicenseType());
            result.put("errors", target.getErrorData());
            result.put("description", target.getDescription());
            result.put("status", target.getAgentStatus());
            result.put("version", target.getAgentVersion());
            result.put("workingDirectory", target.getWorkingDirectory());
            result.put("impersonationUser", target.getImpersonationUser());
            result.put("impersonationGroup", target.getImpersonationGroup());
            // The stored password is never read here; every response carries the fixed mask string
            // in its place.
            result.put("impersonationPassword", "****");
            result.put("impersonationUseSudo", target.isImpersonationSudo());
            result.put("impersonationForce", target.isImpersonationForce());
        }
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(Agent target) throws Exception {
        // The extended form holds only the property sheet and the extended security data; callers
        // that want both forms ask for BASIC and EXTENDED together.
        JSONObject result = new JSONObject();

        PropSheet propSheet = target.getPropSheet();
        result.put("propSheet", PropSheetResource.getInstance().toJSON(propSheet, JSONOutputType.BASIC));
        result.put("extendedSecurity", getExtendedSecurityJSON(target));
        return result;
    }

    /**
     * Accepts only a UUID id. Any other type, such as a String id, throws
     * IllegalArgumentException, and a null id fails the instanceof test and also lands in the else
     * branch.
     */
    @Override
    public Agent restore(Object id) {
        if (id instanceof UUID) {
            return AgentFactory.getInstance().getAgentForId((UUID) id);
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAgents(@QueryParam("inactive") String inactive,
                                @Context HttpServletRequest request,
                                @Context UriInfo uriInfo) throws Exception {
        // The filter takes paging, sorting and column filters from the request URI and query.
        DeployTableFilter<Agent> filter = new DeployTableFilter<Agent>(uriInfo, request, Agent.class);
        boolean showInactive = false;
        // Inactive agents are shown only when the parameter parses as true, matched without case:
        // "TRUE" shows them, while "yes", an empty string or a missing parameter do not.
        if (inactive != null && !inactive.isEmpty() && Boolean.valueOf(inactive)) {
            showInactive = Boolean.valueOf(inactive);
        }
        if (!showInactive) {
            // Without that flag the query is limited to agents whose active column is true.
            filter.addFilter("active", QueryFilter.FilterType.EQUALS, Boolean.TRUE);
        }
        // Each agent is rendered with the basic, linked and security output types.
        return toResponse(filter.getResult(), JSONOutputType.BASIC, JSONOutputType.LINKED, JSONOutputType.SECURITY);
    }

    @GET
    @Path("/noResource")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAgentsWithNoResource(@Context HttpServletRequest request,
                                                    @Context UriInfo uriInfo) throws Exception {
        DeployTableFilter<Agent> filter = new DeployTableFilter<Agent>(uriInfo, request, Agent.class);

        // get all the agents that do not have resources
        DetachedCriteria resourceCriteria = DetachedCriteria.forClass(Resource.class);
        // The subquery yields the agent ids referenced by resources, taking only the agent.id
        // column.
        resourceCriteria.setProjection(Property.forName("agent.id"));
        resourceCriteria.add(Restrictions.isNotNull("agent"));
        // Only resources whose ghostedDate equals 0 count. An agent that appears only on resources
        // with a non-zero ghostedDate is therefore still treated as having no resource.
        resourceCriteria.add(Restrictions.eq("ghostedDate", 0L));

        Criteria criteria = filter.createCriteria();
        // The outer query adds the same ghostedDate of 0 rule to the agents themselves, on top of
        // the table filter's own restrictions.
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // Keeps agents whose id is not in the subquery. For example, if resources reference agents
        // A and B, then agent C is returned but A and B are not.
        criteria.add(Subqueries.propertyNotIn("id", resourceCriteria));

        return toResponse(filter.getResult(criteria), JSONOutputType.BASIC, JSONOutputType.LINKED, JSONOutputType.SECURITY);
    }

    @GET
    @Path("/all/sort")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllAgentsSort(@QueryParam("sort") String sort) throws Exception {
        JSONArray result = new JSONArray();

        // Only the values "team" and "tag" are accepted; any other value ends in a
        // TranslatableException.
        if (sort.equals("team")) {
            JSONObject teamJson = new JSONObject();
            Action action = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(Agent.class);
            SecurityUser user = UserLookup.getUser();
            // Lists the teams where the current user holds the read action that the security
            // schema defines for the Agent class.
            List<TeamSpace> teams = SecurityConfiguration.getTeamFactory().getAllTeamsWhereUserHasAction(user, action);

            for (TeamSpace team : teams) {
                teamJson.put("name", team.getName())
                        .put("id", team.getId())
                        .put("description", team.getDescription())
                        .put("isRoot", true)
                        .put("type", "team");

                // JSONArray.put keeps a reference to the object, so a new object is created after
                // each append. Reusing one object would make every entry in the array the same
                // last team.
                result.put(teamJson);
                teamJson = new JSONObject();
            }
            return result;
        }
        else if (sort.equals("tag")) {
            JSONObject tagJson = new JSONObject();
            // Tags are limited to those defined for the Agent type, and each is marked as a root
            // node with its color.
            List<Tag> tags = TagFactory.getInstance().getTagsForType(Agent.class);

            for (Tag tag : tags) {
                tagJson.put("name", tag.getName())
                        .put("id", tag.getId())
                        .put("description", tag.getDescription())
                        .put("isRoot", true)
                        .put("color", tag.getColor())
                        .put("type", "tag");

                // As in the team branch, a fresh object per tag keeps the entries in the array
                // distinct.
                result.put(tagJson);
                tagJson = new JSONObject();
            }
            return result;
        }
        else {
            throw new TranslatableException("Improper sort query");
        }
    }

    @GET
    @Path("all/team/{teamId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAgentsByTeam(@PathParam("teamId") String teamId) throws Exception {
        JSONArray agentJson = new JSONArray();
        // The team is looked up by its string id, and every agent in that team is rendered with
        // the basic, linked and security output types.
        List<Agent> agents = AgentFactory.getInstance().getAgentsForTeam(SecurityConfiguration.getTeamFactory().getTeamById(teamId));

        for(Agent agent : agents){
            agentJson.put(toJSON(agent, JSONOutputType.BASIC, JSONOutputType.LINKED, JSONOutputType.SECURITY));
        }
        return agentJson;
    }

    @GET
    @Path("all/tag/{tagId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAgentsByTag(@PathParam("tagId") String tagId) throws Exception {
        JSONArray agentJson = new JSONArray();
        // UUID.fromString throws IllegalArgumentException for a malformed tag id before any agent
        // lookup happens.
        Tag tag = TagFactory.getInstance().getTagForId(UUID.fromString(tagId));
        List<Agent> agents = AgentFactory.getInstance().getAgentsForTag(tag);

        for(Agent agent : agents){
            agentJson.put(toJSON(agent, JSONOutputType.BASIC, JSONOutputType.LINKED, JSONOutputType.SECURITY));
        }
        return agentJson;
    }


    @GET
    @Path("/{agentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getAgent(@PathParam("agentId") AgentParam agentParam) throws Exception {
        // AgentParam resolves the path segment into an Agent; the response then includes every
        // output type.
        Agent agent = agentParam.getValue();
        return toJSON(agent, JSONOutputType.ALL);
    }

    @GET
    @Path("/{agentId}/properties/{propertyName}")
    @Produces("application/text")
    public String getAgentPropertyForName(@PathParam("agentId") AgentParam agentParam,
                                          @PathParam("propertyName") String propertyName) throws Exception {
        Agent agent = agentParam.getValue();
        // Returns the raw property value as text rather than JSON.
        return agent.getProperty(propertyName);
    }

    @GET
    @Path("/{agentId}/resources")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAgentResources(@PathParam("agentId") AgentParam agentParam) throws Exception {
        Agent agent = agentParam.getValue();
        
        // Collects every resource that uses this agent.
        List<Resource> resourceList =
                ResourceFactory.getInstance().getResourcesUsingAgent(agent);
        
        // The flat list is turned into a nested tree by ResourceResource before it is returned.
        return ResourceResource.getInstance().formResourceTree(resourceList, false);
    }
    
    @Deprecated
    @GET
    @Path("/{agentId}/pools")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAgentPools(@PathParam("agentId") AgentParam agentParam,
                                    @Context HttpServletRequest request) throws Exception {
        Agent agent = agentParam.getValue();
        // Built from the injected uriInfo field, because this method has no UriInfo parameter of
        // its own.
        DeployTableFilter<AgentPool> filter = new DeployTableFilter<AgentPool>(uriInfo, request, AgentPool.class);

        // Keeps only the pools whose agents collection contains this agent's id.
        filter.addFilter("agents.id", QueryFilter.FilterType.EQUALS, agent.getId());

        // The output types are the ones the request asked for, not a fixed set.
        return AgentPoolResource.getInstance().toResponse(filter.getResult(),filter.getRequestedOutputTypes());
    }

    @PUT
    public JSONObject saveAgent(String input) throws Exception {
        // Updates the agent when "existingId" is present and creates a new one from "name" when it
        // is not. In both cases the submitted fields are then applied.
        JSONObject submittedJson = new JSONObject(input);

        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String impersonationUser = JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationUser");
        String impersonationGroup = JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationGroup");
        String impersonationPassword = JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationPassword");
        // Boolean.valueOf yields false for null or anything other than "true" in any case, so a
        // missing flag switches that option off.
        Boolean impersonationUseSudo = Boolean.valueOf(JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationUseSudo"));
        Boolean impersonationForce = Boolean.valueOf(JSONUtilities.getStringFromJsonObject(submittedJson, "impersonationForce"));

        Agent agent = null;
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");

        if (existingId != null){
            agent = AgentFactory.getInstance().getAgentForId(existingId);
        }
        else {
            String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
            // A new agent takes only the submitted name here; every other setting comes from the
            // setters below.
            agent = AgentFactory.getInstance().createAgent(name, null);
        }

        agent.setDescription(description);
        agent.setImpersonationUser(impersonationUser);
        agent.setImpersonationGroup(impersonationGroup);
        agent.setImpersonationPassword(impersonationPassword);
        agent.setImpersonationSudo(impersonationUseSudo);
        agent.setImpersonationForce(impersonationForce);
        String licenseTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "licenseType");
        // The license type changes only when a non-empty value is sent. UCDLicenseType.valueOf
        // throws IllegalArgumentException for a name that is not an enum constant.
        if (!StringUtils.isEmpty(licenseTypeString)) {
            UCDLicenseType licenseType = UCDLicenseType.valueOf(licenseTypeString);
            agent.setLicenseType(licenseType);
        }

        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        // Team mappings are saved through the inherited saveTeamMappings after all fields are set.
        saveTeamMappings(agent, teamMappings);

        // The reply holds the saved agent in basic and extended form.
        return toJSON(agent, JSONOutputType.BASIC, JSONOutputType.EXTENDED);
    }

    @PUT
    @Path("/{agentId}/connectivity")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject runAgentConnectivityTest(@PathParam("agentId") AgentParam agentParam) throws Exception {
        Agent agent = agentParam.getValue();

        JSONObject response = new JSONObject();
        // The text returned by the connectivity test goes under the "log" key.
        response.put("log", AgentControlManager.getInstance().runConnectivityTest(agent));

        return response;
    }

    @PUT
    @Path("/restart")
    @Produces(MediaType.APPLICATION_JSON)
    public Response restartAgents(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        // The body must be an object with an "agentIds" array of id strings.
        JSONArray agentArray = submittedJson.getJSONArray("agentIds");
        if (agentArray == null) {
            throw new WebApplicationException(Status.BAD_REQUEST);
        }

        List<AgentParam> agentParams = new ArrayList<AgentParam>();
        // Every id is wrapped in an AgentParam before any agent is handled.
        for (int i = 0; i < agentArray.length(); i++) {
            String id = agentArray.getString(i);
            agentParams.add(new AgentParam(id));
        }

        List<String> failedIds = new ArrayList<String>();
        // Each agent is handled on its own. Any exception from lookup, the permission check or the
        // signal records that id and moves on to the next one.
        for (AgentParam param : agentParams) {
            Agent agent = null;
            try {
                agent = param.getValue();
                agent.assertAction("Edit Basic Settings");
                // An agent with no status gets no signal and is only logged, yet it still counts
                // as a success.
                if (agent.getAgentStatus() != null) {
                    log.info("Sending restart signal to agent: " + agent.getName());
                    AgentControlManager.getInstance().sendRestartSignal(agent);
                }
                else {
                    log.info("Cannot restart: " + agent.getName() + ". Waiting for agent to make first contact with server.");
                }
            }
            catch (Exception e) {
                failedIds.add(param.getOriginalParam());
            }
        }

        Response response = null;
        if (failedIds.size() == 0) {
            response = Response.ok().build();
        }
        else {
            // For ids [a, b] where b fails the permission check, the reply is 409 Conflict with
            // body ["b"]; when nothing fails, the reply is 200.
            response = Response.status(Status.CONFLICT).entity(new JSONArray(failedIds)).build();
        }

        return response;
    }

    @GET
    @Path("/{agentId}/restart")
    @Produces(MediaType.APPLICATION_JSON)
    public Response restartAgent(@PathParam("agentId") AgentParam agentParam) throws Exception {
        Response response = null;

        Agent agent = agentParam.getValue();
        // A missing agent yields 404 instead of an exception.
        if ( agent == null )
        {
            response = Response.status(Status.NOT_FOUND).build();
        }
        else
        {
            // Unlike the bulk form, this permission check is not caught, so a failure propagates
            // out of the method.
            agent.assertAction("Edit Basic Settings");
            if (agent.getAgentStatus() != null) {
                log.info("Sending restart signal to agent : " + agent.getName());
                AgentControlManager.getInstance().sendRestartSignal(agent);
            }
            else {
                log.info("Cannot restart: " + agent.getName() + ". Waiting for agent to make first contact with server.");
            }
            // Returns 200 even when no signal was sent because the agent has no status yet.
            response = Response.ok().build();
        }

        return response;
    }

    @PUT
    @Path("/upgrade")
    @Produces(MediaType.APPLICATION_JSON)
    public Response upgradeAgents(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        // Same body shape and per-agent failure handling as restartAgents, but sends the upgrade
        // signal.
        JSONArray agentArray = submittedJson.getJSONArray("agentIds");
        if (agentArray == null) {
            throw new WebApplicationException(Status.BAD_REQUEST);
        }

        List<AgentParam> agentParams = new ArrayList<AgentParam>();
        for (int i = 0; i < agentArray.length(); i++) {
            String id = agentArray.getString(i);
            agentParams.add(new AgentParam(id));
        }

        List<String> failedIds = new ArrayList<String>();
        for (AgentParam param : agentParams) {
            Agent agent = null;
            try {
                agent = param.getValue();
                agent.assertAction("Edit Basic Settings");
                if (agent.getAgentStatus() != null) {
                    log.info("Sending upgrade signal to agent : " + agent.getName());
                    AgentControlManager.getInstance().sendUpgradeSignal(agent);
                }
                else {
                    log.info("Cannot upgrade: " + agent.getName() + ". Waiting for agent to make first contact with server.");
                }
            }
            catch (Exception e) {
                failedIds.add(param.getOriginalParam());
            }
        }

        Response response = null;
        if (failedIds.size() == 0) {
            response = Response.ok().build();
        }
        else {
            // Ids that failed are returned with 409 Conflict; all others count as handled,
            // including agents that were only logged.
            response = Response.status(Status.CONFLICT).entity(new JSONArray(failedIds)).build();
        }

        return response;
    }

    @GET
    @Path("/{agentId}/upgrade")
    @Produces(MediaType.APPLICATION_JSON)
    public Response upgradeAgent(@PathParam("agentId") AgentParam agentParam) throws Exception {
        Response response = null;

        Agent agent = agentParam.getValue();
        if ( agent == null )
        {
            // Same flow as restartAgent: 404 for a missing agent, an uncaught permission check,
            // and 200 otherwise.
            response = Response.status(Status.NOT_FOUND).build();
        }
        else
        {
            agent.assertAction("Edit Basic Settings");
            if (agent.getAgentStatus() != null) {
                log.info("Sending upgrade signal to agent : " + agent.getName());
                AgentControlManager.getInstance().sendUpgradeSignal(agent);
            }
            else {
                log.info("Cannot upgrade: " + agent.getName() + ". Waiting for agent to make first contact with server.");
            }
            response = Response.ok().build();
        }

        return response;
    }

    @GET
    @Path("/upgradeJar")
    public Response getAgentUpgradeJar() throws Exception {
        log.debug("Retrieved request for the upgrade jar!");
        Response result = null;

        // look in the path listed and use it if it exists
        File jarFile = new File(UpgradeHelper.getInstance().getJarLocation());
        if (jarFile.exists()) {
            // Streams the file as binary, with a content-disposition header that suggests the
            // attachment file name.
            result = Response.ok(new FileInputStream(jarFile), MediaType.APPLICATION_OCTET_STREAM)
                    .header("content-disposition","attachment; filename = air-agentupgrade.jar")
                    .build();
        }
        else {
            log.error("Agent Upgrade Jar not found in location : " + jarFile.getAbsolutePath());
            // A missing file is logged with its absolute path and answered with 404.
            result = Response.status(Status.NOT_FOUND).build();
        }

        return result;
    }

    @GET
    @Path("/sslv3agents")
    public JSONArray getPreFIPSAgents() throws Exception {
        // Lists the agents that AgentFactory reports as pre-FIPS and renders them with the
        // inherited list toJSON.
        List<Agent> result = AgentFactory.getInstance().getPreFIPSAgents();

        return toJSON(result);
    }

    @DELETE
    @Path("/delete")
    @Consumes(MediaType.APPLICATION_JSON)
    public void deleteAgents(String input) throws JSONException {
        JSONObject submittedJson = new JSONObject(input);
        // Reads the same "agentIds" body shape as the bulk restart.
        JSONArray agentArray = submittedJson.getJSONArray("agentIds");
        if (agentArray == null) {
            throw new WebApplicationException(Status.BAD_REQUEST);
        }

        List<AgentParam> agentParams = new ArrayList<AgentParam>();
        for (int i = 0; i < agentArray.length(); i++) {
            String id = agentArray.getString(i);
            agentParams.add(new AgentParam(id));
        }

        // There is no per-agent catch here. An exception from one lookup or delete leaves the
        // method before later ids in the list are reached.
        for (AgentParam param : agentParams) {
            Agent agent = param.getValue();
            AgentFactory.getInstance().deleteAgent(agent);
        }
    }

    @DELETE
    @Path("/{agentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteAgent(@PathParam("agentId") AgentParam agentParam) throws Exception {
        Agent agent = agentParam.getValue();
        // Deletes the single agent resolved from the path.
        AgentFactory.getInstance().deleteAgent(agent);
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        // Delegates to restore, so only UUID ids are accepted.
        return restore(id);
    }

    @PUT
    @Path("/{agentId}/license")
    public Response licenseAgent(
    		@PathParam("agentId") AgentParam agentParam,
    		@PathParam("value") String value)
    		throws Exception {
        // The server license check runs first, so a server without authorized agent licensing
        // fails before any agent is looked up.
        assertServerHasAuthorizedLicense();

    	Agent agent = agentParam.getValue();

    	// if this is a zos agent, apply a zos license
    	UCDLicenseType licenseType = null;
    	// z/OS agents receive the ZOS_AUTHORIZED type, and all other agents receive AUTHORIZED.
    	if (agent.isZOSAgent()) {
    	    licenseType = UCDLicenseType.ZOS_AUTHORIZED;
    	}
    	else {
    	    licenseType = UCDLicenseType.AUTHORIZED;
    	}

    	// The licenser is queued as post-commit work, so licensing runs only after the current
    	// transaction commits, and the 200 reply below does not wait for it.
    	UDTxManagerLookup.get().queuePostCommitWork(LicenseServiceLookup.getLicenseUtil().buildLicenser(agent, licenseType, null));

        return Response.ok().build();
    }

    @PUT
    @Path("/license")
    public Response licenseAgents(String input) throws Exception {
        assertServerHasAuthorizedLicense();

    	JSONObject json = new JSONObject(input);
    	// The body is an object whose "agentIds" array holds UUID strings.
    	JSONArray agentIdsJson = JSONUtilities.getJsonArrayFromJsonObject(json, "agentIds");
    	for (int i = 0; i < agentIdsJson.length(); i++) {
    		String idString = agentIdsJson.getString(i);
    		// A malformed id throws IllegalArgumentException, ending the loop with the licensers
    		// already queued for earlier ids still in the queue.
    		UUID id = UUID.fromString(idString);

    		Agent agent = AgentFactory.getInstance().getAgentForId(id);
        	// if this is a zos agent, apply a zos license
        	UCDLicenseType licenseType = null;
        	if (agent.isZOSAgent()) {
        	    licenseType = UCDLicenseType.ZOS_AUTHORIZED;
        	}
        	else {
        	    licenseType = UCDLicenseType.AUTHORIZED;
        	}

    		// One licenser is queued per agent, using the same z/OS rule as licenseAgent.
    		UDTxManagerLookup.get().queuePostCommitWork(LicenseServiceLookup.getLicenseUtil().buildLicenser(agent, licenseType, null));
    	}

    	return Response.ok().build();
    }

    @PUT
    @Path("/discover")
    public Response discoverAgents(String input) throws JSONException, IOException {
        JSONObject json = new JSONObject(input);

        // grab string of hosts to scan
        String hosts = JSONUtilities.getStringFromJsonObject(json, "hosts");

        // convert string to list of hosts
        String[] hostStrings = hosts.split("\n");

        // setup the ports to scan
        List<String> ports = new ArrayList<String>();
        ports.add("22");
        ports.add("135");

        // build the scanner and scan
        UDAgentDiscoveryScanner scanner = new UDAgentDiscoveryScanner(ports, "open", hostStrings);
        // The scan runs inside the request, and the 200 reply is sent only after scan returns.
        scanner.scan();

        return Response.ok().build();
    }

    private void assertServerHasAuthorizedLicense() {
        // Reads the server's primary license type.
        UCDLicenseType serverLicense = SystemConfiguration.getInstance().getServerLicenseType();
        // When the primary type is SERVER_PATTERNS, the backup type decides the result instead.
        // For example, a primary of SERVER_PATTERNS with a backup of SERVER_AUTHORIZED passes the
        // check.
        if (serverLicense == UCDLicenseType.SERVER_PATTERNS) {
            serverLicense = SystemConfiguration.getInstance().getServerLicenseBackupType();
        }

        // Any effective type other than SERVER_AUTHORIZED ends in a TranslatableException that
        // names that type.
        if (serverLicense != UCDLicenseType.SERVER_AUTHORIZED) {
            throw new TranslatableException("The server license type "+ serverLicense + " does not use authorized agent licenses.");
        }
    }
}
