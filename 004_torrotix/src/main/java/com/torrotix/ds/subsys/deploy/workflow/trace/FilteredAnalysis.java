package com.torrotix.ds.subsys.deploy.workflow.trace;

import java.util.ArrayList;
import java.util.List;

public class FilteredAnalysis extends RootTraceAnalysis {

    /** The possible classes for interesting analysis. */
    private List<Class<?>> classes = new ArrayList<Class<?>>();
    
    /**
     * Constructor
     * @param analyzerIn the TraceAnalyzer to filter the results from.
     * @param classesIn the possible classes to retrieve from the trace.
     */
    public FilteredAnalysis(TraceAnalyzer analyzerIn, List<Class<?>> classesIn) {
        super(analyzerIn);
        // The classes are copied in, so later changes to the caller's list do not alter the
        // filter.
        classes.addAll(classesIn);
    }

    @Override
    public boolean isInterested(TraceAnalyzer analyzerIn) {
        boolean result = false;
        // Matches the exact runtime class only. A subclass of a listed class is not of interest.
        if (classes.contains(analyzerIn.getClass())) {
            result = true;
        }
        
        return result;
    }
}
