package com.torrotix.ds.subsys.deploy.workflow.trace;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.trace.ActivityTrace;

public class DeployActivityTraceHelper {

    private ActivityTrace trace;

    /**
     * Constructor
     * @param traceIn the trace of the activity to check.
     */
    public DeployActivityTraceHelper(ActivityTrace traceIn) {
        trace = traceIn;
    }
    
    public boolean isComplete() {
        // Complete only when the status is CLOSED.
        return ExecutionStatus.CLOSED.equals(trace.getStatus());
    }
    
    /**
     * Check the trace to see if it failed. 
     * @return if the trace is failed.
     */
    public boolean isFailed() {
        boolean result = false;
        
        // The result must be non-null here. If the trace itself did not fault, it still counts as
        // failed when TraceAnalyzer reports any failed child.
        if (trace.getResult().equals(ExecutionResult.FAULTED)) {
            result = true;
        }
        else {
            // Also check children activities, if we have any.
            TraceAnalyzer traceAnalyzer = new TraceAnalyzer(trace);
            if (traceAnalyzer.getFailedChildren().size() > 0) {
                result = true;
            }
        }
        
        return result;
    }
}
