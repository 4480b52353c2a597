package com.torrotix.ds.web.rest.apikey;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.jms.UDApiKey;
import com.torrotix.ds.subsys.deploy.agent.jms.UDApiKeyFactory;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.util.DeployTableFilter;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;

/**
 * Resource for APIs of the type /apikey/
 */
@Path("apikey")
public class APIKeyResource extends AbstractResource<UDApiKey> {

    /** UriInfo with filter information */
    @Context
    UriInfo uriInfo;

    @Override
    protected JSONObject getBasicJSON(UDApiKey it) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("id", it.getId().toString());
        obj.put("apiKey", it.getApiKey());
        obj.put("dateCreated", it.getDateCreated());
        obj.put("expiration", it.getExpiration());
        obj.put("user.name", it.getUser().getDisplayName());
        return obj;
    }

    /**
     * Gets a list of API keys. Users without the "Manage Security" action only see their own keys.
     * 
     * @param request The HTTP request
     * @return List of API keys
     * @throws Exception
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getKeys(@Context HttpServletRequest request) throws Exception {
        CaseSensitiveDeployTableFilter filter = new CaseSensitiveDeployTableFilter(uriInfo, request, UDApiKey.class);
        if (!SecuritySchemaHelper.getInstance().hasAction("Manage Security", null)) {
            filter.addFilter("user.id", QueryFilter.FilterType.EQUALS, UserLookup.getUser().getId());
        }

        QueryResult<UDApiKey> result = filter.getResult();
        return Response
                .status(Response.Status.OK)
                .entity(toJSON(result.getResults(), JSONOutputType.BASIC))
                .header("Content-Range", result.getContentRangeString())
                .build();
    }

    /**
     * Remove a key
     * 
     * @param param a key ID or key value
     * @throws Exception
     */
    @DELETE
    @Path("/{param}")
    public void revokeKey(@PathParam("param") APIKeyParam param) throws Exception {
        UDApiKey key = param.getValue();
        assertCanAccess(key);
        getApiKeyFactory().delete(key);
    }

    /**
     * Delete an api key for an agent.
     * 
     * @param agentParam the agent whose key is deleted
     */
    @DELETE
    @Path("/agent/{param}")
    public void revokeKeyForAgent(@PathParam("param") AgentParam agentParam) {
        SecuritySchemaHelper.getInstance().assertAction("Manage Security");

        Agent agent = agentParam.getValue();
        agent.assertRead();

        UDApiKey apiKey = agent.getApiKey();
        if (apiKey == null) {
            throw new TranslatableException("Agent %s does not have an API key.", agentParam.getOriginalParam());
        }

        getApiKeyFactory().delete(apiKey);
    }

    /**
     * Return info about a key.
     * 
     * @param param key ID or key value
     * @return key JSON
     * @throws Exception
     */
    @GET
    @Path("/{param}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getKey(@PathParam("param") APIKeyParam param) throws Exception {
        UDApiKey key = param.getValue();
        assertCanAccess(key);
        return toJSON(key, JSONOutputType.BASIC, JSONOutputType.LINKED, JSONOutputType.EXTENDED);
    }

    /**
     * Requires the "Manage Security" action unless the key belongs to the current user.
     * 
     * @param key the API key
     */
    private void assertCanAccess(UDApiKey key) {
        if (!key.getUser().getId().equals(UserLookup.getUser().getId())) {
            SecuritySchemaHelper.getInstance().assertAction("Manage Security");
        }
    }

    /**
     * Gets the UDApiKeyFactory.
     * 
     * @return the UDApiKeyFactory
     */
    private UDApiKeyFactory getApiKeyFactory() {
        return FactoryLookup.getUDApiKeyFactory();
    }

    @SuppressWarnings("unused")
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    /**
     * Table filter whose ordering is always case-sensitive.
     */
    static class CaseSensitiveDeployTableFilter extends DeployTableFilter<UDApiKey> {
        public CaseSensitiveDeployTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz) {
            super(uriInfo, request, clazz);
        }

        @Override
        protected void addOrder(List<String> aliases, Criteria criteria, int joinType, boolean ignoreCase) {
            super.addOrder(aliases, criteria, joinType, false);
        }
    }
}
