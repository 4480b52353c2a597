/*
 * Serves client-wide state over REST: an empty state object, and a list of banner messages built
 * fresh on each request. getGlobalMessages runs a fixed series of checks against system
 * configuration, the calendar service, the license service, the license log, the artifact import
 * settings and the version-control metadata scan. Each check that finds something appends one JSON
 * object with a priority of note, low, medium or high. An entry carries either literal text under
 * message or a messageId key, and some entries add canDismiss and a dismissId.
 */
package com.torrotix.ds.web.rest;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.metadata.RecordMetadataGeneratorState;
import com.torrotix.air.vc.metadata.RecordMetadataService;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.calendar.service.CalendarEntryNotificationService;
import com.torrotix.ds.subsys.deploy.license.LicenseFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/state") 
public class ApplicationStateResource {

    /**
    * Returns a new instance of this resource.
    *
    * @return An instance of this resource.
    */
    public static ApplicationStateResource getInstance() {
        // Each call builds a new instance, and no state is shared between instances.
        return new ApplicationStateResource();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplicationState() throws JSONException {

        
        return new JSONObject();
    }
    
    
    @GET
    @Path("globalMessages")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getGlobalMessages() throws Exception {
        JSONArray result = new JSONArray();

        SystemConfiguration systemConfig = SystemConfiguration.getInstance();
        String messageOfTheDay = systemConfig.getMessageOfTheDay();
        // An empty message of the day adds nothing. Tying the dismissId to the message timestamp
        // gives each new message a new id, so a dismissal recorded under an older id does not
        // match a newer message.
        if (messageOfTheDay.length() > 0) {
            result.put(new JSONObject()
                    .put("message", messageOfTheDay)
                    .put("priority", "note")
                    .put("canDismiss", true)
                    .put("dismissId", "motd" + systemConfig.getMessageOfTheDayTimestamp()));
        }

        // There are three reportable outcomes, each at high priority: the service is missing, the
        // service is stopped, or the service is running but has not queried recently.
        CalendarEntryNotificationService calendarService = UDeployServer.getInstance().getCalendarService();
        if (calendarService != null) {
            if (!calendarService.isRunning()) {
                result.put(new JSONObject()
                        .put("message","The calendar service is not running. Please restart the server.")
                        .put("priority", "high"));
            }
            else {
                long lastQueryDate = calendarService.getLastQueryDate();
                long pause = calendarService.getPause();
                long timeSinceRan = new Date().getTime() - lastQueryDate;

                // The service counts as stalled once more than five pause intervals have passed
                // since its last query, compared against elapsed milliseconds. With a pause of
                // 10000 the limit is 50000 ms, and 120000 ms elapsed is reported as 120 seconds.
                if (timeSinceRan > (pause * 5)) {
                    result.put(new JSONObject()
                            .put("message","The calendar service has not checked for events for " + (timeSinceRan / 1000) + " seconds. Please restart the server.")
                            .put("priority", "high"));
                }
            }
        }
        else {
            result.put(new JSONObject()
                    .put("message","The calendar service is not initialized. Please restart the server.")
                    .put("priority", "high"));
        }

        // Decide what messages to display based on the current license from the License Key Server
        UCDLicenseType licenseType = systemConfig.getServerLicenseType();

        // No license on this server
        if (licenseType == UCDLicenseType.NONE) {
            // Eval message
            if (LicenseServiceLookup.getLicenseService().isInEvalMode()) {
                Date evalEndDate = LicenseServiceLookup.getLicenseService().getEvalEndDate();
                // The end date is shown in the medium date style of the current translation
                // locale.
                SimpleDateFormat dateFormatObject = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, TranslateUtil.getInstance().getCurrentLocale());
                // convert truncates to whole days, so 5 days and 23 hours gives 5. The notice can
                // be dismissed only while 6 or more whole days remain.
                long days = TimeUnit.DAYS.convert(evalEndDate.getTime() - new Date().getTime(), TimeUnit.MILLISECONDS);
                result.put(new JSONObject()
                        .put("message",
                             TranslateUtil.getInstance().getValue("This %s server is in evaluation mode until %s. An extended evaluation license or a purchased product license key can be added by connecting to a License Key Server on the System Settings page.", new Object[] { "TorroTix Deploy", dateFormatObject.format(evalEndDate)}))
                        .put("canDismiss", days > 5)
                        .put("dismissId", "evaluation")
                        .put("priority", "low"));
            }
            // Not licensed message
            else {
                result.put(new JSONObject()
                        .put("message",
                             TranslateUtil.getInstance().getValue("This %s server is not licensed and cannot run deployments. An extended evaluation license or a purchased product license key can be added by connecting to a License Key Server on the System Settings page.", new Object[] { "TorroTix Deploy" }))
                        .put("priority", "high"));
            }
        }

        // If there is something on this server besides disabled, check connection to Licence Key Server
        else if (licenseType != UCDLicenseType.DISABLED) {
            // A DISABLED type skips this check entirely. Any other non-NONE type reports a problem
            // only when the license util says it is not connected.
            boolean connected = LicenseServiceLookup.getLicenseUtil().isConnected();
            if (!connected) {
                result.put(new JSONObject()
                        .put("message",
                             TranslateUtil.getInstance().getValue("The License server at %s cannot be reached or is invalid.", new Object[] {SystemConfiguration.getInstance().getRclServerUrl()}))
                        .put("priority", "high"));
            }
        }
        
        if (getLicenseFactory().getAllLicenseLogEntriesNotDismissed().size() > 0) {
            // Everyone sees the license-log alert, but only a caller who passes the Settings Tab
            // action check may dismiss it. Any exception from that check counts as lacking
            // permission.
            boolean canDismiss = true;
            
            // if they don't have permissions, show the message but disallow dismissal
            try {
                SecuritySchemaHelper.getInstance().assertAction("Settings Tab"); 
            }
            catch (Exception e) {
                canDismiss = false;
            }
            
            result.put(new JSONObject()
                    .put("messageId", "ALERT_LICENSE_LOG_ENTRIES")
                    .put("priority", "medium")
                    .put("canDismiss", canDismiss));
        }
        
        // The warning appears only when neither an artifact agent nor an integration tag is
        // configured; either one alone suppresses it.
        if ((systemConfig.getArtifactAgent() == null) && (systemConfig.getIntegrationTag() == null)) {
            result.put(new JSONObject()
                    .put("message",
                         TranslateUtil.getInstance().getValue("There is no agent or tag configured to import new component versions, so no new versions will be imported. Please set this on the Settings > System Settings page.", new Object[0]))
                    .put("canDismiss", true)
                    .put("dismissId", "missingAgent")
                    .put("priority", "high"));
        }
        
        Repository repository = VCUtil.getInstance().getSession().getRepository();
        
        // if the process index is incomplete, alert the user
        RecordMetadataService recordMetadataService = new RecordMetadataService(repository);
        // Only the process metadata generator is reported, and other incomplete generators are
        // ignored.
        for (RecordMetadataGeneratorState state : recordMetadataService.getIncompleteMetadataGenerators()) {
            if (state.getMetadataGeneratorName().equals(ProcessMetadataGenerator.class.getName())) {
                // Multiplying before dividing keeps the integer result accurate to a whole
                // percent. For example, newest scanned commit 250 of scan end 1000 gives 25.
                long completionPercent = (state.getNewestScannedCommit() * 100) / state.getScanEndCommit();
                result.put(new JSONObject()
                        .put("messageId", "ALERT_PROCESS_INDEXING")
                        .put("priority", "medium")
                        .put("completionPercent", completionPercent));
            }
        }
        
        return result;
    }
    
    /**
     * The factory is looked up on every call instead of being held in a field.
     */
    private LicenseFactory getLicenseFactory() {
        return FactoryLookup.getLicenseFactory();
    }
}
