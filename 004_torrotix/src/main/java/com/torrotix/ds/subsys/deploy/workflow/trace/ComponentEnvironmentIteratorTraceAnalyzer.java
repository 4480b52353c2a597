package com.torrotix.ds.subsys.deploy.workflow.trace;

import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.StringUtil;

public class ComponentEnvironmentIteratorTraceAnalyzer extends TraceAnalyzer {

    /**
     * Constructor
     */
    public ComponentEnvironmentIteratorTraceAnalyzer(ActivityTrace traceIn) {
        super(traceIn);
    }

    /**
     * Checks the trace to determine if it is a failure
     * @return whether or not this was a failure.
     */
    @Override
    public boolean isFailed() {
        boolean result = false;
        // Failure is read from this property, not from the trace result. Only the exact lowercase
        // "true" counts, and a missing value means not failed.
        String failureString = getTrace().getPropertyValue("_SYS_FAILURE_CAUGHT");
        if (!StringUtil.isEmpty(failureString) && "true".equals(failureString)) {
            result = true;
        }
        
        return result;
    }
    
    /**
     * Retrieves the fault message of the failed trace
     */
    @Override
    public String getFailureMessage() {
        String result = "";
        if (isFailed()) {
            // An empty string is returned when not failed. Otherwise the property value is
            // returned as stored.
            result = getTrace().getPropertyValue("activity.fault.message");
        }
        return result;
    }
}
