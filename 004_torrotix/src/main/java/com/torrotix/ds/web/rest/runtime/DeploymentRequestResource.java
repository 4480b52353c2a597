/*
 * Serves REST endpoints under /deploy/deploymentRequest that list deployment requests, return one
 * with its environment, list its application process requests, report its noncompliant resources,
 * and submit it again. Every endpoint that takes a deployment request id from the path asserts
 * read access on that request's root application process request before building any output. The
 * static toJSON builds the shared base shape of the id plus the root request. getDeploymentRequest
 * then adds the environment inside the nested root request object. The table endpoint reuses
 * toJSON for each row.
 */
package com.torrotix.ds.web.rest.runtime;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.CompliancyEntry;
import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.HibernateTableFilter;
import com.torrotix.commons.webext.exception.UIException;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.inventory.DeploymentRequestCompliancyReport;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseException;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.param.deploy.DeploymentRequestParam;
import com.torrotix.ds.web.rest.config.EnvironmentResource;
import com.torrotix.ds.web.rest.inventory.CompliancyEntryResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Subqueries;

@Path("/deploy/deploymentRequest")
public class DeploymentRequestResource {
    private static final Logger log = Logger.getLogger(DeploymentRequestResource.class);


    /**
     * Writes only the id and the root request, in basic and linked form; getDeploymentRequest
     * depends on the "rootRequest" key existing so it can attach the environment to that object.
     */
    public static JSONObject toJSON(DeploymentRequest deploymentRequest) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", deploymentRequest.getId());
        result.put("rootRequest", ApplicationProcessRequestResource.getInstance().toJSON(
            deploymentRequest.getRootRequest(), JSONOutputType.BASIC, JSONOutputType.LINKED));
        return result;
    }

    @GET
    @Path("/table")
    @Produces({ "application/json" })
    public JSONObject getDeploymentRequests(@Context final HttpServletRequest request) throws Exception {

        // The same filter object both creates the criteria and runs it in getResult, so the extra
        // aliases and restrictions added between those calls become part of the filtered query.
        HibernateTableFilter<DeploymentRequest> filter =
                new HibernateTableFilter<>(request, DeploymentRequest.class);
        Criteria deploymentRequestCriteria = filter.createCriteria();
        // Join-fetching the root request and its calendar entry loads them in the row query
        // itself; createAlias defaults to an inner join, so requests lacking either association
        // are left out of the table.
        deploymentRequestCriteria.createAlias("this.rootRequest", "rootRequest");
        deploymentRequestCriteria.setFetchMode("rootRequest", FetchMode.JOIN);
        deploymentRequestCriteria.createAlias("rootRequest.calendarEntry", "calendarEntry");
        deploymentRequestCriteria.setFetchMode("calendarEntry", FetchMode.JOIN);

        // The subquery projects only environment ids because propertyIn compares against a single
        // column; rows survive only if their root request's environment is among those the
        // environment factory's criteria select.
        DetachedCriteria environmentCriteria = FactoryLookup.getEnvironmentFactory()
                .generateDetachedCriteria(Environment.class, "environment");
        environmentCriteria.setProjection(Projections.property("environment.id"));
        deploymentRequestCriteria.add(Subqueries.propertyIn("rootRequest.environment",
                environmentCriteria));

        // Only getResults() is read from the query result, so the response carries just "records"
        // and no totals.
        QueryResult<DeploymentRequest> resultData = filter.getResult(deploymentRequestCriteria);

        JSONObject result = new JSONObject();
        JSONArray records = new JSONArray();

        for (DeploymentRequest deploymentRequest : resultData.getResults()) {
            records.put(toJSON(deploymentRequest));
        }
        result.put("records", records);

        return result;

    }

    @GET
    @Path("/{deploymentRequestId}")
    @Produces({ "application/json" })
    public JSONObject getDeploymentRequest(@PathParam(value = "deploymentRequestId") DeploymentRequestParam requestParam)
            throws Exception {
        DeploymentRequest request = requestParam.getValue();
        ApplicationProcessRequest applicationProcessRequest = request.getRootRequest();
        // The read assertion on the root request stands in for the whole deployment request and
        // runs before anything is serialized.
        applicationProcessRequest.assertRead();
        Environment environment = applicationProcessRequest.getEnvironment();
        JSONObject result = toJSON(request);
        // The environment is put inside the nested rootRequest object rather than at the top
        // level, in basic and security form.
        JSONObject rootRequest = (JSONObject) result.get("rootRequest");
        rootRequest.put(
                "environment",
                EnvironmentResource.getInstance().toJSON(environment, JSONOutputType.BASIC,
                        JSONOutputType.SECURITY));
        return result;
    }

    @GET
    @Path("/{deploymentRequestId}/applicationProcessRequests")
    @Produces({ "application/json" })
    public JSONArray getDeploymentRequestApplicationProcessRequests(
            @PathParam(value = "deploymentRequestId") DeploymentRequestParam requestParam)
            throws Exception {
        DeploymentRequest request = requestParam.getValue();
        ApplicationProcessRequest applicationProcessRequest = request.getRootRequest();
        applicationProcessRequest.assertRead();
        JSONArray result = new JSONArray();
        // Each application process request of the deployment is written in the same basic and
        // linked form that toJSON uses for the root.
        for (ApplicationProcessRequest appRequest : request.getApplicationProcessRequestList()) {
            result.put(ApplicationProcessRequestResource.getInstance().toJSON(appRequest, JSONOutputType.BASIC,
                    JSONOutputType.LINKED));
        }
        return result;
    }

    @GET
    @Path("/{deploymentRequestId}/noncompliancyByResource")
    @Produces({ "application/json" })
    public JSONArray getDeploymentRequestNoncompliancyByResource(
            @PathParam(value = "deploymentRequestId") DeploymentRequestParam requestParam)
            throws Exception {
        DeploymentRequest request = requestParam.getValue();
        ApplicationProcessRequest applicationProcessRequest = request.getRootRequest();
        applicationProcessRequest.assertRead();
        CompliancyReport report = new DeploymentRequestCompliancyReport(request);
        // run() has to come before the getters below, since the noncompliant resource set and the
        // missing-version lists are read from the finished report.
        report.run();
        JSONArray result = new JSONArray();

        // build up the hierarchical data
        Set<String> resourceIds = report.getNoncompliantResources();
        for (String resourceId : resourceIds) {
            // Report ids are strings; UUID.fromString throws IllegalArgumentException for a
            // malformed one, which would fail the whole response.
            Resource resource = getResourceFactory().getResourceForId(UUID.fromString(resourceId));
            JSONObject resourceJsonObject = ResourceResource.getInstance().toJSON(resource, JSONOutputType.BASIC);
            JSONArray entriesJsonArray = new JSONArray();
            List<CompliancyEntry> entries = report.getMissingVersionsForResource(resourceId);
            for (CompliancyEntry entry : entries) {
                entriesJsonArray.put(CompliancyEntryResource.getInstance().toJSON(entry));
            }

            // Resources with no missing-version entries are dropped, so for example two
            // noncompliant ids where one has zero entries yield a single-element array.
            if(entriesJsonArray.length() > 0) {
                resourceJsonObject.put("children", entriesJsonArray);
                result.put(resourceJsonObject);
            }
        }

        return result;
    }

    @PUT
    @Path("/{deploymentRequestId}/repeat")
    @Produces({ "application/json" })
    public JSONObject repeatApplicationProcessRequest(
            @PathParam(value = "deploymentRequestId") DeploymentRequestParam requestParam)
            throws Exception {

        DeploymentRequest request = requestParam.getValue();
        ApplicationProcessRequest applicationProcessRequest = request.getRootRequest();
        applicationProcessRequest.assertRead();
        // Resubmitting needs both read and execute assertions on the original root request, and
        // both are checked before the builder is created.
        applicationProcessRequest.assertExecute();

        // The builder is seeded with the current user and the original root request, and the
        // response returns the id of the newly submitted request rather than the original one.
        ApplicationProcessRequestBuilder builder = new ApplicationProcessRequestBuilder(UserLookup.getUser(),
                request.getRootRequest());

        ApplicationProcessRequest newRequest;
        try {
            newRequest = DeployService.getInstance().submitApplicationProcessRequest(builder);
        } catch (UCDLicenseException e) {
            throw new UIException(e.getMessage());
        } catch (SecurityException e) {
            log.debug("User had insufficient permissions to execute process", e);
            throw new TranslatableException("User has insufficient permissions to execute process.", e).setStatus(403);
        }

        JSONObject result = new JSONObject();
        result.put("requestId", newRequest.getId());
        return result;

    }

    /**
     * Looks the factory up on each call instead of caching it in a field.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
}
