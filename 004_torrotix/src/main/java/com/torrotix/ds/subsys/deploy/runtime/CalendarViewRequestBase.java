package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;

import java.util.Date;
import java.util.UUID;

/**
 * This class represents the common data fields for a request that will appear in the Calendar View.
 *  
 * Its getters get the common data elements for a request.
 * <ul>
 * <li>getEntryId</li>
 * <li>getEntryName</li>
 * <li>getScheduledDate</li>
 * <li>getFired</li>
 * <li>getRequestId</li>
 * <li>getSubmittedDate</li>
 * <li>getUserName</li>
 * <li>getApplicationId</li>
 * <li>getApplicationName</li>
 * <li>getApplicationSecResourceId</li>
 * <li>getEnvironmentId</li>
 * <li>getEnvironmentName</li>
 * <li>getEnvironmentColor</li>
 * <li>getEnvironmentSecResourceId</li>
 * <li>getCalendarEntryId</li>
 * <li>getApprovalId</li>
 * <li>getApprovalFailed</li>
 * <li>getTraceId</li>
 * </ul>
 */
public abstract class CalendarViewRequestBase {

    // private members for data that is needed in multiple representations of a request in the Calendar View.
    
    // fields for the calendar entry
    private UUID entryId;
    /**
     * scheduledDate is 0 and fired is false until their setters are called.
     */
    private String entryName;
    private long scheduledDate;
    private boolean fired;

    // fields for the request
    private UUID requestId;
    private String userName;
    private String userActualName;
    /**
     * Defaults to construction time in milliseconds since the epoch, so an entry whose setter is
     * never called shows when the object was built.
     */
    private long submittedTime = (new Date()).getTime();
    
    // fields for the application
    private UUID applicationId;
    private String applicationName;
    private String applicationSecResourceId;

    // fields for the environment
    private UUID environmentId;
    private String environmentName;
    private String environmentColor;
    private String environmentSecResourceId;

    // fields for the calendar entry id and the approval
    private UUID calendarEntryId;
    /**
     * calendarEntryId is set separately from entryId; nothing here requires them to match.
     */
    private UUID approvalId;
    /**
     * Never null, because the setter maps null to false.
     */
    private boolean approvalFailed = false;
    
    // fields for the trace
    private UUID traceId;
    
    /**
     * All object fields start null; only submittedTime and the primitive fields have other
     * defaults.
     */
    public CalendarViewRequestBase() {
        super();
    }

    /**
     * This method returns the calendar entry id for the calendar entry for this request.
     * @return entryId  the calendar entry id for this request
     */
    public UUID getEntryId() {
        return entryId;
    }
    
    /**
     * This method sets the calendar entry id for the calendar entry associated with this request.
     * @param   entryId the calendar entry id for the calendar entry which is associated with this request
     */
    protected void setEntryId(UUID entryId) {
        this.entryId = entryId;
    }

    /**
     * This method returns the calendar entry name for the calendar entry for this request.
     * @return entryName  the calendar entry name for this request
     */
    public String getEntryName() {
        return entryName;
    }
    
    /**
     * This method sets the calendar entry name for the calendar entry associated with this request.
     * @param   entryName the calendar entry name for the calendar entry which is associated with this request
     */
    protected void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    /**
     * This method returns the logical date for the request.
     * @return scheduledDate    the logical date for the request
     */
    public long getScheduledDate() {
        return scheduledDate;
    }
    
    /**
     * This method sets the logical date for the request.
     * @param   scheduledDate   the logical date for the request
     */
    protected void setScheduledDate(long scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    /**
     * This method returns a boolean with the value of fired for this request.
     * @return fired    boolean value with the value of fired for this request
     */    
    public boolean getFired() {
        return fired;
    }
    
    /**
     * This method sets a boolean with the value of fired for this request.
     * @param fired      Boolean with value of fired for this request.
     */
    protected void setFired(boolean fired) {
        this.fired = fired;
    }

    /**
     * This method returns request id for the request.
     * @return requestId    the request id for the request
     */
    public UUID getRequestId() {
        return requestId;
    }
    
    /**
     * This method sets the request id for the request.
     * @param id    the request id for the request
     */
    protected void setRequestId(UUID id) {
        this.requestId = id;
    }

    /**
     * This method returns the submission time for the request.
     * @return submittedTime    the submission time for the request
     */
    public long getSubmittedTime() {
        return submittedTime;
    }
    
    /**
     * This method sets the submission time for the request.
     * @param submittedTime    the submission time for the request
     */
    protected void setSubmittedTime(Long submittedTime) {
        // The Long is unboxed into a primitive field, so passing null throws NullPointerException.
        this.submittedTime = submittedTime;
    }

    /**
     * This method returns the submission date and time for the request.
     * @return the submission date for the request
     */
    public Date getSubmittedDate() {
        // A new Date is built on each call, so changing the returned Date does not alter
        // submittedTime.
        return new Date(submittedTime);
    }
    
    /**
     * This method returns a string for the name of the user that submitted this request.
     * @return userName     name of the user that submitted this request
     */
    public String getUserName() {
        // When an actual name is set and differs, both are shown, for example "Administrator (admin)";
        // otherwise only the login name is returned (null once the user is deleted).
        String result = userName;
        if (result != null && !result.equals(userActualName) && userActualName != null) {
            result = userActualName + " (" + userName + ")";
        }
        return result;
    }
    
    /**
     * This method sets the name of the user that submitted this request.
     * @param userName     name of the user that submitted this request
     */
    protected void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * This method sets the actual name of the user that submitted this request
     */
    protected void setUserActualName(String userActualName) {
    	this.userActualName = userActualName;
    }
    
    /**
     * This method returns the application id for the application associated with this request.
     * @return applicationId    application id for the application associated with this request
     */
    public UUID getApplicationId() {
        return applicationId;
    }
    
    /**
     * This method sets the application id for the application associated with this request.
     * @param applicationId    application id for the application associated with this request
     */
    protected void setApplicationId(UUID applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * This method returns the name of the application associated with this request.
     * @return applicationName    name of the application associated with this request
     */
    public String getApplicationName() {
        return applicationName;
    }
    
    /**
     * This method sets the name of the application associated with this request.
     * @param applicationName    name of the application associated with this request
     */
    protected void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }
    
    /**
     * This method returns the security resource id of the application associated with this request.
     * @return applicationSecResourceId    security resource id of the application associated with this request
     */
    public String getApplicationSecResourceId() {
        return applicationSecResourceId;
    }
    
    /**
     * This method sets the security resource id of the application associated with this request.
     * @param applicationSecResourceId    security resource id of the application associated with this request
     */
    protected void setApplicationSecResourceId(String applicationSecResourceId) {
        this.applicationSecResourceId = applicationSecResourceId;
    }

    /**
     * This method returns the id of the environment associated with this request.
     * @return environmentId    id of the environment associated with this request
     */
    public UUID getEnvironmentId() {
        return environmentId;
    }
    
    /**
     * This method sets the id of the environment associated with this request.
     * @param environmentId    id of the environment associated with this request
     */
    protected void setEnvironmentId(UUID environmentId) {
        this.environmentId = environmentId;
    }

    /**
     * This method returns the name of the environment associated with this request.
     * @return environmentName    name of the environment associated with request
     */
    public String getEnvironmentName() {
        return environmentName;
    }
    
    /**
     * This method sets the name of the environment associated with this request.
     * @param environmentName    name of the environment associated with this request
     */
    protected void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }

