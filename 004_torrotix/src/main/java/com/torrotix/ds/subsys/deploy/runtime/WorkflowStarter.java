package com.torrotix.ds.subsys.deploy.runtime;

/**
 * Helper object that governs a particular starter runnable.  The runnables POST_COMMIT and FINALLY work is
 * performed internally.  The other work must be implemented by subclasses.
 */
abstract class WorkflowStarter {

    protected boolean started;

    abstract void startWorkflow();

    abstract void abandonWorkflow();

    /**
     * Offers the POST_COMMIT {@link Runnable}, which marks the workflow as started and starts it.
     *
     * @return the POST_COMMIT {@link Runnable}.
     */
    Runnable getPostCommitWork() {
        return new Runnable() {
            @Override
            public void run() {
                // The flag is set before startWorkflow runs. If startWorkflow throws, the FINALLY
                // work still does not abandon the workflow.
                started = true;
                startWorkflow();
            }
        };
    }

    /**
     * Offers the FINALLY {@link Runnable}, which abandons the workflow if it was never started.
     *
     * @return the FINALLY {@link Runnable}.
     */
    Runnable getFinallyWork() {
        return new Runnable() {
            @Override
            public void run() {
                // Abandons the workflow only when the POST_COMMIT work never ran for this starter.
                if (!started) {
                    abandonWorkflow();
                }
            }
        };
    }
}
