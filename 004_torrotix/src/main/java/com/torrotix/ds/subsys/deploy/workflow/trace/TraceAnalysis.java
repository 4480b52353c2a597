package com.torrotix.ds.subsys.deploy.workflow.trace;

import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Snapshot of one interesting trace and its interesting descendants, as assembled by
 * RootTraceAnalysis.
 */
public class TraceAnalysis {

    private List<TraceAnalysis> children = new ArrayList<TraceAnalysis>();
    private String failureMessage;
    private ActivityTrace activityTrace;
    private final DeployRuntimeFactory deployRuntimeFactory; 

    /**
     * Constructor
     * @param analyzer the analyzer to analyze.
     */
    public TraceAnalysis(TraceAnalyzer analyzer) {
        // The message is taken once at construction. For plugin commands, that is when the log
        // file is read.
        failureMessage = analyzer.getFailureMessage();
        this.activityTrace = analyzer.getTrace();
        deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();
    }
    
    /**
     * @return the message gathered from the <code>ActivityTrace</code>.
     */
    public String getFailureMessage() {
        return failureMessage;
    }

    /**
     * @return the <code>ActivityTrace</code> being analyzed.
     */
    public ActivityTrace getTrace() {
        return activityTrace;
    }
    
    /**
     * @param name the property to retrieve from the component request
     * @return a property value from the component process request.
     */
    public String getComponentRequestProperty(String name) {
        String result = null;

        String reqIdString = 
                getTrace().getPropertyValue("activity.comp.request.id");
        // Returns null when the trace has no request id or the request is not found. A malformed
        // id makes UUID.fromString throw.
        if (reqIdString != null) {
            ComponentProcessRequest req = deployRuntimeFactory.getComponentProcessRequest(
                    UUID.fromString(reqIdString));
            if (req != null) {
                PropertyContext context = req.getContext();
                result = context.getPropSheet().getPropValue(name);
            }
        }
        
        return result;
    }
    
    /**
     * Adds a child to this analysis.
     * @param analysis the analysis to add as a child.
     */
    public void addChild(TraceAnalysis analysis) {
        children.add(analysis);
    }
    
    /**
     * @return the child trace analyses.
     */
    public List<TraceAnalysis> getChildren() {
        // Read-only view of the live list, so children added later through addChild show through
        // it.
        return Collections.unmodifiableList(children);
    }
}
