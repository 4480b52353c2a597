package com.torrotix.ds.subsys.deploy.workflow.trace;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.ActivityTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class analyzes an activity trace.  It also maintains children
 * TraceAnalyzers for children traces.
 */

public class TraceAnalyzer {

    private ActivityTrace trace;
    private List<TraceAnalyzer> children = new ArrayList<TraceAnalyzer>();

    /**
     * Child analyzers are built eagerly through the registry, so constructing one analyzer builds
     * the whole subtree, with each child getting the subclass registered for its activity class.
     */
    public TraceAnalyzer(ActivityTrace trace) {
        this.trace = trace;
        for (ActivityTrace childTrace : trace.getChildren()) {
            children.add(TraceAnalyzerRegistry.getInstance().getAnalyzer(childTrace));
        }
    }

    public ActivityTrace getTrace() {
        return trace;
    }


    /**
     * A trace counts as failed only when its result equals FAULTED. Any other result, including
     * null, is not failed.
     */
    public boolean isFailed() {
        boolean result = false;
        if (ExecutionResult.FAULTED.equals(getTrace().getResult())) {
            result = true;
        }
        return result;
    }


    /**
     * Returns null, not an empty message, when the trace has not failed.
     */
    public String getFailureMessage() {
        String result = null;
        if (isFailed()) {
            result = "Activity failed: " + trace.getName();
        }
        return result;
    }


    /**
     * @return a List of TraceAnalyzer for child activities that are failed.
     * (These appear in the same order as is given by the ActivityTrace's
     * getChildren() method).
     */
    public List<TraceAnalyzer> getFailedChildren() {
        List<TraceAnalyzer> result = new ArrayList<TraceAnalyzer>();
        for (TraceAnalyzer child : children) {
            if (child.isFailed()) {
                result.add(child);
            }
        }
        return result;
    }

    public List<TraceAnalyzer> getChildren() {
        return Collections.unmodifiableList(children);
    }

}
