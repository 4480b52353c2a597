/*
 * Resumes a suspended workflow from a stored continuation. The lock manager queues this job as
 * post-commit work, so the workflow continues only after the granted lock has been committed.
 */
package com.torrotix.ds.subsys.locking;

import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.commons.service.ServiceRegistry;

class ResumeWorkflowRunnable
    implements Runnable {

    private final Continuation continuation;
    private final WorkflowRuntime runtime;

    ResumeWorkflowRunnable(Continuation continuation) {
        // The runtime is looked up when the job is created, not when it runs.
        this(continuation,
                ServiceRegistry.getInstance().getInstance(WorkflowRuntime.class));
    }

    ResumeWorkflowRunnable(Continuation continuation, WorkflowRuntime runtime) {
        this.continuation = continuation;
        this.runtime = runtime;
    }

    @Override
    public void run() {
        runtime.continueWorkflow(continuation);
    }

}
