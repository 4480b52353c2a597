/*
 * Serves report definitions over REST under /report/: it lists, fetches, saves, deletes,
 * schedules, runs and exports reports as JSON or CSV. Every call gets the ReportFactory and the
 * recent-report factory from FactoryLookup at call time, and holds no report state of its own.
 * Running a report through a results endpoint records a last-run time for the current user.
 * Deleting a report clears its history, and the recent listing drops history entries whose report
 * no longer resolves. Ad hoc reports start from a type's default report, take their properties
 * from query parameters and get a random name. All responses use the one report shape built by
 * toJSON(Report).
 */
package com.torrotix.ds.web.rest.report;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.report.domain.AbstractReport;
import com.torrotix.ds.subsys.report.domain.RecentReportRecord;
import com.torrotix.ds.subsys.report.domain.RecentReportRecordFactory;
import com.torrotix.ds.subsys.report.domain.Report;
import com.torrotix.ds.subsys.report.domain.ReportFactory;
import com.torrotix.ds.subsys.report.domain.ReportResults;
import com.torrotix.ds.subsys.report.domain.security_report.AbstractSecurityReport;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/report/")
public class ReportResource {
    /**
     * saveReport rejects names containing any of these. Each has a special meaning in a URL, and
     * report names are used as path segments in the endpoints below.
     */
    private static final String[] illegalReportNameCharacters = new String[] { "#", "/", "&" };

    /**
     * Injected request URI. Only getOffsetReportResultsAsCsv reads this field; the other methods
     * that need query parameters take their own UriInfo parameter, which hides it.
     */
    @Context
    protected UriInfo uriInfo;

    @GET
    @Produces("application/json")
    public JSONArray getAllReports() throws Exception {
        // Every report the factory holds, whatever its owner.
        List<Report> reports = getReportFactory().getAllReports();

        // convert reports to JSON
        return toJSON(reports);
    }

    @GET
    @Path("recent")
    @Produces("application/json")
    public JSONArray getMyRecentReports() throws Exception {
        SecurityUser user = getUser();

        // Get all recently run reports that have not been deleted
        List<Report> reports = new ArrayList<Report>();
        // Walks the user's history records in the order the factory returns them, so the JSON
        // array keeps that order.
        for (RecentReportRecord recentReport : getRecentReportsForUser(user)) {
            String type = recentReport.getReportType();
            String name = recentReport.getReportName();
            // The lookup uses only the name. The record's type is used only to delete the stale
            // history when the name no longer resolves, so that record is not listed again.
            Report report = getReportFactory().getReportForName(name);
            if (report == null) {
                deleteHistoryForReport(type, name);
            }
            else {
                reports.add(report);
            }
        }

        // Convert reports to JSON
        return toJSON(reports);
    }

    @GET
    @Path("mine")
    @Produces("application/json")
    public JSONArray getMyReports() throws Exception {
        SecurityUser user = getUser();

        // Get all reports
        List<Report> reports = getReportFactory().getAllReports();

        // Remove reports that are NOT owned by the user
        ListIterator<Report> itr = reports.listIterator();
        // Removes through the iterator because removing from the list inside a for-each loop would
        // throw ConcurrentModificationException.
        while (itr.hasNext()) {
            Report r = itr.next();
            // StringUtils.equals accepts nulls, so a report with no owner is kept only when the
            // user name is also null.
            if (!StringUtils.equals(r.getOwner(), user.getName())) {
                itr.remove();
            }
        }

        // Convert reports to JSON
        return toJSON(reports);
    }

    @GET
    @Path("shared")
    @Produces("application/json")
    public JSONArray getSharedReports() throws Exception {
        // Get all shared reports
        List<Report> reports = getReportFactory().getAllSharedReports();

        // Convert reports to JSON
        return toJSON(reports);
    }

    @GET
    @Path("system")
    @Produces("application/json")
    public JSONArray getSystemReports() throws Exception {
        // Get all system reports
        List<Report> reports = getReportFactory().getAllSystemReports();

        // Convert reports to JSON
        return toJSON(reports);
    }

