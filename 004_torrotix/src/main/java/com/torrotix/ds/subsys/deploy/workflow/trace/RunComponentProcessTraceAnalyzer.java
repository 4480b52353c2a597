/*
 * Analyzes a component-process run activity whose trace may point at a child workflow trace. The
 * constructor resolves that child workflow's root activity and wraps it in an analyzer from the
 * registry, and getChildren exposes it as the sole child so the analysis tree descends into the
 * called process. Failure means a FAULTED result that the "allowFailure" property does not mark as
 * allowed.
 */
package com.torrotix.ds.subsys.deploy.workflow.trace;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RunComponentProcessTraceAnalyzer extends TraceAnalyzer {

    private TraceAnalyzer referencedAnalyzer;

    /**
     * Constructor
     */
    public RunComponentProcessTraceAnalyzer(ActivityTrace traceIn) {
        super(traceIn);

        String referencedWorkflowTraceIdString = 
                traceIn.getPropertyValue("childWorkflowTraceId");
        // Resolution happens once, at construction, so the factory lookup and registry call run
        // even if children are never requested; without the property the analyzer has no children.
        if (referencedWorkflowTraceIdString != null) {
            UUID referencedWorkflowTraceId = UUID.fromString(referencedWorkflowTraceIdString);
            
            WorkflowTrace referencedWorkflow = 
                    getWorkflowFactory().getWorkflowTraceById(referencedWorkflowTraceId);
            
            ActivityTrace referencedTrace = referencedWorkflow.getRoot();
            
            referencedAnalyzer = 
                    TraceAnalyzerRegistry.getInstance().getAnalyzer(referencedTrace);
        }
    }

    /**
     * Checks the trace to determine if it is a failure
     * @return whether or not this was a failure.
     */
    @Override
    public boolean isFailed() {
        boolean result = false;
        if (ExecutionResult.FAULTED.equals(getTrace().getResult())) {
            String allowFailureValue = getTrace().getPropertyValue("allowFailure");
            Boolean failureAllowed = Boolean.valueOf(allowFailureValue);
            // Only a value that Boolean.valueOf reads as true, such as "TRUE", excuses the fault;
            // missing or other values count as failures.
            if (Boolean.FALSE.equals(failureAllowed)) {
                result = true;
            }
        }
        
        return result;
    }

    /**
     * @return the children of this trace analyzer.
     */
    @Override
    public List<TraceAnalyzer> getChildren() {
        List<TraceAnalyzer> result = new ArrayList<TraceAnalyzer>();

        if (referencedAnalyzer != null) {
            result.add(referencedAnalyzer);
        }

        return result;
    }

    /**
     * @return the workflow factory
     */
    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
}
