/*
 * Serves pattern application processes as JSON under /deploy/patternApplicationProcess. All four
 * JSON views are delegated to ApplicationProcessResource, so output here changes whenever that
 * resource's format changes. Both GET endpoints look the process up through the factory returned
 * by FactoryLookup and pass it to the inherited toJSON with JSONOutputType.ALL. The deprecated
 * endpoint takes only a location path segment, while /info takes an application id and a location
 * as query parameters. Each endpoint returns 200 with the JSON, or a bodyless 404 when the factory
 * returns null.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.pattern.config.PatternApplicationProcess;
import com.torrotix.ds.pattern.config.PatternApplicationProcessFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.web.param.deploy.ApplicationParam;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * RESTful service resource class for pattern application processes.
 */
@Path("/deploy/patternApplicationProcess")
public class PatternApplicationProcessResource extends 
        AbstractResource<PatternApplicationProcess> {
    
    private final static Logger log = Logger.getLogger(PatternApplicationProcessResource.class);
    
    /**
     * JAX-RS injects this only into instances the container manages. Objects made through
     * getInstance are created directly and do not receive it.
     */
    @Context
    UriInfo             uriInfo;
    
    /**
     * Each call builds a new object, so instances share no state.
     */
    public static PatternApplicationProcessResource getInstance() {
        return new PatternApplicationProcessResource();
    }
    
    @Override
    protected JSONObject getBasicJSON(PatternApplicationProcess        target) 
            throws Exception {
        // The same delegation is used for the linked, extended and export views below.
        return ApplicationProcessResource.getInstance().getBasicJSON(target);
    }

    @Override
    protected JSONObject getLinkedJSON(PatternApplicationProcess        target) 
            throws Exception {
        return ApplicationProcessResource.getInstance().getLinkedJSON(target);
    }
    
    @Override
    protected JSONObject getExtendedJSON(PatternApplicationProcess        target) 
            throws Exception {
        return ApplicationProcessResource.getInstance().getExtendedJSON(target);
    }
    
    @Override
    protected JSONObject getExportJSON(PatternApplicationProcess        target) 
            throws Exception {
        return ApplicationProcessResource.getInstance().getExportJSON(target);
    }
    
    @GET
    @Path("/{location}")
    @Produces("application/json")
    @Deprecated
    public Response getPatternApplicationProcess(@PathParam("location") 
            String location) throws Exception {
        PatternApplicationProcess patternApplicationProcess = 
            getPatternApplicationProcessFactory().getPatternApplicationProcess(location);
        if (patternApplicationProcess != null) {
            JSONObject      result = toJSON(patternApplicationProcess, JSONOutputType.ALL);
            
            return Response.ok().entity(result).type("application/json").build();
        }
        else {
            return Response.status(404).build();
        }
    }
    
    @GET
    @Path("/info")
    @Produces("application/json")
    public Response getPatternApplicationProcessInfo(
            @QueryParam("applicationId") String applicationId, 
            @QueryParam("location") String location) throws Exception {
        // The application is resolved first so that the factory can scope the location lookup to
        // it.
        Application application = new ApplicationParam(applicationId).getValue();
        PatternApplicationProcess patternApplicationProcess = 
            getPatternApplicationProcessFactory().getPatternApplicationProcess(application, location);
        if (patternApplicationProcess != null) {
            JSONObject      result = toJSON(patternApplicationProcess, JSONOutputType.ALL);
            
            return Response.ok().entity(result).type("application/json").build();
        }
        else {
            return Response.status(404).build();
        }
    }
    
    private PatternApplicationProcessFactory getPatternApplicationProcessFactory() {
        return FactoryLookup.getPatternApplicationProcessFactory();
    }
}
