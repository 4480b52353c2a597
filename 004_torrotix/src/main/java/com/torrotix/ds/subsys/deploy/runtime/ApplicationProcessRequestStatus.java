/*
 * Lists the states an application process request can be in; each constant carries a display
 * label, returned by getText, such as "Awaiting Approval" for AWAITING_APPROVAL.
 */
package com.torrotix.ds.subsys.deploy.runtime;

public enum ApplicationProcessRequestStatus {
    APPROVAL_REJECTED("Approval Rejected"),
    AWAITING_APPROVAL("Awaiting Approval"),
    FAILURE("Failure"),
    RUNNING("Running"),
    SCHEDULED("Scheduled"),
    SUCCESS("Success"),
    CANCELLED("Cancelled"),
    UNKNOWN("Unknown"),
    ;
    
    private final String text;
    
    ApplicationProcessRequestStatus(String text) {
        this.text = text;
    }
    
    public String getText() {
        return text;
    }
}
