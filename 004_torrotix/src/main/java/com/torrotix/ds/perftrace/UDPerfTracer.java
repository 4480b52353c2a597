/*
 * Adds request, workflow-creation and dialogue events to the inherited workflow and devilfish
 * tracer events; UDPerfTracerImpl logs every one of them and the lookup's default ignores them
 * all.
 */
package com.torrotix.ds.perftrace;

import com.torrotix.air.devilfish.DevilfishPerfTracer;
import com.torrotix.air.workflow.WorkflowPerfTracer;

import java.util.UUID;

public interface UDPerfTracer extends WorkflowPerfTracer, DevilfishPerfTracer {
    public void willCreateWorkflow(UUID parentRequestId);
    public void didCreateWorkflow(UUID parentRequestId, UUID workflowId);
    
    public void didCreateApplicationProcessRequest(UUID requestId);
    public void didCreateComponentProcessRequest(UUID parentWorkflowId, UUID requestId);
    public void willCreateDialogue(UUID parentWorkflowId, UUID dialogueId);
    public void didCreateDialogue(UUID dialogueId);
    /**
     * Carries the dialogue through which the workflow continues, next to the workflow and task
     * ids.
     */
    public void willContinueWorkflow(UUID dialogueId, UUID workflowId, UUID taskId);
}