    @GET
    @Path("{reportName}")
    @Produces("application/json")
    public JSONObject getReport(
            @PathParam("reportName") String reportName) throws Exception {
        // Stays null when the name is unknown; JAX-RS answers a null return with 204 No Content
        // rather than 404.
        JSONObject result = null;
        Report report = getReportFactory().getReportForName(reportName);
        if (report != null) {
            result = toJSON(report);
        }
        return result;
    }

    @GET
    @Path("shared/{reportName}")
    @Produces("application/json")
    public JSONObject getSharedReport(
            @PathParam("reportName") String reportName) throws Exception {
        // Same as getReport, but resolves only among shared reports.
        JSONObject result = null;
        Report report = getReportFactory().getSharedReportForName(reportName);
        if (report != null) {
            result = toJSON(report);
        }
        return result;
    }

    @GET
    @Path("system/{reportName}")
    @Produces("application/json")
    public JSONObject getSystemReport(
            @PathParam("reportName") String reportName) throws Exception {
        // Same as getReport, but resolves only among system reports.
        JSONObject result = null;
        Report report = getReportFactory().getSystemReportForName(reportName);
        if (report != null) {
            result = toJSON(report);
        }
        return result;
    }

    @GET
    @Path("adHoc")
    @Produces("application/json")
    public JSONObject runAdHocReport(
            @Context UriInfo uriInfo) throws Exception {
        JSONObject result = new JSONObject();
        // Decoded query parameters. Every key except hiddenColumns, "type" included, becomes a
        // report property in generateAdHocReport.
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters(true);
        Report report = generateAdHocReport(queryParameters);
        // Unlike the named results endpoints, an ad hoc run writes no recent-report history.
        ReportResults reportResults = report.run();

        JSONArray items = new JSONArray();
        reportResults.toJson(items);
        result.append("items", items);

        JSONObject reportMetadata = toJSON(report);
        result.append("report", reportMetadata);
        return result;
    }

    @PUT
    @Produces("application/json")
    public JSONObject saveReport(String input) throws Exception {
        // Expected input: name, description, shared, reportType, a properties array of {name,
        // value} objects and a hiddenColumns string array. This is the same shape toJSON(Report)
        // emits, so a fetched report can be edited and sent back.
        JSONObject submittedJson = new JSONObject(input);
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        // The check runs before anything is stored. For example, "Sales/2" fails on '/' and
        // nothing is saved.
        for (String illegalCharacter : illegalReportNameCharacters) {
            if (name.contains(illegalCharacter)) {
                throw new TranslatableException(
                        "The report name contains illegal characters. Please refrain from "
                                + "using '#', '/' and '&' in your report names."
                );
            }
        }
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        // Boolean.TRUE.equals treats a missing or null "shared" value as false.
        boolean shared = Boolean
                .TRUE
                .equals(JSONUtilities.getBooleanFromJsonObject(submittedJson, "shared"));
        String reportType = JSONUtilities.getStringFromJsonObject(submittedJson, "reportType");

        JSONArray propsArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "properties");
        Map<String, String> properties = new HashMap<String, String>();
        if (propsArray != null) {
            // If a property name appears twice, the HashMap keeps the later value: [{a,1},{a,2}]
            // stores a=2.
            for (int i = 0; i < propsArray.length(); i++) {
                JSONObject prop = propsArray.getJSONObject(i);
                properties.put(prop.getString("name"), prop.getString("value"));
            }
        }

