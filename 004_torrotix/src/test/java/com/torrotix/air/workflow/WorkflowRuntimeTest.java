/*
 * Tests the workflow runtime against an in-memory Derby database by building small sequence and
 * parallel graphs from the step classes below, driving them through the runtime and checking the
 * persisted trace and metadata. One session factory serves the whole class, while each test gets a
 * new Hibernate store, graph store and runtime. Because MemoryGraphStore serializes every graph,
 * the running steps and listeners are copies, so they reach the test thread only through the
 * static maps: WaitingStep publishes its continuation into waiting after commit, and
 * CompletionListener counts down the latch in completions for its workflow id. A test must call
 * create before startWorkflow, so that the latch and listener exist before the run can end.
 */
package com.torrotix.air.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.workflow.persistence.ActivityGraphStore;
import com.torrotix.air.workflow.persistence.WorkflowHibernatePersistenceConfig;
import com.torrotix.air.workflow.persistence.WorkflowRuntimeStoreHibernate;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workflow runtime on an embedded Derby database, running small process graphs.
 */
public class WorkflowRuntimeTest {

    /**
     * Bounds every wait below, so a hung run fails after 20 seconds instead of blocking the build.
     */
    private static final long WAIT_SECONDS = 20;

    /**
     * Built once for all tests, so the in-memory database and its rows outlive each test; tests
     * stay apart only because each run has a fresh UUID.
     */
    private static SessionFactory sessionFactory;

    /** continuations that WaitingStep handed out, by step name */
    private static final Map<String, Continuation> waiting = new ConcurrentHashMap<String, Continuation>();

    /** latches that CompletionListener counts down, by workflow id */
    private static final Map<String, CountDownLatch> completions = new ConcurrentHashMap<String, CountDownLatch>();

    private WorkflowRuntimeStoreHibernate store;
    private MemoryGraphStore graphStore;
    private WorkflowRuntime runtime;

    @BeforeClass
    public static void buildSessionFactory() {
        // Sends Derby's error log to System.err rather than to a log file in the working
        // directory.
        System.setProperty("derby.stream.error.field", "java.lang.System.err");
        Configuration config = new Configuration();
        // Registers the workflow's mapped classes before the connection settings are added.
        new WorkflowHibernatePersistenceConfig().configurePersistentClasses(config);
        config.setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver");
        // The memory: subprotocol keeps the database in RAM, and create=true makes it on first
        // connection.
        config.setProperty("hibernate.connection.url", "jdbc:derby:memory:workflowtest;create=true");
        config.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect");
        // Drops and recreates the schema when the factory is built, so every test run starts
        // empty.
        config.setProperty("hibernate.hbm2ddl.auto", "create");
        sessionFactory = config.buildSessionFactory();
    }

    @AfterClass
    public static void closeSessionFactory() {
        sessionFactory.close();
    }

    @Before
    public void startRuntime() {
        // A fresh store, graph store and runtime per test, so no in-memory runtime state carries
        // over between tests.
        store = new WorkflowRuntimeStoreHibernate(new TxManager(sessionFactory));
        graphStore = new MemoryGraphStore();
        runtime = new WorkflowRuntime(store, graphStore, 4);
    }

    @After
    public void stopRuntime() throws InterruptedException {
        // Stops worker threads after each test; in the restart test this stops the second runtime,
        // the first having been stopped already.
        runtime.stopAndWaitForShutdown();
    }

