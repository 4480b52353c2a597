/*
 * Runs a named report as its owner and emails the CSV output to that owner. run opens a forced
 * transaction, replaces the current user in UserLookup with the owner, runs the report, renders
 * the CSV in memory and sends it as an attachment, then commits. Finally blocks restore the
 * previous user and end the transaction whether or not the steps succeed. Both reportOwner and
 * reportName must be set before run is called.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.Attachment;
import com.torrotix.air.notification.email.AttachmentFromString;
import com.torrotix.air.notification.email.BasicEmailMessage;
import com.torrotix.air.notification.email.BasicEmailSender;
import com.torrotix.ds.NotificationConfig;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.StreamingOutput;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;

/**
 * 
 * This class handles emailing out reports after they've been run via a scheduled report.
 * It is passed in a reportName and ownerName, runs the report as the owner and emails the results to the owner.
 * 
 *
 */
public class ReportScheduledEvent implements Runnable {

    private static final Logger log = Logger.getLogger(ReportScheduledEvent.class);
    
    /**
     * These are the event type and property keys that ReportEventListener reads.
     */
    public static final String EVENT_TYPE = "Report";
    public static final String REPORT_OWNER = "reportOwner";
    public static final String REPORT_NAME = "reportName";
    
    private String reportOwner;
    private String reportName;
    
    public String getReportOwner() {
        return reportOwner;
    }
    
    public void setReportOwner(String reportOwner) {
        this.reportOwner = reportOwner;
    }
    
    public String getReportName() {
        return reportName;
    }
    
    public void setReportName(String reportName) {
        this.reportName = reportName;
    }
    
    @Override
    public void run() {
        TxManager txman = UDTxManagerLookup.get();
        // forceBegin is paired with forceEnd in the outer finally, so the transaction is ended on
        // every path.
        txman.forceBegin();
        
        try {
            // Saved so the thread's user can be restored once the owner's run is finished.
            SecurityUser currentUser = UserLookup.getUser();
        
            try {
                SecurityUser ownerUser = SecurityConfiguration.getUserFactory().getUserByName(reportOwner);
                
                // Making the owner current means the report runs with the owner's context, and the
                // CSV date column is formatted with the owner's locale.
                UserLookup.setUser(ownerUser);
                
                // Run the given report by the given owner
                Report report = getReportFactory().getReportForOwnerAndName(reportOwner, reportName);
                // A null report gives a NullPointerException, which the catch clauses below do not
                // handle. It propagates after the user is restored and the transaction is ended.
                ReportResults results = report.run();
                
                // Get the CSV results as a string and store them
                StreamingOutput writer = results.getCSVStreamer(report.getType(), null);
                // The streamer was given null hidden columns, so the attachment includes every
                // column.
                ByteArrayOutputStream stringStream = new ByteArrayOutputStream();
                writer.write(stringStream);
                // Decoded with UTF-8 to match the encoding the CSV streamer writes.
                String resultCsvString = stringStream.toString("UTF-8");
                
                // Now email these results
                Date now = new Date(System.currentTimeMillis());
                SimpleDateFormat format = new SimpleDateFormat("MM-dd-yy");
                String dateString = format.format(now);
                
                String subject = "TorroTix Deploy report results for your report: " + report.getName();
                String body = "Attached are the results of your uDeploy report "
                    + report.getName() + " for today, " + dateString + ".";
                
                // Email the report for processing
                // toList contains only the report owner
                List<String> toList = new ArrayList<String>();
                // The owner's email address is the only recipient.
                toList.add(ownerUser.getEmail());
                
                List<Attachment> attachments = new ArrayList<Attachment>();
                // The attachment is named after the report and the MM-dd-yy date string, with a
                // .csv extension.
                AttachmentFromString attach = new AttachmentFromString(resultCsvString, 
                        "text/plain", report.getName() + "-" + dateString + ".csv");
                attachments.add(attach);
                try {
                    BasicEmailMessage totalMessage = new BasicEmailMessage(subject, body, 
                            toList, new ArrayList<String>(), new ArrayList<String>(), 
                            attachments, new HashMap<>());
                    BasicEmailSender sender = new BasicEmailSender(
                            NotificationConfig.getInstance().getEmailService());
                    sender.send(totalMessage);
                }
                catch (NotificationException e) {
                    // A failed send is logged but does not stop the commit below.
                    log.error("Error while running scheduled report " + report.getName(), e);
                }
                
                // Reached only when no JSONException or IOException occurred; otherwise the
                // transaction is ended in the outer finally without this commit.
                txman.commit();
            }
            catch (JSONException e) {
                log.error(e);
            }
            catch (IOException e) {
                log.error(e);
            }
            finally {
                // Restores the previous user even when running or rendering the report fails.
                UserLookup.setUser(currentUser);
            }
        }
        finally {
            txman.forceEnd();
        }
    }

    private ReportFactory getReportFactory() {
        return FactoryLookup.getReportFactory();
    }
}
