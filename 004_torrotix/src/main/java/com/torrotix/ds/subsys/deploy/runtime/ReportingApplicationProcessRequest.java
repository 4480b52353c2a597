/*
 * Report row for an application process request, filled from a database result row whose columns
 * are picked out by the index constants. The row constructor casts string columns directly,
 * converts numeric columns through readLong and enum columns by name, and leaves absent values
 * null. getStatus then derives one ApplicationProcessRequestStatus by checking the workflow result
 * first, then the workflow status, then the approval state.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;

import java.math.BigDecimal;
import java.math.BigInteger;

public class ReportingApplicationProcessRequest {
    public String requestId;
    public String appId;
    public String appName;
    public String userId;
    public String userName;
    public String actualName;
    public String envId;
    public String envResourceId;
    public String envName;
    public long scheduledTime;
    public Long startedTime;
    public Long endedTime;
    public ExecutionStatus status;
    public ExecutionResult result;
    /**
     * Package-private; null means the row had no approval value, which getStatus reads as a plain
     * scheduled request.
     */
    Boolean approvalFailed;
    
    /*
     * Fields from the database, used with order constructor
     */
    public static final int APR_ID = 0;
    public static final int APR_USR_ID = 1;
    public static final int APR_SCHED_TIME = 2;
    public static final int APR_ENV_ID = 3;
    public static final int APP_ID = 5;
    public static final int APP_NAME = 6;
    public static final int ENV_NAME = 7;
    public static final int ENV_RESOURCE_ID = 8;
    public static final int SU_USR_NAME = 9;
    public static final int SU_ACTUAL_NAME = 10;
    public static final int APPROVAL_FAIL = 11;
    public static final int WF_RESULT = 12;
    public static final int WF_STATUS = 13;
    public static final int WF_START_TIME = 14;
    public static final int WF_END_TIME = 15;
    
    public ReportingApplicationProcessRequest() {
        
    }
    
    ReportingApplicationProcessRequest(Object[] data) {
        this.requestId = (String) data[APR_ID];
        this.appId = (String) data[APP_ID];
        this.appName = (String) data[APP_NAME];
        this.userId = (String) data[APR_USR_ID];
        this.userName = (String) data[SU_USR_NAME];
        this.actualName = (String) data[SU_ACTUAL_NAME];
        this.envId = (String) data[APR_ENV_ID];
        this.envResourceId = (String) data[ENV_RESOURCE_ID];
        this.envName = (String) data[ENV_NAME];
        
        this.scheduledTime = readLong(data[APR_SCHED_TIME]);
        
        String fail = (String) data[APPROVAL_FAIL];
        // Only "Y", with case ignored, gives true, e.g. "y" gives true and "N" gives false; a null
        // column stays null.
        this.approvalFailed = (fail != null) ? "Y".equalsIgnoreCase(fail) : null;
        
        String execResult = (String) data[WF_RESULT];
        // Enum valueOf needs the exact constant name and throws IllegalArgumentException for any
        // other text.
        this.result = (execResult != null) ? ExecutionResult.valueOf(execResult) : null;
        
        String execStatus = (String) data[WF_STATUS];
        this.status = (execStatus != null) ? ExecutionStatus.valueOf(execStatus) : null;
        
        this.startedTime = readLong(data[WF_START_TIME]);
        this.endedTime = readLong(data[WF_END_TIME]);
    }

    /**
     * Accepts BigInteger, BigDecimal, or any object whose string form is a number. BigDecimal
     * drops its fraction. For other types everything from the first "." is cut, so "1500.75"
     * yields 1500. Null input gives null.
     */
    protected Long readLong(Object obj) {
        Long longValue = null;
        if (obj instanceof BigInteger) {
            longValue = ((BigInteger) obj).longValue();
        }
        else if (obj instanceof BigDecimal) {
            longValue = ((BigDecimal) obj).longValue();
        }
        else if (obj != null) {
            String longStr = String.valueOf(obj);
            if (longStr.contains(".")) {
                longStr = longStr.substring(0, longStr.indexOf("."));
            }
            longValue = Long.valueOf(longStr);
        }
        
        return longValue;
    }

    /**
     * A request not yet started gives 0, and one started but not ended is measured up to now; e.g.
     * start 1000 and end 4500 give 3500.
     */
    public long getDurationInMillis() {
        long duration = 0;
        if (this.startedTime != null) {
            if (this.endedTime != null) {
                duration = this.endedTime - this.startedTime;
            }
            else {
                duration = System.currentTimeMillis() - this.startedTime;
            }
        }
        
        return duration;
    }
    
    public boolean isExecutionComplete() {
        return ExecutionStatus.CLOSED.equals(this.status);
    }
    
    /**
     * A CLOSED status with a null result also counts as success.
     */
    public boolean isSuccess() {
        return isExecutionComplete() && !isFailed() && !isCancelled();
    }
    
    public boolean isFailed() {
        return ExecutionResult.FAULTED.equals(this.result);
    }

    public boolean isCancelled() {
        return ExecutionResult.CANCELED.equals(this.result);
    }
    
    /**
     * The result outranks the status: a FAULTED or CANCELED result decides even while the status
     * is still EXECUTING. Approval state is consulted only when both result and status are absent.
     */
    public ApplicationProcessRequestStatus getStatus() {
        ApplicationProcessRequestStatus result;
        
        if (isFailed()) {
            result = ApplicationProcessRequestStatus.FAILURE;
        }
        else if (isCancelled()) {
            result = ApplicationProcessRequestStatus.CANCELLED;
        }
        else if (this.status != null) {
            result = getProcessRequestStatusForExecutionStatus();
        }
        else {
            result = getProcessRequestStatusFromApprovalState();
        }
        
        return result;
    }

    private ApplicationProcessRequestStatus getProcessRequestStatusFromApprovalState() {
        ApplicationProcessRequestStatus result;
        
        // No approval value gives SCHEDULED, a failed approval gives APPROVAL_REJECTED, and a
        // not-failed one gives AWAITING_APPROVAL.
        if (this.approvalFailed != null) {
            if (this.approvalFailed) {
                result = ApplicationProcessRequestStatus.APPROVAL_REJECTED;
            }
            else {
                result = ApplicationProcessRequestStatus.AWAITING_APPROVAL;
            }
        }
        else {
            result = ApplicationProcessRequestStatus.SCHEDULED;
        }
        
        return result;
    }

    private ApplicationProcessRequestStatus getProcessRequestStatusForExecutionStatus() {
        ApplicationProcessRequestStatus result;
        
        // CANCELING and COMPENSATING report FAILURE, CLOSED reports SUCCESS, the faulting,
        // executing and initialization states report RUNNING, and any status not listed falls to
        // UNKNOWN.
        switch (this.status) {
            case CANCELING:
            case COMPENSATING:
                result = ApplicationProcessRequestStatus.FAILURE;
                break;
                
            case CLOSED:
                result = ApplicationProcessRequestStatus.SUCCESS;
                break;
                
            case FAULTING:
            case EXECUTING:
            case INITIALIZED:
                result = ApplicationProcessRequestStatus.RUNNING;
                break;
                
            case UNINITIALIZED:
                result = ApplicationProcessRequestStatus.RUNNING;
                break;
                
            default:
                result = ApplicationProcessRequestStatus.UNKNOWN;
                break;
        }
        
        return result;
    }

}