    @Test
    public void twoStepProcessRunsToSuccessAndItsTraceShowsBothSteps() throws Exception {
        SequenceActivity process = new SequenceActivity("process");
        process.addChild(new RecordingStep("first"));
        process.addChild(new RecordingStep("second"));

        // Returns only after CompletionListener has fired for this workflow.
        UUID id = run(process);

        WorkflowTrace trace = store.loadWorkflowTrace(id);
        assertEquals(ExecutionResult.SUCCEEDED, trace.getResult());
        List<ActivityTrace> steps = trace.getRoot().getChildren();
        assertEquals(2, steps.size());
        assertEquals("first", steps.get(0).getName());
        assertEquals("second", steps.get(1).getName());
        for (ActivityTrace step : steps) {
            assertEquals(ExecutionResult.SUCCEEDED, step.getResult());
            // the runtime property the step set, and the one the process started with
            assertEquals(step.getName(), step.getPropertyValue("ran"));
            // request.id was never set by a step; it comes from the Properties that create passes
            // to createWorkflow.
            assertEquals("req-1", step.getRootParent().getPropertyValue("request.id"));
        }

        WorkflowMetadata metadata = metadata(id);
        assertEquals(ExecutionStatus.CLOSED, metadata.getStatus());
        assertEquals(ExecutionResult.SUCCEEDED, metadata.getResult());
        // The run must have recorded both times, and in order.
        assertTrue(metadata.getEndTime() >= metadata.getStartTime());
    }

    @Test
    public void failingStepFailsTheRunAndStopsTheSequence() throws Exception {
        SequenceActivity process = new SequenceActivity("process");
        process.addChild(new FailingStep("broken"));
        process.addChild(new RecordingStep("after"));

        UUID id = run(process);

        WorkflowTrace trace = store.loadWorkflowTrace(id);
        assertEquals(ExecutionResult.FAULTED, trace.getResult());
        List<ActivityTrace> steps = trace.getRoot().getChildren();
        assertEquals(ExecutionResult.FAULTED, steps.get(0).getResult());
        // The sequence never began the step after the failure, so it is still INITIALIZED and
        // never set "ran".
        assertEquals(ExecutionStatus.INITIALIZED, steps.get(1).getStatus());
        assertNull(steps.get(1).getPropertyValue("ran"));
    }

    @Test
    public void failingBranchFailsAParallelOnlyAfterTheOtherBranchEnds() throws Exception {
        ParallelActivity process = new ParallelActivity("process");
        process.addChild(new FailingStep("broken"));
        process.addChild(new WaitingStep("slow"));

        // Uses create rather than run because the test has to act while the slow branch waits.
        UUID id = create(process);
        runtime.startWorkflow(id);
        Continuation slow = awaitContinuation("slow");
        // Once slow's waiting state is saved, the parallel root must still be executing, whatever
        // the broken branch has done by then.
        assertEquals(ExecutionStatus.EXECUTING, store.loadWorkflowTrace(id).getRoot().getStatus());

        // Answering lets slow close through WaitingStep.answered, after which the parallel can
        // finish.
        runtime.continueWorkflow(slow);
        awaitCompletion(id);

        List<ActivityTrace> branches = store.loadWorkflowTrace(id).getRoot().getChildren();
        assertEquals(ExecutionResult.FAULTED, store.loadWorkflowTrace(id).getResult());
        // The branch that succeeded keeps its own result, even though the run as a whole is
        // FAULTED.
        assertEquals(ExecutionResult.SUCCEEDED, branches.get(1).getResult());
    }

    @Test
    public void cancelledRunStopsAndStartsNothingMore() throws Exception {
        SequenceActivity process = new SequenceActivity("process");
        process.addChild(new WaitingStep("approval"));
        process.addChild(new RecordingStep("deploy"));

        UUID id = create(process);
        runtime.startWorkflow(id);
        Continuation approval = awaitContinuation("approval");

        // Cancels while approval is still waiting for its answer.
        runtime.cancelWorkflow(id);
        awaitCompletion(id);
        // an answer that comes after the cancel changes nothing
        runtime.continueWorkflow(approval);

        WorkflowTrace trace = store.loadWorkflowTrace(id);
        assertEquals(ExecutionResult.CANCELED, trace.getResult());
        List<ActivityTrace> steps = trace.getRoot().getChildren();
        // The step that was waiting is marked CANCELED itself, not just the root.
        assertEquals(ExecutionResult.CANCELED, steps.get(0).getResult());
        assertEquals(ExecutionStatus.INITIALIZED, steps.get(1).getStatus());
        // The metadata row agrees with the trace.
        assertEquals(ExecutionResult.CANCELED, metadata(id).getResult());
    }

