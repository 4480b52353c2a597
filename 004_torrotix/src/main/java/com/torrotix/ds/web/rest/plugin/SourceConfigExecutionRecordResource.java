/*
 * Serves REST endpoints over source-config execution records: tables of one component's runs, of
 * its unfinished runs, or of all unfinished runs, plus lookups by execution id for properties,
 * completion and cancellation. The three table endpoints share one shape. A HibernateTableFilter
 * built from the request yields a Criteria, extra restrictions are added to it, and each resulting
 * row is serialized through the inherited toJSON with ALL output. The getBasicJSON and
 * getExtendedJSON overrides below are this class's hooks for that serialization. The lookups by
 * execution id parse the path id as a UUID and load the record through the execution record
 * factory.
 */
package com.torrotix.ds.web.rest.plugin;

import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.HibernateTableFilter;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionService;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

@Path("/sourceConfigExecutionRecord")
public class SourceConfigExecutionRecordResource extends
AbstractResource<SourceConfigExecutionRecord> {
    /**
     * Shared logger, used only to record IOExceptions while listing agent log files in
     * getExtendedJSON.
     */
    private static final Logger log = Logger.getLogger(SourceConfigExecutionRecordResource.class);

    /**
     * Returns every execution record of one component, narrowed by whatever the table filter
     * derives from the request.
     */
    @GET
    @Path("/{componentId}/table")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSourceConfigHistory(@PathParam("componentId") ComponentParam componentParam,
                    @Context HttpServletRequest request) throws Exception {
        HibernateTableFilter<SourceConfigExecutionRecord> filter =
                new HibernateTableFilter<SourceConfigExecutionRecord>(request, SourceConfigExecutionRecord.class);
        Component component = componentParam.getValue();
        // Must stay ahead of filter.getResult so that no records are fetched for a component the
        // caller cannot read.
        component.assertRead();

        Criteria criteria = filter.createCriteria();
        
        // Limits rows to this component's id; without it the criteria would span every component's
        // records.
        criteria.add(Restrictions.eq("componentId", component.getId()));
        
        QueryResult<SourceConfigExecutionRecord> resultData = filter.getResult(criteria);

        JSONObject result = new JSONObject();
        // totalRecords is taken from the query result itself, not from the number of entries put
        // in the records array below.
        result.put("totalRecords", resultData.getTotalRecords());

        JSONArray records = new JSONArray();
        for (SourceConfigExecutionRecord record : resultData.getResults()) {
            records.put(toJSON(record, JSONOutputType.ALL));
        }
        result.put("records", records);

        return result;
    }

    /**
     * Same as the full table, but keeps only records whose status is WAITING or EXECUTING, for one
     * component the caller can read.
     */
    @GET
    @Path("/{componentId}/table/running")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getUnfinishedSourceConfigHistory(@PathParam("componentId") ComponentParam componentParam,
                    @Context HttpServletRequest request) throws Exception {
        HibernateTableFilter<SourceConfigExecutionRecord> filter =
                new HibernateTableFilter<SourceConfigExecutionRecord>(request, SourceConfigExecutionRecord.class);
        Component component = componentParam.getValue();
        component.assertRead();

        Criteria criteria = filter.createCriteria();
        
        criteria.add(Restrictions.eq("componentId", component.getId()));
        criteria.add(Restrictions.or(
                Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.WAITING),
                Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING)
                ));
        
        QueryResult<SourceConfigExecutionRecord> resultData = filter.getResult(criteria);

        JSONObject result = new JSONObject();
        result.put("totalRecords", resultData.getTotalRecords());

        JSONArray records = new JSONArray();
        for (SourceConfigExecutionRecord record : resultData.getResults()) {
            records.put(toJSON(record, JSONOutputType.ALL));
        }
        result.put("records", records);

        return result;
    }

    /**
     * Lists WAITING or EXECUTING records across all components; instead of a per-component read
     * check it requires the "Settings Tab" action permission, asserted before any query is built.
     */
    @GET
    @Path("/table/all")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getAllUnfinishedSourceConfigHistory(
                    @Context HttpServletRequest request) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        HibernateTableFilter<SourceConfigExecutionRecord> filter =
                new HibernateTableFilter<SourceConfigExecutionRecord>(request, SourceConfigExecutionRecord.class);

        Criteria criteria = filter.createCriteria();
        
        criteria.add(Restrictions.or(
                Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.WAITING),
                Restrictions.eq("status", SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING)
                ));
        
        QueryResult<SourceConfigExecutionRecord> resultData = filter.getResult(criteria);

        JSONObject result = new JSONObject();
        result.put("totalRecords", resultData.getTotalRecords());

        JSONArray records = new JSONArray();
        for (SourceConfigExecutionRecord record : resultData.getResults()) {
            records.put(toJSON(record, JSONOutputType.ALL));
        }
        result.put("records", records);

        return result;
    }

    /**
     * Basic fields for one record: component and agent are nested using fresh ComponentResource
     * and AgentResource instances, and status is sent as the enum's string form.
     */
    @Override
    protected JSONObject getBasicJSON(SourceConfigExecutionRecord record) throws Exception {
        JSONObject result = new JSONObject();
        result.put("taskInfo", record.getTaskInfo());
        result.put("component", new ComponentResource().toJSON(record.getComponent()));
        result.put("agent", new AgentResource().toJSON(record.getAgent()));
        result.put("status", record.getExecutionStatus().toString());
        result.put("startTime", record.getStartTime());
        result.put("endTime", record.getEndTime());
        result.put("id", record.getId());
        return result;
    }

    /**
     * Adds errorLogExists=true only when the agent log files stored under this record's id include
     * one named exactly "log.txt"; otherwise the key is left out rather than set to false.
     */
    @Override
    protected JSONObject getExtendedJSON(SourceConfigExecutionRecord record) throws JSONException {
        JSONObject json = new JSONObject();
        
        File[] files = null;
        // The caller's user is saved here so it can be put back after the log file lookup, which
        // runs as the system user.
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            AgentLogFileService agentLogFileService = ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
            try {
                files = agentLogFileService.getLogFiles(record.getId().toString());
            }
            catch (IOException e) {
                // An IOException is only logged; files stays null and the JSON simply carries no
                // errorLogExists key.
                log.error(e.getMessage(), e);
            }
        } finally {
            // Restoring in finally keeps the request thread from staying on the system user if the
            // lookup throws anything besides IOException.
            UserLookup.setUser(currentUser);
        }
        
        if (files != null) {
            for (File file : files) {
                if (file.getName().equals("log.txt")) {
                    json.put("errorLogExists", true);
                }
            }
        }
        
        return json;
    }

    /**
     * Returns the stored property data of one execution as a JSON array, after asserting read
     * access on the record's component; a malformed executionId makes UUID.fromString throw
     * IllegalArgumentException.
     */
    @GET
    @Path("/{executionId}/properties")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getSourceConfigHistoryProperties(
                    @PathParam("executionId") String executionId) throws Exception {
        SourceConfigExecutionRecord record = getSourceConfigExecutionRecordFactory()
            .getExecutionRecordForId(UUID.fromString(executionId));
        record.getComponent().assertRead();
        
        return new JSONArray(record.getPropertyData());
    }

    /**
     * Answers {"completed": boolean}, with the value decided by the record's own
     * isSourceConfigExecutionCompleted.
     */
    @GET
    @Path("/{executionId}/completed")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject isSourceConfigExecutionCompleted(
                    @PathParam("executionId") String id) throws Exception {
        SourceConfigExecutionRecord record = getSourceConfigExecutionRecordFactory()
            .getExecutionRecordForId(UUID.fromString(id));
        JSONObject completedObject = new JSONObject();
        completedObject.put("completed", record.isSourceConfigExecutionCompleted());
        return completedObject;
    }

    /**
     * Cancels one execution after asserting the "Manage Versions" action permission; the
     * cancellation itself is delegated to SourceConfigExecutionService with the loaded record.
     */
    @PUT
    @Path("/{executionId}/cancel")
    public void cancelExecutionRecord(@PathParam("executionId") String id) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Manage Versions");
        SourceConfigExecutionRecord record = getSourceConfigExecutionRecordFactory()
            .getExecutionRecordForId(UUID.fromString(id));
        SourceConfigExecutionService.getInstance().cancelPluginExecution(record);
    }

    /**
     * Resolved through FactoryLookup on every call instead of being held in a field.
     */
    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }
}
