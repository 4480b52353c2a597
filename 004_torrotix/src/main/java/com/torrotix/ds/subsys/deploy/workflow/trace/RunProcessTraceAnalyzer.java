/*
 * Analyzes a process run activity and links it to the workflow trace it started. When the
 * "childWorkflowTraceId" property is present, it is parsed as a UUID, the workflow trace is
 * fetched from the workflow factory, and its root activity is handed to the analyzer registry.
 * That analyzer becomes the only entry getChildren returns, letting tree traversals continue into
 * the child workflow.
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

public class RunProcessTraceAnalyzer extends TraceAnalyzer {

    private TraceAnalyzer referencedAnalyzer;

    /**
     * Constructor
     */
    public RunProcessTraceAnalyzer(ActivityTrace traceIn) {
        super(traceIn);

        String referencedWorkflowTraceIdString = traceIn
                .getPropertyValue("childWorkflowTraceId");
        if (referencedWorkflowTraceIdString != null) {
            UUID referencedWorkflowTraceId = UUID
                    .fromString(referencedWorkflowTraceIdString);

            WorkflowTrace referencedWorkflow = getWorkflowFactory()
                    .getWorkflowTraceById(referencedWorkflowTraceId);

            ActivityTrace referencedTrace = referencedWorkflow.getRoot();

            referencedAnalyzer = TraceAnalyzerRegistry.getInstance()
                    .getAnalyzer(referencedTrace);
        }
    }

    /**
     * Checks the trace to determine if it is a failure
     * 
     * @return whether or not this was a failure.
     */
    @Override
    public boolean isFailed() {
        // Unlike the component-process variant, no "allowFailure" property is consulted, so any
        // FAULTED result is a failure.
        return ExecutionResult.FAULTED.equals(getTrace().getResult());
    }

    /**
     * @return the children of this trace analyzer.
     */
    @Override
    public List<TraceAnalyzer> getChildren() {
        // A fresh list is built on each call, so callers can change it without touching this
        // analyzer's state.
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
