package com.torrotix.air.workflow;

import com.torrotix.air.workflow.persistence.ActivityGraphStore;
import com.torrotix.air.workflow.persistence.WorkflowRuntimeStoreHibernate;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.io.Serializable;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs workflows on its own pool of threads. Work on a workflow happens in steps: starting it,
 * running an activity started asynchronously, resuming it at a continuation, cancelling it. A step
 * holds the workflow, so the steps of one workflow never overlap, while different workflows run
 * side by side. After every step the workflow, its trace and its metadata are saved, the work the
 * step queued for after the save is run and, when the step completed the workflow, its listeners
 * are told.
 * <p>
 * Workflows that have not completed are kept in memory; one that is not (after a restart) is read
 * back from the store, with its graph restored from the ActivityGraphStore, when a step needs it.
 */
public class WorkflowRuntime {

    private static final Logger log = Logger.getLogger(WorkflowRuntime.class);

    /** how long stopAndWaitForShutdown waits for running steps */
    private static final long SHUTDOWN_WAIT_SECONDS = 60;

    private final WorkflowRuntimeStoreHibernate store;
    private final ActivityGraphStore graphStore;
    private final ExecutorService executor;
    private final Map<UUID, Workflow> workflows = new ConcurrentHashMap<UUID, Workflow>();
    private final Object loadLock = new Object();

    /**
     * @param threadCount the number of threads that run workflow steps
     */
    public WorkflowRuntime(WorkflowRuntimeStoreHibernate store, ActivityGraphStore graphStore,
            int threadCount) {
        this.store = store;
        this.graphStore = graphStore;
        this.executor = Executors.newFixedThreadPool(threadCount,
                new NamedThreadFactory("workflow", NamedThreadFactory.ThreadMode.DAEMON));
    }

    public WorkflowRuntimeStoreHibernate getPersistenceService() {
        return store;
    }

    //**********************************************************************************************
    // Creating and controlling workflows
    //**********************************************************************************************

    public Future<WorkflowMetadata> createWorkflow(ActivityGraph graph, Properties properties) {
        return createWorkflow(graph, properties, null);
    }

    /**
     * Creates a workflow for the graph and saves it, on the calling thread; the returned future is
     * done. The workflow runs its own copy of the graph, restored from the graph store. It does not
     * run until startWorkflow is called with the metadata's trace id.
     *
     * @param properties runtime properties of the root context
     * @param data runtime data of the root context; may be null
     */
    public Future<WorkflowMetadata> createWorkflow(final ActivityGraph graph,
            final Properties properties, final Map<String, Serializable> data) {
        FutureTask<WorkflowMetadata> task = new FutureTask<WorkflowMetadata>(
            new Callable<WorkflowMetadata>() {
                @Override
                public WorkflowMetadata call() throws Exception {
                    String reference = graphStore.persistActivityGraph(graph);
                    ActivityGraph runGraph = graphStore.restoreActivityGraph(reference);
                    Workflow workflow = new Workflow(WorkflowRuntime.this, reference, runGraph,
                            properties, data);
                    synchronized (workflow) {
                        WorkflowMetadata metadata =
                                store.saveWorkflow(workflow, workflow.createActivityTrace());
                        workflows.put(workflow.getId(), workflow);
                        return metadata;
                    }
                }
            });
        task.run();
        return task;
    }

    /**
     * Runs the workflow's root activity in a step of its own.
     */
    public void startWorkflow(UUID workflowId) {
        submit(workflowId, new Step() {
            @Override
            public void run(Workflow workflow) {
                workflow.getRootContext().executeActivity();
            }
        });
    }

    /**
     * Calls the continuation's method in a step of its own, if its context still waits.
     */
    public void continueWorkflow(final Continuation continuation) {
        submit(continuation.getWorkflowId(), new Step() {
            @Override
            public void run(Workflow workflow) {
                ExecutionContext context = workflow.findContext(continuation.getTaskId());
                if (context == null) {
                    log.warn("No context " + continuation.getTaskId() + " in " + workflow
                            + " for continuation " + continuation);
                }
                else {
                    context.runContinuation(continuation.getMethodName());
                }
            }
        });
    }

    /**
     * Cancels the workflow in a step of its own: a workflow that has not started closes at once,
     * a running one has its running activities cancelled.
     */
    public void cancelWorkflow(UUID workflowId) {
        submit(workflowId, new Step() {
            @Override
            public void run(Workflow workflow) {
                workflow.getRootContext().cancelActivity();
            }
        });
    }

    /**
     * Pauses the workflow: activities that are running go on, but none is started until it is
     * resumed.
     */
    public void pauseWorkflow(UUID workflowId) {
        Workflow workflow = getWorkflow(workflowId);
        if (workflow == null) {
            log.warn("Cannot pause workflow " + workflowId + ": it is not running");
            return;
        }
        synchronized (workflow) {
            workflow.setPaused(true);
            save(workflow);
        }
    }

