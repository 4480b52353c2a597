package com.torrotix.air.workflow;

import java.util.UUID;

/**
 * Performance-trace callbacks for the life of a workflow. Each "will" method is called before its
 * event and each "did" method after it.
 */
public interface WorkflowPerfTracer {
    public void didStartWorkflow(UUID workflowId);

    public void willLoadWorkflow(UUID workflowId);
    public void didLoadWorkflow(UUID workflowId);

    public void willSaveWorkflow(UUID workflowId);
    public void didSaveWorkflow(UUID workflowId);

    public void willContinueWorkflow(UUID workflowId, UUID taskId);
    public void didContinueWorkflow(UUID workflowId, UUID taskId);

    public void willCompleteWorkflow(UUID workflowId);
    public void didCompleteWorkflow(UUID workflowId);

    public void willDeleteWorkflow(UUID workflowId);
    public void didDeleteWorkflow(UUID workflowId);
}