    @Test
    public void pausedRunStartsNoStepUntilResumed() throws Exception {
        SequenceActivity process = new SequenceActivity("process");
        process.addChild(new WaitingStep("agent"));
        process.addChild(new RecordingStep("next"));

        UUID id = create(process);
        runtime.startWorkflow(id);
        Continuation agent = awaitContinuation("agent");
        // Pauses before answering, so the answer reaches a paused run.
        runtime.pauseWorkflow(id);
        runtime.continueWorkflow(agent);

        // the waiting step closes, but the next one is held back
        awaitStepStatus(id, 0, ExecutionStatus.CLOSED);
        assertTrue(metadata(id).isPaused());
        // A null start time means "next" was not begun even in the 200 ms that awaitStepStatus
        // waits after step 0 closed.
        assertNull(store.loadWorkflowTrace(id).getRoot().getChildren().get(1).getStartedOn());

        // Resuming lets the sequence go on to "next" and finish.
        runtime.resumeWorkflow(id);
        awaitCompletion(id);
        assertEquals(ExecutionResult.SUCCEEDED, store.loadWorkflowTrace(id).getResult());
    }

    @Test
    public void runWaitingOnAContinuationResumesInANewRuntime() throws Exception {
        SequenceActivity process = new SequenceActivity("process");
        process.addChild(new WaitingStep("lock"));
        process.addChild(new RecordingStep("work"));

        UUID id = create(process);
        runtime.startWorkflow(id);
        Continuation lock = awaitContinuation("lock");
        // After the stop, the waiting run exists only in the store and the graph store, both of
        // which the new runtime reuses.
        runtime.stopAndWaitForShutdown();

        // a restarted server: nothing in memory, the continuation comes back as text
        runtime = new WorkflowRuntime(store, graphStore, 4);
        // Rebuilds the continuation from its text, as a caller outside the JVM would hold it, so
        // its toString form must carry enough to find the run.
        runtime.continueWorkflow(new Continuation(lock.toString()));
        awaitCompletion(id);

        WorkflowTrace trace = store.loadWorkflowTrace(id);
        assertEquals(ExecutionResult.SUCCEEDED, trace.getResult());
        // The step after the wait ran in the new runtime.
        assertEquals("work", trace.getRoot().getChildren().get(1).getPropertyValue("ran"));
    }

    //**********************************************************************************************
    // Helpers
    //**********************************************************************************************

    private UUID create(Activity root) throws Exception {
        // These become the run's starting properties, which the first test reads back from the
        // trace root.
        Properties properties = new Properties();
        properties.setProperty("request.id", "req-1");
        // get() blocks until the workflow exists and yields its trace id.
        UUID id = runtime.createWorkflow(new ActivityGraph(root), properties).get().getWorkflowTraceId();
        // The latch is keyed by the id's text, which is what CompletionListener stores and looks
        // up.
        completions.put(id.toString(), new CountDownLatch(1));
        // Registered before any startWorkflow, so a run that ends quickly cannot finish unseen.
        runtime.addWorkflowEventListener(id, new CompletionListener(id));
        return id;
    }

    private UUID run(Activity root) throws Exception {
        UUID id = create(root);
        runtime.startWorkflow(id);
        awaitCompletion(id);
        return id;
    }

    private void awaitCompletion(UUID id) throws InterruptedException {
        // Fails the test with a message if the latch is not counted down within WAIT_SECONDS.
        assertTrue("workflow did not complete",
                completions.get(id.toString()).await(WAIT_SECONDS, TimeUnit.SECONDS));
    }

    /**
     * Polls every 20 ms, because WaitingStep puts its continuation only after the commit, on a
     * runtime thread.
     */
    private static Continuation awaitContinuation(String stepName) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_SECONDS * 1000;
        while (!waiting.containsKey(stepName) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("step " + stepName + " did not wait", waiting.containsKey(stepName));
        // Removes the entry so a continuation cannot be picked up twice from the static map.
        return waiting.remove(stepName);
    }

