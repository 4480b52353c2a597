/*
 * Serves the license log over REST: a GET returns the whole log as a plain-text file download, and
 * a DELETE marks every stored license log entry as dismissed once the caller passes the Settings
 * Tab action check. Both go through the license factory obtained from FactoryLookup.
 */
package com.torrotix.ds.web.rest.license;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.rcl.LicenseLogEntry;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.license.LicenseFactory;

import java.util.Date;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/license")
public class LicenseResource {

    @GET
    @Path("log")
    @Produces("text/plain")
    public Response getLicenseLog() {
        String log = getLicenseFactory().getLicenseLog();
        // The download name embeds the current time in Date.toString's default form, so each
        // download gets a time-stamped file name.
        String date = new Date().toString();
        Response.ResponseBuilder builder = Response.ok(log)
                .header("Content-Type", "text/plain")
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment; filename=\"LicenseLog-" + date + ".txt\"");
        
        return builder.build();
    }

    @DELETE
    @Path("dismiss")
    @Produces("text/plain")
    public Response dismissAll() {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        List<LicenseLogEntry> logs = getLicenseFactory().getAllLicenseLogEntries();
        // An empty entry list leaves nothing to change, and the call still answers 200 with no
        // body.
        for (LicenseLogEntry log :  logs) {
            log.setDismissed(true);
        }
        return Response.ok().build();
    }

    private LicenseFactory getLicenseFactory() {
        return FactoryLookup.getLicenseFactory();
    }
}
