/*
 * Serves history cleanup records as JSON, either by id or the latest one, after checking the
 * Settings Tab action. Each record's JSON holds its deployment counts and its start and finish
 * dates. It also holds the system-wide history cleanup duration, which is read from
 * SystemConfiguration at render time rather than stored on the record.
 */
package com.torrotix.ds.web.rest.cleanup;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.ds.cleanup.HistoryCleanupRecord;
import com.torrotix.ds.cleanup.HistoryCleanupRecordFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.codehaus.jettison.json.JSONObject;

/**
 * Provides REST access to {@link HistoryCleanupRecord} data.
 */
@Path("/historyCleanupRecord")
public class HistoryCleanupRecordResource extends AbstractResource<HistoryCleanupRecord> {
    /**
     * These constants are the JSON keys of the basic view, public so that other code can read the
     * same keys.
     */
    public static final String ID = "id";
    public static final String TOTAL_DEPLOYMENTS_FOR_CLEANUP = "totalDeploymentsForCleanup";
    public static final String DEPLOYMENTS_DELETED = "deploymentsDeleted";
    public static final String DATE_CLEANUP_STARTED = "dateCleanupStarted";
    public static final String DATE_CLEANUP_FINISHED = "dateCleanupFinished";
    public static final String HISTORY_CLEANUP_DURATION = "historyCleanupDuration";

    /**
     * @return A new instance of {@link HistoryCleanupRecordResource}
     */
    public static HistoryCleanupRecordResource getInstance() {
        // Returns a new resource on each call rather than a shared one.
        return new HistoryCleanupRecordResource();
    }

    @Override
    protected JSONObject getBasicJSON(HistoryCleanupRecord historyCleanupRecord) throws Exception {
        JSONObject result = new JSONObject();
        result.put(ID, historyCleanupRecord.getId());
        result.put(TOTAL_DEPLOYMENTS_FOR_CLEANUP, historyCleanupRecord.getTotalDeploymentsForCleanup());
        result.put(DEPLOYMENTS_DELETED, historyCleanupRecord.getDeploymentsDeleted());
        result.put(DATE_CLEANUP_STARTED, historyCleanupRecord.getDateCleanupStarted());
        result.put(DATE_CLEANUP_FINISHED, historyCleanupRecord.getdateCleanupFinished());
        // This is the current configuration value, so every record, old or new, shows the duration
        // set now rather than the one in force when it ran.
        result.put(HISTORY_CLEANUP_DURATION, SystemConfiguration.getInstance().getHistoryCleanupDuration());
        return result;
    }

    @GET
    @Path("{recordId}")
    @Produces("application/json")
    public JSONObject getHistoryCleanRecord(
            @PathParam("recordId") UUID recordId) throws Exception {
        // The action check comes before the lookup, so a caller without it never reaches the
        // record factory.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        HistoryCleanupRecord historyCleanupRecord =
                getHistoryCleanupRecordFactory().getHistoryCleanupRecord(recordId);
        // The record is rendered through a new resource instance, which builds the same basic JSON
        // as this one.
        return HistoryCleanupRecordResource.getInstance().toJSON(historyCleanupRecord);
    }

    @GET
    @Path("/latest")
    @Produces("application/json")
    public JSONObject getLatestHistoryCleanRecord() throws Exception {
        // The same Settings Tab check guards the latest-record endpoint.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        HistoryCleanupRecord historyCleanupRecord =
                getHistoryCleanupRecordFactory().getLatestHistoryCleanupRecord();
        return HistoryCleanupRecordResource.getInstance().toJSON(historyCleanupRecord);
    }

    /**
     * @return The {@link HistoryCleanupRecordFactory}
     */
    private HistoryCleanupRecordFactory getHistoryCleanupRecordFactory() {
        return FactoryLookup.getHistoryCleanupRecordFactory();
    }
}