        JSONArray columnsArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "hiddenColumns");
        List<String> columns = new ArrayList<String>();
        if (columnsArray != null) {
            // Hidden columns keep the order they were submitted in.
            for (int i = 0; i < columnsArray.length(); i++) {
                String column = columnsArray.getString(i);
                columns.add(column);
            }
        }

        // The factory's returned report is what gets serialized, so the client sees the stored
        // form rather than its own input.
        Report report = getReportFactory().updateOrCreateReport(reportType, name,
                description, shared, properties, columns);

        return toJSON(report);
    }

    @DELETE
    @Path("{reportName}")
    public void deleteReport(
            @PathParam("reportName") String reportName) throws Exception {
        // The cast expects the factory to return AbstractReport instances. An unknown name does
        // nothing and the void method still answers with success.
        AbstractReport report = (AbstractReport) getReportFactory().getReportForName(reportName);
        if (report != null) {
            // The schedule is removed first, then the report is flagged deleted, then every
            // history record for its type and name is cleared.
            report.removeScheduledReport();
            report.getPersistenceData().setDeleted(true);
            deleteHistoryForReport(report);
        }
    }

    @Path("{reportName}/results")
    @GET
    @Produces("application/json")
    public JSONObject getReportResults(
            @PathParam("reportName") String reportName) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();

        Report report = getReportFactory().getReportForName(reportName);
        // The 404 is thrown before run(), so a missing report neither runs nor touches history.
        if (report == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        ReportResults reportResults = report.run();
        reportResults.toJson(items);

        JSONObject reportMetadata = toJSON(report);

        // History is written only after run() and toJSON return, so a run that throws leaves no
        // last-run record.
        updateLastRunForReport(getUser(), report);

        result.append("report", reportMetadata);
        result.append("items", items);
        return result;
    }

    @Path("shared/{reportName}/results")
    @GET
    @Produces("application/json")
    public JSONObject getSharedReportResults(
            @PathParam("reportName") String reportName) throws Exception {
        JSONObject result = new JSONObject();

        // Same flow as getReportResults, but the lookup is limited to shared reports.
        Report report = getReportFactory().getSharedReportForName(reportName);
        if (report == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        JSONArray items = new JSONArray();
        ReportResults reportResults = report.run();
        reportResults.toJson(items);

        updateLastRunForReport(getUser(), report);

        JSONObject reportMetadata = toJSON(report);

        result.append("items", items);
        result.append("report", reportMetadata);
        return result;
    }

    @Path("system/{reportName}/results")
    @GET
    @Produces("application/json")
    public Response getSystemReportResults(
            @PathParam("reportName") String reportName,
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo) throws Exception  {
        Response.ResponseBuilder response = Response.status(Response.Status.OK);
        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();

        Report report = getReportFactory().getSystemReportForName(reportName);

        // A system name that does not resolve answers 403, where the other results endpoints
        // answer 404.
        if (report == null) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Security reports receive the servlet request and URI info before run(), so both are
        // available while they run.
        if (report instanceof AbstractSecurityReport) {
            ((AbstractSecurityReport) report).setRequest(request);
            ((AbstractSecurityReport) report).setUriInfo(uriInfo);
        }

        ReportResults reportResults = report.run();
        // Null results are allowed here and leave items as an empty array.
        if (reportResults != null) {
            reportResults.toJson(items);
        }

        updateLastRunForReport(getUser(), report);

        // Security reports answer with the bare items array plus a Content-Range header supplied
        // by the report. All other reports answer with the wrapped {report, items} object.
        if (report instanceof AbstractSecurityReport) {
            response
                    .entity(items)
                    .header("Content-Range", ((AbstractSecurityReport) report).getContentRangeString());
        }
        else {
            JSONObject reportMetadata = toJSON(report);
            result.append("report", reportMetadata);
            result.append("items", items);

            response.entity(result);
        }
        return response.build();
    }

    @Path("{reportName}/csv")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response getReportResultsAsCsv(
            @PathParam("reportName") String reportName) throws Exception {
        // The plain path is the "generic" offset, which resolves through getReportForName.
        return getOffsetReportResultsAsCsv("generic", reportName);
    }

    @Path("{offset}/{reportName}/csv")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response getOffsetReportResultsAsCsv(
            @PathParam("offset") String offset, @PathParam("reportName") String reportName) throws Exception {
        Report report = null;
        // The offset segment picks the lookup. Any value other than generic, system or shared
        // throws before a lookup is made.
        if (offset.equals("generic")){
            report = getReportFactory().getReportForName(reportName);
        } else if (offset.equals("system")){
            report = getReportFactory().getSystemReportForName(reportName);
        } else if (offset.equals("shared")){
            report = getReportFactory().getSharedReportForName(reportName);
        } else {
            throw new TranslatableException("offset %s is not valid!", offset);
        }
        if (report == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters(true);
        // Null when the request has no hiddenColumns parameter; it is passed to the CSV streamer
        // as is.
        List<String> hiddenColumnsList=queryParameters.get("hiddenColumns");
        ReportResults reportResults = report.run();
        // StreamingOutput writes the CSV while the response body is sent, not here.
        final StreamingOutput stream = reportResults.getCSVStreamer(report.getType(), hiddenColumnsList);
        if (reportName != null) {
            // Builds the download name: "Monthly Sales" becomes "Monthly_Sales-report", served as
            // "Monthly_Sales-report.csv".
            reportName = reportName.replace(" ", "_") + "-report";
        } else {
            reportName = "reportResults";
        }
        return Response.ok(stream, MediaType.TEXT_PLAIN_TYPE)
                .header("Content-Disposition", "attachment; filename=\"" + reportName + ".csv\"")
                .build();
    }

    @GET
    @Path("adHoc/csv")
    @Produces("text/plain")
    public Response getAdHocReportAsCsv(
            @Context UriInfo uriInfo) throws Exception {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters(true);
        Report report = generateAdHocReport(queryParameters);
        ReportResults reportResults = report.run();
        // Hidden columns come from the report, which generateAdHocReport filled from the
        // hiddenColumns query values.
        final StreamingOutput stream = reportResults.getCSVStreamer(report.getType(),
                                                                    report.getHiddenColumns());
        return Response
                .ok(stream, MediaType.TEXT_PLAIN_TYPE)
                .header("Content-Disposition", "attachment; filename=\"" + report.getName() + ".csv\"")
                .build();
    }

    /**
     * Builds an unsaved report from request parameters, using the first "type" value to pick the
     * type's default report as a template.
     */
    Report generateAdHocReport(MultivaluedMap<String, String> queryParameters) {
        String reportType = queryParameters.get("type").get(0);
        if (reportType != null) {
            // Slashes are stripped from the type: "audit/log" becomes "auditlog".
            reportType = reportType.replace("/", "");
        }
        Report report = getReportFactory().getDefaultReportForType(reportType);
        Check.nonNull(report, "No default report for '" + reportType + "' found.");
        String reportName = "reportResults";
        if (report != null) {
            reportName = report.getName();
            if (reportName != null) {
                reportName = reportName.replace(" ", "_") + "-report";
            }
        }

        // Process query parameters
        for (String key : queryParameters.keySet()) {
            if (key.equals("hiddenColumns")) {
                continue;
            }
            String commaSepValues = "";
            for (String value : queryParameters.get(key)) {
                String trimmedValue = StringUtils.trimToNull(value);

                if (trimmedValue != null)
                    commaSepValues += trimmedValue + ",";
            }
            commaSepValues = StringUtils.removeEnd(commaSepValues, ",");

            report.setProperty(key, commaSepValues);
        }
        // A random UUID replaces the template's name, and the requesting user becomes the owner.
        report.setName(UUID.randomUUID().toString());
        report.setOwner(getUser().getName());
        List<String> hiddenColumns = queryParameters.get("hiddenColumns");
        // Without a hiddenColumns parameter, the template's own hidden columns stay.
        if (hiddenColumns != null) {
            report.setHiddenColumns(hiddenColumns);
        }
        // Clears the dirty flag on the adjusted report, the opposite of editScheduledReport, which
        // sets it after changing a schedule.
        report.getPersistenceData().setDirty(false);
        return report;
    }

    /**
     * The current user; used for owner filtering, run history and ad hoc ownership.
     */
    protected SecurityUser getUser() {
        return UserLookup.getUser();
    }

    @PUT
    @Path("{reportName}/scheduledReport")
    @Produces("application/json")
    public Response editScheduledReport(
            @PathParam("reportName") String reportName,
            String input) throws Exception {

        JSONObject submittedJson = new JSONObject(input);
        AbstractReport report = (AbstractReport) getReportFactory().getReportForName(reportName);
        // Any name that getReportForName cannot resolve gets this message.
        if (report == null) {
            throw new TranslatableException("Default system reports cannot be scheduled.");
        }
        boolean stopSchedulingReport = JSONUtilities.getBooleanFromJsonObject(submittedJson, "stopSchedulingReport");
        // A true stopSchedulingReport only removes the schedule. Otherwise recurrencePattern and a
        // long startDate are read and a schedule is created from them.
        if (stopSchedulingReport) {
            report.removeScheduledReport();
        }
        else {
            String recurrencePattern = JSONUtilities.getStringFromJsonObject(submittedJson, "recurrencePattern");
            long startDate = JSONUtilities.getLongFromJsonObject(submittedJson, "startDate");
            report.createScheduledReport(startDate, recurrencePattern);
        }

        // Set after either branch, so both removing and creating a schedule mark the report dirty.
        report.getPersistenceData().setDirty(true);

        return Response
                .ok()
                .entity(toJSON(report))
                .build();
    }

    /*
     * Utilities below
     */

    private ReportFactory getReportFactory() {
        // Looked up on every call rather than kept in a field.
        return FactoryLookup.getReportFactory();
    }

    private RecentReportRecordFactory getReportHistoryFactory() {
        return FactoryLookup.getRecentReportRecordFactory();
    }

    /**
     * Find-or-create keyed by user, type and name, so repeated runs reuse one record and only move
     * its last-run time.
     */
    protected void updateLastRunForReport(SecurityUser user, Report report) {
        RecentReportRecordFactory histFactory = getReportHistoryFactory();

        // Look up or create the RecentReportRecord for this report/user
        RecentReportRecord rec = histFactory.getForUserAndReport(user, report.getType(),
                report.getName());

        if (rec == null) {
            rec = histFactory.create(user, report.getType(), report.getName());
        }

        // Stamps the current server time.
        rec.setLastRun(new Date());
    }

    protected void deleteHistoryForReport(Report report) {
        // Deletes by the report's type and name.
        deleteHistoryForReport(report.getType(), report.getName());
    }

    protected void deleteHistoryForReport(String reportType, String reportName) {
        RecentReportRecordFactory histFactory = getReportHistoryFactory();
        // No user is passed, so removal covers the type and name pair for everyone.
        histFactory.deleteAllForReport(reportType, reportName);
    }

    protected List<RecentReportRecord> getRecentReportsForUser(SecurityUser user) {
        RecentReportRecordFactory histFactory = getReportHistoryFactory();

        // These records drive getMyRecentReports, which also prunes entries whose report is gone.
        return histFactory.getLatestReportsForUser(user);
    }

    /*
     * Convert to JSON
     */
    protected JSONArray toJSON(List<? extends Report> reports) throws JSONException {
        // Keeps the order of the input list.
        JSONArray result = new JSONArray();
        for (Report report : reports) {
            result.put(toJSON(report));
        }
        return result;
    }

    protected JSONObject toJSON(Report report) throws JSONException {
        JSONArray properties = new JSONArray();
        // Properties become {name, value} objects, the same form saveReport reads back.
        for (String propName : report.getPropertyNames()) {
            properties.put(new JSONObject()
                    .put("name", propName)
                    .put("value", report.getProperty(propName)));
        }
        JSONArray hiddenColumns = new JSONArray();
        for (String columnName : report.getHiddenColumns()) {
            hiddenColumns.put(columnName);
        }

        // Created time as epoch milliseconds from Date.getTime, or null when the report has no
        // created date.
        Long createdDate = null;
        if (report.getCreatedDate() != null) {
            createdDate = report.getCreatedDate().getTime();
        }

        // Shared report shape used by every listing, single-report, results and save response.
        JSONObject reportDefinitionJsonObject = new JSONObject()
                .put("name", report.getName())
                .put("description", report.getDescription())
                .put("owner", report.getOwner())
                .put("type", report.getType())
                .put("created", createdDate)
                .put("shared", report.isShared())
                .put("system", report.isSystem())
                .put("properties", properties)
                .put("hiddenColumns", hiddenColumns);

        return reportDefinitionJsonObject;
    }
}