    /**
     * Resumes a paused workflow and starts the activities held back while it was paused.
     */
    public void resumeWorkflow(UUID workflowId) {
        Workflow workflow = getWorkflow(workflowId);
        if (workflow == null) {
            log.warn("Cannot resume workflow " + workflowId + ": it is not running");
            return;
        }
        synchronized (workflow) {
            workflow.setPaused(false);
            for (UUID contextId : workflow.releaseHeldStarts()) {
                scheduleStart(workflowId, contextId);
            }
            save(workflow);
        }
    }

    /**
     * Adds a listener to tell when the workflow completes. It is saved with the workflow.
     */
    public void addWorkflowEventListener(UUID workflowId, WorkflowEventListener listener) {
        Workflow workflow = getWorkflow(workflowId);
        if (workflow == null) {
            log.warn("Cannot add a listener to workflow " + workflowId + ": it is not running");
            return;
        }
        synchronized (workflow) {
            workflow.addWorkflowEventListener(listener);
            save(workflow);
        }
    }

    /**
     * Stops taking new steps and waits for the running ones to end.
     */
    public void stopAndWaitForShutdown() throws InterruptedException {
        executor.shutdown();
        if (!executor.awaitTermination(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS)) {
            log.warn("Workflow steps were still running after " + SHUTDOWN_WAIT_SECONDS + "s");
        }
    }

    //**********************************************************************************************
    // Steps
    //**********************************************************************************************

    private interface Step {
        void run(Workflow workflow);
    }

    /**
     * Runs the start of a context that was started asynchronously, in a step of its own.
     */
    void scheduleStart(UUID workflowId, final UUID contextId) {
        submit(workflowId, new Step() {
            @Override
            public void run(Workflow workflow) {
                ExecutionContext context = workflow.findContext(contextId);
                if (context != null) {
                    context.runPendingStart();
                }
            }
        });
    }

    private void submit(final UUID workflowId, final Step step) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runStep(workflowId, step);
                }
                catch (Throwable t) {
                    // for example a saved workflow that could not be read back
                    log.error("Error running a step of workflow " + workflowId + ": "
                            + t.getMessage(), t);
                }
            }
        });
    }

    private void runStep(UUID workflowId, Step step) {
        Workflow workflow = getWorkflow(workflowId);
        if (workflow == null) {
            log.warn("Workflow " + workflowId + " is not running; a step for it was dropped");
            return;
        }
        List<Runnable> postCommitWork;
        boolean completed;
        synchronized (workflow) {
            if (workflow.isCompleted()) {
                log.warn(workflow + " has completed; a step for it was dropped");
                return;
            }
            try {
                step.run(workflow);
            }
            catch (Throwable t) {
                log.error("Error in a step of " + workflow + ": " + t.getMessage(), t);
            }
            store.saveWorkflow(workflow, workflow.createActivityTrace());
            postCommitWork = workflow.takePostCommitWork();
            completed = workflow.isCompleted();
            if (completed) {
                workflows.remove(workflowId);
            }
        }
        for (Runnable work : postCommitWork) {
            try {
                work.run();
            }
            catch (Throwable t) {
                log.error("Error in work queued by " + workflow + ": " + t.getMessage(), t);
            }
        }
        if (completed) {
            notifyListeners(workflow);
        }
    }

    private void notifyListeners(Workflow workflow) {
        if (log.isDebugEnabled()) {
            log.debug(workflow + " completed with " + workflow.getExecutionResult());
        }
        EventObject event = new EventObject(workflow);
        for (WorkflowEventListener listener : workflow.getListeners()) {
            try {
                listener.setWorkflow(workflow);
                listener.onCompleted(event);
            }
            catch (Throwable t) {
                log.error("Error in listener " + listener + " of " + workflow + ": "
                        + t.getMessage(), t);
            }
        }
    }

    private void save(Workflow workflow) {
        try {
            store.saveWorkflow(workflow, workflow.createActivityTrace());
        }
        catch (RuntimeException e) {
            log.error("Unable to save " + workflow + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the workflow, read back from the store if it is not in memory; null if it has
     *         completed or does not exist
     */
    private Workflow getWorkflow(UUID workflowId) {
        Workflow result = workflows.get(workflowId);
        if (result == null) {
            synchronized (loadLock) {
                result = workflows.get(workflowId);
                if (result == null) {
                    result = store.loadWorkflow(workflowId);
                    if (result != null) {
                        result.attach(this, graphStore.restoreActivityGraph(result.getGraphReference()));
                        workflows.put(workflowId, result);
                    }
                }
            }
        }
        return result;
    }
}
