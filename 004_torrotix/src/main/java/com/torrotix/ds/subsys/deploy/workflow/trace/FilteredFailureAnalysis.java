package com.torrotix.ds.subsys.deploy.workflow.trace;

import java.util.ArrayList;
import java.util.List;

public class FilteredFailureAnalysis extends RootTraceAnalysis {
    
    /** The possible classes for interesting analysis. */
    private List<Class<?>> classes = new ArrayList<Class<?>>();
    
    /**
     * Constructor
     * @param analyzerIn the TraceAnalyzer to filter the results from.
     * @param classesIn the possible classes to retrieve from the trace.
     */
    public FilteredFailureAnalysis(TraceAnalyzer analyzerIn, List<Class<?>> classesIn) {
        super(analyzerIn);
        // The classes are copied in, so later changes to the caller's list do not alter the
        // filter.
        classes.addAll(classesIn);
    }

    @Override
    public boolean isInterested(TraceAnalyzer analyzerIn) {
        boolean result = false;
        // Both conditions must hold. The class check is an exact match, so subclasses are
        // excluded.
        if (analyzerIn.isFailed() && classes.contains(analyzerIn.getClass())) {
            result = true;
        }
        
        return result;
    }
}
