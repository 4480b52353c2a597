/*
 * Serves discovery execution records as JSON under /resource/resourceDiscoveryExecution. The list
 * endpoint builds a table filter from the request and keeps only records whose agent id and
 * resource id both appear in id-only subqueries over the agent and resource factories. It then
 * passes the query result to the inherited response builder. Per record, getBasicJSON supplies
 * timing and status, while getLinkedJSON nests the command, agent and resource through their own
 * resource classes. It also asks the agent log file service, keyed by the record's dialogue id,
 * for any extra log files and for whether a compare.json file exists.
 */
package com.torrotix.ds.web.rest.resource;

import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecord;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.plugin.CommandResource;
import com.torrotix.ds.web.util.DeployTableFilter;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

@Path("/resource/resourceDiscoveryExecution")
public class ResourceDiscoveryExecutionResource 
        extends AbstractResource<DiscoveryExecutionRecord> {
    
    /**
     * getList declares its own UriInfo parameter, which shadows this injected field inside that
     * method.
     */
    @Context
    UriInfo uriInfo;
    
    
    /**
     * Creates a fresh instance on every call; nothing is cached or shared.
     */
    public static ResourceDiscoveryExecutionResource getInstance() {
        return new ResourceDiscoveryExecutionResource();
    }
    
    
    @Override
    protected JSONObject getBasicJSON(DiscoveryExecutionRecord target) 
                throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("endTime", target.getEndTime());
        result.put("startTime", target.getStartTime());
        result.put("status", target.getStatus());
        return result;
    }
    
    
    @Override
    protected JSONObject getLinkedJSON(DiscoveryExecutionRecord target) 
                throws Exception {
        JSONObject result = new JSONObject();
        result.put("command", new CommandResource().toJSON(target.getCommand()));
        result.put("agent", new AgentResource().toJSON(target.getAgent()));
        result.put("resource", new ResourceResource().toJSON(target.getResource()));
        result.put("actionType", target.getActionType());
        
        // obtain log file paths for logs
        String logRefId = target.getDialogueId().toString();
        AgentLogFileService agentLogFileService =
                ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
        
        File[] files = agentLogFileService.getLogFiles(logRefId);
        
        // find files aside from stdOut and log and put them into a JSONArray
        JSONArray extraFiles = new JSONArray();
        // A null array from the log service yields an empty extraFiles array instead of an error.
        if (files != null) {
            for (File file : files) {
                // Example: stdOut.txt, log.txt and output.xml give extraFiles ["output.xml"];
                // names are matched exactly, so STDOUT.TXT would be kept.
                if (!file.getName().equals("stdOut.txt") && !file.getName().equals("log.txt")) {
                    extraFiles.put(file.getName());
                }
            }
        }
        result.put("extraFiles", extraFiles);
        
        // see if there's a json file
        File file = agentLogFileService.getLogFile(logRefId, "compare.json");
        // compareAllowed is left out entirely when the service returns null, and is false when a
        // File is returned but nothing exists at that path.
        if (file != null) {
            result.put("compareAllowed", file.exists());
        }
        
        return result;
    }
    
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getList(@Context HttpServletRequest request, 
            @Context UriInfo uriInfo) throws Exception {
        DeployTableFilter<DiscoveryExecutionRecord> filter = new DeployTableFilter<DiscoveryExecutionRecord>
            (uriInfo, request, DiscoveryExecutionRecord.class);

        DetachedCriteria agentCriteria =
            FactoryLookup.getAgentFactory().generateDetachedCriteria(Agent.class);
        // Projecting only the id lets this criteria serve as the subquery in propertyIn below.
        agentCriteria.setProjection(Projections.property("id"));
        
        DetachedCriteria resCriteria =
                FactoryLookup.getResourceFactory().generateDetachedCriteria(Resource.class);       
        resCriteria.setProjection(Projections.property("id"));
        
        Criteria criteria = filter.createCriteria();
        // Both conditions must hold, so any narrowing that generateDetachedCriteria applies to
        // agents or resources also limits which execution records are listed.
        criteria.add(Restrictions.and(
                Subqueries.propertyIn("agent.id", agentCriteria),
                Subqueries.propertyIn("resource.id", resCriteria)
        ));

        // The output types come from the request via the filter rather than being fixed, unlike
        // most endpoints in the role resource.
        return toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }
    
}