    /**
     * This method returns color of the environment associated with this request.
     * @return environmentColor    color of the environment associated with request
     */
    public String getEnvironmentColor() {
        return environmentColor;
    }
    
    /**
     * This method sets the color of the environment associated with this request.
     * @param environmentColor    color of the environment associated with this request
     */
    protected void setEnvironmentColor(String environmentColor) {
        this.environmentColor = environmentColor;
    }

    /**
     * This method returns the security id of the environment associated with this request.
     * @return environmentSecResourceId    security resource id of the environment associated with request
     */
    public String getEnvironmentSecResourceId() {
        return environmentSecResourceId;
    }
    
    /**
     * This method sets the security resource id of the environment associated with this request.
     * @param environmentSecResourceId    security resource id of the environment associated with this request
     */
    protected void setEnvironmentSecResourceId(String environmentSecResourceId) {
        this.environmentSecResourceId = environmentSecResourceId;
    }
    
    /**
     * This method returns the calendar entry id of calendar entry associated with this request (if there is one).
     * @return calendarEntryId    calendar entry id of calendar entry associated with this request (or null)
     */
    public UUID getCalendarEntryId() {
        return calendarEntryId;
    }
    
    /**
     * This method sets the calendar entry id of calendar entry associated with this request.
     * @param calendarEntryId   calendar entry id of the calendar entry associated with this request
     */
    protected void setCalendarEntryId(UUID calendarEntryId) {
        this.calendarEntryId = calendarEntryId;
    }

    /**
     * This method returns the approval id for the approval associated with this request.
     * @return approvalId    approval id for the approval associated with request
     */
    public UUID getApprovalId() {
        return approvalId;
    }
    
    /**
     * This method sets the approval id for the approval associated with this request.
     * @param approvalId    approval id for the approval associated with this request
     */
    protected void setApprovalId(UUID approvalId) {
        this.approvalId = approvalId;
    }

    /**
     * This method returns a boolean representing the failed status of the approval associated with this request.
     * @return approvalFailed    represents the failed status of the approval associated with request
     */
    public boolean getApprovalFailed() {
        return approvalFailed;
    }
    
    /**
     * This method sets a boolean representing the failed status of the approval associated with this request.
     * @param approvalFailed    represents the failed status of the approval associated with this request
     */
    protected void setApprovalFailed(Boolean approvalFailed) {
        // Null and FALSE both store false.
        this.approvalFailed = Boolean.TRUE.equals(approvalFailed);
    }    

    /**
     * This method returns a WorkflowTrace for the workflow associated with this request.
     * @return result   WorkflowTrace for the workflow associated with this request, or null if there is no trace id
     */
    public WorkflowTrace getTrace() {
        // Looks the trace up through the workflow factory on every call, with nothing cached. With
        // no trace id it returns null without a lookup.
        WorkflowTrace result = null;
        
        if (traceId != null) {
            result = getWorkflowFactory().getWorkflowTraceById(traceId);
        }
        
        return result;
    }
    
    /**
     * This method returns the id of the Trace associated with the request, otherwise null.
     * @return traceId    the Id of the trace instance of the workflow executing the request, otherwise null
     */
    public UUID getTraceId() {
        return traceId;
    }
    
    /**
     * This method sets the id of the Trace associated with the request.
     */
    protected void setTraceId(UUID traceId) {
        this.traceId = traceId;
    }

    /**
     * The factory is resolved on each call rather than held in a field.
     */
    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
}
