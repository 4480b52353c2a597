/*
 * Value returned by a Job's call(): a severity, a message and, through the three-argument
 * constructor, a Throwable. No setters exist, so each field keeps the value its constructor gave
 * it.
 */
package com.torrotix.ds.web.jobs;

public class JobStatus {
    public static enum Severity {
        OK,
        CANCEL,
        WARNING,
        ERROR,
    }
    
    /**
     * Shared instances for plain success and for cancel; both leave the problem null.
     */
    public static final JobStatus OK_STATUS = new JobStatus(Severity.OK, "OK");
    public static final JobStatus CANCEL_STATUS = new JobStatus(Severity.CANCEL, "Cancel");
    
    
    private Severity severity;
    private String message;
    private Throwable problem;
    
    /*
     * No-problem job result
     */
    public JobStatus(Severity severity, String message) {
        // The problem is left null, so getProblem returns null for these results.
        this.severity = severity;
        this.message = message;
    }
    
    
    /*
     * Possible problem job result
     */
    public JobStatus(Severity severity, String message, Throwable throwable) {
        this.severity = severity;
        this.message = message;
        problem = throwable;
    }
    
    
    public Severity getSeverity() {
        return severity;
    }
    
    
    public String getMessage() {
        return message;
    }
    
    
    public Throwable getProblem() {
        return problem;
    }
}
