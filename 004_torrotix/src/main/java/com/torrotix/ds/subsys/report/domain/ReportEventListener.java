/*
 * Listens for events of type "Report" and turns each one into a ReportScheduledEvent, copying the
 * reportOwner and reportName properties from the event's JSON. It runs that event directly on the
 * thread that delivers the event.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.air.services.event.Event;
import com.torrotix.air.services.event.EventListener;
import com.torrotix.air.services.event.criteria.Criteria;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * 
 * Handles report events
 *
 */
public class ReportEventListener implements EventListener {

    private static final Logger log = Logger.getLogger(ReportEventListener.class);
    @Override
    public Criteria[] getCriteria() {
        return null;
    }

    @Override
    public String[] getEventTypes() {
        // Must match ReportScheduledEvent.EVENT_TYPE, the type under which scheduled report events
        // are published.
        String[] result = { "Report" };
        return result;
    }

    @Override
    public void handleEvent(Event event) {
        log.debug("Handling report event");
        ReportScheduledEvent reportEvent = new ReportScheduledEvent();
        
        JSONObject eventProperties = event.getProperties();
        try {
            // A missing key throws a JSONException, so the report is not run and the problem is
            // only logged at info level.
            String reportOwner = eventProperties.getString("reportOwner");
            reportEvent.setReportOwner(reportOwner);
            
            String reportName = eventProperties.getString("reportName");
            reportEvent.setReportName(reportName);
            
            reportEvent.run();
        } catch (JSONException e) {
            log.info("Problem when preparing to send scheduled report email", e);
        }
    }
}
