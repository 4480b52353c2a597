/*
 * Publishes the audit log over REST in three ways: a paged JSON listing, a CSV download streamed
 * page by page, and a cleanup that deletes entries older than a given time. Listing and export
 * need the View Audit Log action and both build a DeployTableFilter from the request. Cleanup
 * needs Manage Audit Log and records its own outcome as an undeletable audit entry. The CSV path
 * fixes pages at 500 rows and hands the filter to an inner StreamingOutput that writes rows while
 * the response is being sent.
 */
package com.torrotix.ds.web.rest.logs;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.AuditEntry;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.web.util.DeployTableFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

@Path("/auditentry")
public class AuditEntryResource extends AbstractResource<AuditEntry> {

    private static final Logger log = Logger.getLogger(AuditEntryResource.class);
    
    /**
     * Basic view copies the entry's fields, including date, user, object, status and IP address,
     * under short keys such as objType and objName.
     */
    @Override
    protected JSONObject getBasicJSON(AuditEntry target) throws Exception {
        JSONObject result = new JSONObject();

        result.put("date", target.getDate());
        result.put("eventType", target.getEventType());
        result.put("description", target.getDescription());
        result.put("objType", target.getObjectType());
        result.put("objName", target.getObjectName());
        result.put("objId", target.getObjectId());
        result.put("userId", target.getUserId());
        result.put("userName", target.getUserName());
        result.put("status", target.getStatus());
        result.put("id", target.getId());
        result.put("ipAddress", target.getIpAddress());
        
        return result;
    }

    /**
     * Extended view is the basic fields plus whether the entry may be deleted.
     */
    @Override
    protected JSONObject getExtendedJSON(AuditEntry target) throws Exception {
        JSONObject result = getBasicJSON(target);

        result.put("deletable", target.isDeletable());

        return result;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuditEntries(@Context HttpServletRequest request, @Context UriInfo uriInfo)
            throws Exception {

        SecuritySchemaHelper.getInstance().assertAction("View Audit Log");

        // Without a rowsPerPage parameter the page size is 500; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException. Only sizes above 500 are rejected, so 500
        // passes and 501 fails with the translatable error.
        Integer pageSizeRequested = 500;  // Rows Per Page
        String pageSizeRequestedString = request.getParameter("rowsPerPage");
        if ( pageSizeRequestedString != null ) {
            pageSizeRequested = Integer.parseInt( pageSizeRequestedString );
        }
        if ( log.isDebugEnabled() ) {
            log.debug(String.format("getAuditEntries: requested pageSizeRequested: %d", pageSizeRequested));
        }
        if ( pageSizeRequested > 500 ) {
            throw new TranslatableException("This endpoint is limited to 500 rows.  Ensure you are requesting an explicit rowsPerPage of 500 or less.  Please contact the system team if you require better access to audit log entries.");
        }

        DeployTableFilter<AuditEntry> filter =
            new DeployTableFilter<AuditEntry>(uriInfo, request, AuditEntry.class);

        return toResponse(filter.getResult());
    }

    @GET
    @Path("/csv")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getAuditEntryCSV(@Context HttpServletRequest request, @Context UriInfo uriInfo)
        throws Exception
    {
       SecuritySchemaHelper.getInstance().assertAction("View Audit Log");

       DeployTableFilter<AuditEntry> filter =
           new DeployTableFilter<>(uriInfo, request, AuditEntry.class);
       // Nothing is queried here; rows are read only when the container calls write on the
       // returned StreamingOutput.
       StreamingOutput csv = createAuditEntryCSV(filter);

       return Response.ok(csv, MediaType.TEXT_PLAIN_TYPE)
           .header("Content-Disposition", "attachment; filename=\"auditLog.csv\"").build();
   }

    @PUT
    public void clearAuditEntries(InputStream inputStream) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Manage Audit Log");
        // The body must be JSON with a date field, read as a long and used as the cutoff for the
        // delete.
        JSONObject obj = new JSONObject(IO.readText(inputStream));
        Long latestDate = JSONUtilities.getLongFromJsonObject(obj, "date");
        try {
            getAuditFactory().deleteAllAuditEntriesBeforeDate(latestDate);
        }
        catch (Exception e) {
            getAuditFactory().createUndeletableAuditEntry("Audit Log", "Audit Log Cleanup",
                    "Audit Log", null, null, "Failure");
            throw e;
        }
        getAuditFactory().createUndeletableAuditEntry("Audit Log", "Audit Log Cleanup", "Audit Log",
                null, null, "Success");
    }

