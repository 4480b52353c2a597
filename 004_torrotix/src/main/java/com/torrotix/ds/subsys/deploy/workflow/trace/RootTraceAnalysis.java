package com.torrotix.ds.subsys.deploy.workflow.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds a tree of TraceAnalysis for only the analyzers that isInterested accepts. Uninteresting
 * levels are collapsed away.
 */
public abstract class RootTraceAnalysis {

    /** The top level analyses. */
    private List<TraceAnalysis> rootAnalyses;
    
    /** The top level trace analyzer. */
    private TraceAnalyzer analyzer;
    
    /**
     * Constructor
     * @param analyzerIn the analyzer whose hierarchy is analyzed.
     */
    public RootTraceAnalysis(TraceAnalyzer analyzerIn) {
        analyzer = analyzerIn;
    }
    
    /**
     * @return a list of <code>TraceAnalysis</code> objects for traces that are interesting, organized in 
     * a tree hierarchy.
     */
    public List<TraceAnalysis> getRootAnalyses() {
        // Built once and cached. Later changes in the analyzer hierarchy are not reflected.
        if (rootAnalyses == null) {
            rootAnalyses = new ArrayList<TraceAnalysis>();
            rootAnalyses.addAll(getAnalyzedChildren(analyzer));
        }
        
        // Sorting a copy leaves the cached list in build order. Each call returns a new list.
        List<TraceAnalysis> result = new ArrayList<TraceAnalysis>(rootAnalyses);
        Collections.sort(
            result,
            new Comparator<TraceAnalysis>() {
                @Override
                public int compare(TraceAnalysis o1, TraceAnalysis o2) {
                    int result = 0;
                    // A missing analysis, trace or start time counts as 0, so it sorts first. Ties
                    // keep their order because Collections.sort is stable.
                    long time1 = 0;
                    long time2 = 0;
                    if (o1 != null && o1.getTrace() != null && o1.getTrace().getStartedOn() != null) {
                        time1 = o1.getTrace().getStartedOn().getTime();
                    }
                    if (o2 != null && o2.getTrace() != null && o2.getTrace().getStartedOn() != null) {
                        time2 = o2.getTrace().getStartedOn().getTime();
                    }
                    
                    if (time1 < time2) {
                        result = -1;
                    }
                    if (time1 > time2) {
                        result = 1;
                    }
                    
                    return result;
                }
            });
        
        
        return result;
    }

    /**
     * Traverses the trace analyzer hierarchy and returns a list of trace analysis related to
     * interesting analyses.
     * @param analyzer the analyzer to traverse the hierarchy of.
     * 
     * @return a list of <code>TraceAnalysis</code> objects for traces that are interesting.
     */
    private List<TraceAnalysis> getAnalyzedChildren(TraceAnalyzer analyzer) {
        List<TraceAnalysis> result = new ArrayList<TraceAnalysis>();

        // Children are processed first. An interesting analyzer wraps its interesting descendants
        // as children, while an uninteresting one passes them up to its own parent.
        List<TraceAnalysis> children = new ArrayList<TraceAnalysis>();
        for (TraceAnalyzer child : analyzer.getChildren()) {
            children.addAll(getAnalyzedChildren(child));
        }
        
        if (isInterested(analyzer)) {
            TraceAnalysis analysis = new TraceAnalysis(analyzer);
            for (TraceAnalysis child : children) {
                analysis.addChild(child);
            }
            
            result.add(analysis);
        }
        else {
            // A subtree with nothing of interest yields an empty list.
            result = children;
        }
        
        return result;
    }
    
    /**
     * @param analyzerIn the analyzer to check for interest.
     * @return true if the analyzer contains a trace that is interesting.
     */
    public abstract boolean isInterested(TraceAnalyzer analyzerIn);
}