    /**
     * Waits until the root's child at the index has the status, then a little more, so that a
     * step wrongly started after it would show.
     */
    private void awaitStepStatus(UUID id, int index, ExecutionStatus status)
            throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_SECONDS * 1000;
        while (System.currentTimeMillis() < end) {
            // Reloads the trace each time to see what the runtime has committed; the index must
            // exist in the root's children.
            ActivityTrace child = store.loadWorkflowTrace(id).getRoot().getChildren().get(index);
            if (child.getStatus() == status) {
                // The extra 200 ms gives a step wrongly started after this one time to show up in
                // the trace.
                Thread.sleep(200);
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("step " + index + " did not reach " + status);
    }

    /**
     * Reads the WorkflowMetadata row for the id in a transaction of its own, through a new
     * TxManager on the shared factory.
     */
    private WorkflowMetadata metadata(UUID id) {
        TxManager txman = new TxManager(sessionFactory);
        txman.begin();
        try {
            return (WorkflowMetadata) txman.getSession().get(WorkflowMetadata.class, id);
        }
        finally {
            // Ends the transaction even when the load throws.
            txman.end();
        }
    }

    /**
     * Keeps graphs serialized, so every restore gives a new copy, as a real store does.
     */
    private static class MemoryGraphStore extends ActivityGraphStore {
        /**
         * Serialized graph bytes, keyed by the reference that persistActivityGraph returns.
         */
        private final Map<String, byte[]> graphs = new ConcurrentHashMap<String, byte[]>();

        @Override
        public ActivityGraph restoreActivityGraph(String reference) {
            try {
                return (ActivityGraph) new ObjectInputStream(
                        new ByteArrayInputStream(graphs.get(reference))).readObject();
            }
            catch (Exception e) {
                // Wraps the checked stream and class errors, because the overridden method
                // declares none.
                throw new RuntimeException(e);
            }
        }

        @Override
        public String persistActivityGraph(ActivityGraph activityGraph) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new ObjectOutputStream(bytes).writeObject(activityGraph);
                // A random reference per call, so persisting the same graph twice stores two
                // separate entries.
                String reference = UUID.randomUUID().toString();
                graphs.put(reference, bytes.toByteArray());
                return reference;
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Sets the runtime property "ran" to its own name and closes at once, so tests can tell
     * whether it ran.
     */
    public static class RecordingStep extends Activity {
        private static final long serialVersionUID = 1L;

        public RecordingStep(String name) {
            super(name);
        }

        @Override
        public ExecutionStatus execute(ExecutionContext executionContext) {
            executionContext.setRuntimeProperty("ran", getName());
            return ExecutionStatus.CLOSED;
        }
    }

    /**
     * Always throws a checked exception from execute; the tests expect this step to end FAULTED.
     */
    public static class FailingStep extends Activity {
        private static final long serialVersionUID = 1L;

        public FailingStep(String name) {
            super(name);
        }

        @Override
        public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
            throw new Exception("step failed");
        }
    }

    /**
     * Waits for an answer, as a step that asks an agent or a person does.
     */
    public static class WaitingStep extends Activity {
        private static final long serialVersionUID = 1L;

        public WaitingStep(String name) {
            super(name);
        }

        @Override
        public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
            // The string names the method answered below, which is where the run goes on once the
            // continuation is continued.
            final Continuation continuation = executionContext.continueAt("answered");
            final String name = getName();
            // handed out only once the waiting state is saved
            executionContext.queuePostCommitWork(new Runnable() {
                @Override
                public void run() {
                    waiting.put(name, continuation);
                }
            });
            // Returning EXECUTING leaves the step open until it is answered.
            return ExecutionStatus.EXECUTING;
        }

        /**
         * Closes the step as soon as the answer arrives.
         */
        public ExecutionStatus answered(ExecutionContext executionContext) {
            return ExecutionStatus.CLOSED;
        }
    }

    /**
     * Holds the workflow id as a string property instead of a field, and the completions latch is
     * found through it.
     */
    public static class CompletionListener extends WorkflowEventListener {
        private static final long serialVersionUID = 1L;

        public CompletionListener(UUID workflowId) {
            setProperty("workflowId", workflowId.toString());
        }

        @Override
        public void onCompleted(EventObject event) {
            // Counts down once per completion event; the test waits on the latch that create put
            // under the same id.
            completions.get(getProperty("workflowId")).countDown();
        }
    }
}