    private StreamingOutput createAuditEntryCSV(DeployTableFilter<AuditEntry> filter) throws Exception {
        // Export always pages at 500 rows, whatever rowsPerPage the request carried.
        filter.setRowsPerPage(500);
        return new AuditEntryResultStreamer(filter);
    }

    /**
     * Streams the export as UTF-8 CSV: a header row of eight column titles, then one row per
     * entry, fetching successive pages from the filter until one comes back empty.
     */
    private class AuditEntryResultStreamer implements StreamingOutput {
        DeployTableFilter<AuditEntry> filter;
        private final String[] columns =
            {"Date", "User Name", "Event Type", "Description", "Object Type", "Object Name", "Status", "IP Address"};

        AuditEntryResultStreamer(DeployTableFilter<AuditEntry> filter) {
            this.filter = filter;
        }

        @Override
        public void write(OutputStream output) throws IOException, WebApplicationException {
            int pageNumber = 1;  // Since we're manually iterating over results, no need to use first row
            Writer outputWriter = new OutputStreamWriter(output, "UTF-8");
            PrintWriter writer = new PrintWriter(outputWriter);

            filter.setPageNumber(pageNumber);

            boolean isFirstColumn = true;
            for ( String column : this.columns ) {
                if ( ! isFirstColumn ) {
                    printFieldSeparator(writer);
                }
                isFirstColumn = false;
                printField(column, writer);
            }
            printNewLine(writer);

            boolean finished = false;
            // Dates are formatted with short date and time styles in the current user's locale, so
            // the Date column follows that user's preferences.
            Locale locale = UserLookup.getPreferences(UserLookup.getUser()).getLocale();
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT,
                locale);
            // Page numbers start at 1 and rise by one per pass; with 1200 matching entries at 500
            // per page, pages 1 to 3 yield 500, 500 and 200 rows and the empty page 4 ends the
            // loop.
            while ( ! finished ) {
                List<AuditEntry> entries = filter.getResult().getResults();
                if ( entries.size() == 0 ) {
                    finished = true;
                }
                else {
                    // Field order here must match the columns array.
                    for ( AuditEntry entry : entries ) {
                        printField(dateFormat.format(entry.getDate()), writer);
                        printFieldSeparator(writer);
                        printField(entry.getUserName(), writer);
                        printFieldSeparator(writer);
                        printField(entry.getEventType(), writer);
                        printFieldSeparator(writer);
                        printField(entry.getDescription(), writer);
                        printFieldSeparator(writer);
                        printField(entry.getObjectType(), writer);
                        printFieldSeparator(writer);
                        printField(entry.getObjectName(), writer);
                        printFieldSeparator(writer);
                        printField(entry.getStatus(), writer);
                        printFieldSeparator(writer);
                        printField(entry.getIpAddress(), writer);
                        printNewLine(writer);
                        // Each written entry is evicted from the transaction session so that
                        // entries from pages already streamed are not held by it during a long
                        // export.
                        UDTxManagerLookup.get().getSession().evict(entry);
                    }
                }

                pageNumber ++;
                filter.setPageNumber(pageNumber);
            }
            // Flushing pushes out buffered text; closing the writer also closes the response
            // stream beneath it.
            writer.flush();
            writer.close();
        }
    }

    /**
     * Every field is quoted and inner quotes are doubled, so He said "hi" becomes "He said ""hi"""
     * and commas or line breaks inside a value stay within one field; null prints as an empty
     * quoted field.
     */
    private void printField(String field, PrintWriter writer) throws IOException {
        if ( field != null ) {
            // Replace quotes with double quotes
            field = field.replaceAll("\"", "\"\"");
            // Add surrounding quotes
            field = "\"" + field + "\"";
            writer.print(field);
        }
        else {
            writer.print("\"\"");
        }
    }

    private void printFieldSeparator(PrintWriter writer) throws IOException {
        writer.print(",");
    }

    private void printNewLine(PrintWriter writer) {
        writer.println();
    }

    private AuditFactory getAuditFactory() {
        return FactoryLookup.getAuditFactory();
    }
}
