/*
 * Produces a table with one row per application process request. run() fixes the column list and
 * reads the app, plugin, component and version properties. It then fetches requests from the
 * deploy runtime factory for the reporting window and keeps those that pass
 * includeApplicationProcessRequest. That method checks the env, user and status properties and the
 * scheduled time. The window bounds come from getStartDate and getEndDate. These read either
 * explicit date_low and date_hi values or a named dateRange that DateRangeHelper resolves.
 */
package com.torrotix.ds.subsys.report.domain.deployment_report;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ReportingApplicationProcessRequest;
import com.torrotix.ds.subsys.report.domain.AbstractReport;
import com.torrotix.ds.subsys.report.domain.DateRangeHelper;
import com.torrotix.ds.subsys.report.domain.ReportResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class DeploymentReport
    extends AbstractReport {

    //----------------------------------------------------------------------------------------------
    public final static String DEPLOYMENT_REPORT_TYPE = "deploymentReport";

    //----------------------------------------------------------------------------------------------
    private static final long serialVersionUID = -8691328200237809168L;

    //----------------------------------------------------------------------------------------------
    public DeploymentReport(String name, String description, String owner, boolean shared, Map<String, String> props, List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }

    //----------------------------------------------------------------------------------------------
    public DeploymentReport(UUID id, String name, String description, String owner, Date createdDate, boolean shared,
                            boolean system, Map<String, String> props, List<String> hiddenColumns, boolean isRestore) {

        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns, isRestore);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public ReportResults run() {
        // The column order must match the order of the addRow arguments further down. Otherwise
        // values land under the wrong headings.
        List<String> columns = new ArrayList<String>();
        columns.add("application");
        columns.add("environment");
        columns.add("dateScheduled");
        columns.add("dateStarted");
        columns.add("dateEnded");
        columns.add("user");
        columns.add("status");
        columns.add("applicationRequestId");
        columns.add("duration");

        ReportResults results = new ReportResults(columns);

        String app = this.getProperty("app");
        String plugin = this.getProperty("plugin");
        String componentId = this.getProperty("component");
        String versionId = this.getProperty("version");

        // An empty or missing app property leaves applicationIds empty. A value that is not a UUID
        // makes UUID.fromString throw IllegalArgumentException.
        UUID appId = !StringUtils.isEmpty(app) ? UUID.fromString(app) : null;
        List<UUID> applicationIds = new ArrayList<UUID>();
        if (appId != null) {
            applicationIds.add(appId);
        }

        List<ReportingApplicationProcessRequest> requests;

        // The two calls differ only in the plugin argument: an empty plugin property is passed as
        // null rather than as an empty string.
        if (!StringUtils.isEmpty(plugin)) {
            requests = getDeployRuntimeFactory().getReportingApplicationProcessRequests(applicationIds, componentId,
                    versionId, plugin, this.getStartDate(), this.getEndDate(), true);
        }
        else {
            requests = getDeployRuntimeFactory().getReportingApplicationProcessRequests(applicationIds, componentId,
                    versionId, null, this.getStartDate(), this.getEndDate(), true);
        }

        for (ReportingApplicationProcessRequest request : requests) {
            if (includeApplicationProcessRequest(request)) {
                String userDisplayName = request.userName;
                // The user's real name is shown with the login in brackets when the two differ.
                // For example, actualName "Build User" and userName "builder" give "Build User
                // (builder)". When they are equal or actualName is empty, only userName is shown.
                if (!StringUtils.isEmpty(request.actualName) && !request.userName.equals(request.actualName)) {
                    userDisplayName = request.actualName + " (" + request.userName + ")";
                }
                // The status is written as its String.valueOf text, the same form the status
                // filter compares against.
                results.addRow(request.appName, request.envName, request.scheduledTime, request.startedTime, request.endedTime,
                    userDisplayName, String.valueOf(request.getStatus()), request.requestId, request.getDurationInMillis());
            }
        }

        return results;
    }

    //----------------------------------------------------------------------------------------------
    protected boolean includeApplicationProcessRequest(ReportingApplicationProcessRequest request) {
        // Each property left empty disables its filter. The env, user and status checks form an
        // else-if chain that stops at the first failure. The time checks below always run.
        String env = this.getProperty("env");
        String user = this.getProperty("user");
        String status = this.getProperty("status");
    
        boolean result = true;
        if (StringUtils.isNotEmpty(env) && !StringUtils.equals(request.envId, env)) {
            result = false;
        }
        else if (StringUtils.isNotEmpty(user) && !StringUtils.equals(request.userId, user)) {
            result = false;
        }
        else if (StringUtils.isNotEmpty(status) && !StringUtils.equals(String.valueOf(request.getStatus()), status )) {
            result = false;
        }
    
        // Both window ends are inclusive. For a window of 1000 to 2000, scheduled times 1000 and
        // 2000 are kept and 2001 is dropped. The bounds are computed again for every request.
        if (request.scheduledTime > getEndDate()) {
            result = false;
        }
    
    
        if (request.scheduledTime < getStartDate()) {
            result = false;
        }
    
        return result;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Get the end date for this reporting window.
     */
    public Long getEndDate() {
        String date = this.getProperty("date_hi");
        String dateRange = this.getProperty("dateRange");
        // Without date_hi or dateRange there is no upper bound, shown by Long.MAX_VALUE.
        Long result = Long.MAX_VALUE;
        if (StringUtils.isNotEmpty(date) || StringUtils.isNotEmpty(dateRange)) {
            // An empty dateRange or the value custom means date_hi is parsed as epoch
            // milliseconds. Long.valueOf throws NumberFormatException if date_hi is then empty or
            // not numeric. A dateRange name that is not a DateRange constant makes valueOf throw
            // IllegalArgumentException.
            if (StringUtils.isEmpty(dateRange) || DateRangeHelper.DateRange.valueOf(dateRange).equals(DateRangeHelper.DateRange.custom)) {
                result = Long.valueOf(date);
            } else {
                result = DateRangeHelper.getEndDateForDateRange(DateRangeHelper.DateRange.valueOf(dateRange));
            }
        }
    
        return result;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Get the start date for this reporting window.
     */
    public Long getStartDate() {
        // Without date_low or dateRange the window starts at 0, the epoch, so it has no lower
        // bound.
        Long result = 0L;
        String date = this.getProperty("date_low");
        String dateRange = this.getProperty("dateRange");
    
        if (StringUtils.isNotEmpty(date) || StringUtils.isNotEmpty(dateRange)) {
            // Same choice as in getEndDate, but reading date_low and asking DateRangeHelper for
            // the start of the named range.
            if (StringUtils.isEmpty(dateRange) || DateRangeHelper.DateRange.valueOf(dateRange).equals(DateRangeHelper.DateRange.custom)) {
                result = Long.valueOf(date);
            } else {
                result = DateRangeHelper.getStartDateForDateRange(DateRangeHelper.DateRange.valueOf(dateRange));
            }
        }
    
        return result;
    }

    /**
     * The factory is looked up on each call rather than stored on this serializable report.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
