package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Singleton to batch tasks operating on Agents.
 */
public class AgentTaskBatcher
implements Runnable {
    /**
     * Only the batcher thread reads or writes currentBatch and retrying, so those two are not
     * synchronized; the queue and dedupSet are guarded by the taskQueue lock.
     */
    private static final Logger log = Logger.getLogger(AgentTaskBatcher.class);
    private static final long POLL_INTERVAL = 500L;
    private static final int MAX_BATCH = 250;
    private static final int TRIES = 10;

    private static AgentTaskBatcher instance = new AgentTaskBatcher();

    public static AgentTaskBatcher getInstance() {
        return instance;
    }

    private final LinkedList<BatchedAgentTask> taskQueue = new LinkedList<BatchedAgentTask>();
    /**
     * Holds every task that is queued or in the current batch. An equal task (by the task's equals
     * and hashCode) is dropped until its batch finishes.
     */
    private final Set<BatchedAgentTask> dedupSet = new HashSet<BatchedAgentTask>();
    private Thread batcherThread;
    private volatile boolean stopping;

    private boolean retrying;
    private List<BatchedAgentTask> currentBatch;
    private final AgentFactory agentFactory = FactoryLookup.getAgentFactory();

    private AgentTaskBatcher() {
    }

    public void start() {
        if (batcherThread != null) {
            throw new UnsupportedOperationException("Batcher thread is already started.");
        }

        batcherThread = new Thread(this, this.getClass().getSimpleName());
        // Daemon, so a running batcher does not keep the JVM alive.
        batcherThread.setDaemon(true);
        batcherThread.start();
    }

    public void stop() {
        if (batcherThread == null) {
            return;
        }
        stopping = true;
        try {
            // Waits up to 30 seconds for the loop to notice the flag. An interrupt only cuts a
            // sleep short, because sleep() swallows it and the loop ends on stopping.
            batcherThread.join(30000);
            if (batcherThread.isAlive()) {
                log.warn("Could not stop AgentTaskBatcher thread after 30 seconds - interrupting.");
                batcherThread.interrupt();
            }
        }
        catch (InterruptedException ignore) {
        }
        batcherThread = null;
    }

    /**
     * Queue a task to be run as part of a batch.
     *
     * @param task the task to queue
     */
    public void queue(BatchedAgentTask task) {
        // Queueing is only allowed after start().
        if (batcherThread == null) {
            throw new IllegalStateException("Batcher thread is not started.");
        }

        synchronized (taskQueue) {
            if (dedupSet.add(task)) {
                taskQueue.add(task);
                if (log.isDebugEnabled()) {
                    log.debug("Queued task: " + task);
                }
            }
            else if (log.isDebugEnabled()) {
                log.debug("Discarding duplicate task: " + task);
            }
        }
    }

    @Override
    public void run() {
        currentBatch = new ArrayList<BatchedAgentTask>(MAX_BATCH);

        while (!stopping) {
            boolean empty;
            synchronized (taskQueue) {
                empty = taskQueue.isEmpty();
            }
            if (empty) {
                sleep(POLL_INTERVAL);
            }
            else {
                long retrySleep = 0;
                // Decremented before each attempt, so TRIES is the total number of attempts. With
                // 10 tries, a batch runs at most 10 times with 500 ms between runs.
                int triesRemaining = TRIES;
                while (true) {
                    if (stopping) {
                        return;
                    }
                    triesRemaining--;
                    // Only sleep on the retry cycles when the batch fails
                    sleep(retrySleep);
                    try {
                        executeBatch();
                    }
                    catch (Throwable t) {
                        if (triesRemaining > 0) {
                            retrying = true;
                            if (log.isDebugEnabled()) {
                                log.debug("Error running batch agent tasks; retrying batch", t);
                            }
                            // if something failed, then try try again pretty quickly
                            retrySleep = POLL_INTERVAL;
                            // advance to the next loop
                            continue;
                        }

                        // The batch is dropped, and its tasks leave dedupSet so they can be queued
                        // again.
                        log.error("Permanent error running batched agent tasks; discarding batch of size " + currentBatch.size(),
                                t);
                    }
                    finishBatch();
                    if (log.isDebugEnabled()) {
                        // Success on the third attempt leaves triesRemaining at 7, which logs 10 -
                        // 7 - 1 = 2 retries.
                        if (triesRemaining < TRIES - 1) {
                            log.debug(String.format("Batch took %d retries", TRIES - triesRemaining - 1));
                        }
                    }
                    // When it succeeds or when there are no more retries
                    break;
                }
            }
        }
    }

    /**
     * Runs the whole batch in one transaction. Commit is reached only if every task returns
     * normally, so one throwing task makes the whole batch retry.
     */
    private void executeBatch() {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                Set<String> endpointIds = fillBatch();
                // Agents are loaded in one query with a for-update fetch, keyed by endpoint id.
                // Two tasks for the same endpoint in a batch share one Agent.
                List<Agent> batchAgents = agentFactory.getAgentsByEndpointIdsForUpdate(endpointIds);
                Map<String, Agent> endpoint2agent = new HashMap<String, Agent>();
                for (Agent a : batchAgents) {
                    endpoint2agent.put(a.getEndpointId(), a);
                }
                // Configuration is read once per attempt and passed to every task in the batch.
                String serverWebUrl = SystemConfiguration.getInstance().getExternalURL();
                boolean validateAgentIp = SystemConfiguration.getInstance().isValidateAgentIp();
                boolean skipCollectPropertiesForExistingAgents =
                        SystemConfiguration.getInstance().isSkipCollectPropertiesForExistingAgents();
                UCDLicenseType licenseType = SystemConfiguration.getInstance().getServerLicenseType();
                for (BatchedAgentTask task : currentBatch) {
                    // Offline tasks never create an agent. A task whose agent is missing is
                    // skipped.
                    Agent taskAgent = getOrCreateAgentForEndpointId(endpoint2agent, task.getEndpointId(),
                            !task.isOfflineTask());
                    if (taskAgent != null) {
                        task.run(taskAgent, serverWebUrl, licenseType, validateAgentIp,
                                skipCollectPropertiesForExistingAgents);
                    }
                }
                txman.commit();
            }
            finally {
                UserLookup.setUser(null);
            }
        }
        finally {
            txman.forceEnd();
        }
    }

    /**
     * Gets the next set of endpoint ids to process or retry.
     *
     * @return A set of endpoint IDs related to current tasks to execute
     */
    private Set<String> fillBatch() {
        if (log.isDebugEnabled()) {
            if (retrying) {
                log.debug("Retrying operation with previous batch");
            }
        }
        Set<String> endpointIds = new HashSet<String>();
        // On a retry the same tasks are reused. Nothing new is taken from the queue until the
        // batch succeeds or is dropped. If a failed attempt never filled the batch, a fresh batch
        // is pulled.
        if (!retrying || currentBatch.isEmpty()) {
            // When not retrying, pull a new batch off the queue and don't process anything else
            synchronized (taskQueue) {
                // Takes at most MAX_BATCH (250) tasks in FIFO order.
                for (int i = 0; i < MAX_BATCH; i++) {
                    BatchedAgentTask task = taskQueue.poll();
                    if (task == null) {
                        break;
                    }
                    currentBatch.add(task);
                }
            }
        }
        for (BatchedAgentTask task : currentBatch) {
            endpointIds.add(task.getEndpointId());
        }
        return endpointIds;
    }

    private void finishBatch() {
        retrying = false;
        synchronized (taskQueue) {
            // Tasks leave dedupSet only after the batch is done. Equal tasks queued while it ran
            // or retried were therefore discarded.
            dedupSet.removeAll(currentBatch);
        }
        currentBatch.clear();
    }

    /**
     * Gets existing or creates new Agent from the list if needed
     *
     * @param batchAgents The pre-fetched set of all Agents matching the requested endpoint IDs
     * @param endpointId the endpoint ID of the Agent instance to get or create
     * @param createIfNotExists Whether to create a new Agent if none is found matching the endpoint ID
     * @return the found or newly-created Agent instance, or null if none was found and none was created
     */
    private Agent getOrCreateAgentForEndpointId(Map<String, Agent> batchAgents, String endpointId,
            boolean createIfNotExists) {
        Agent agent = batchAgents.get(endpointId);
        if (agent == null && createIfNotExists) {
            log.info("Found a new agent with endpoint " + endpointId);
            agent = agentFactory.createAgent("agent-" + endpointId, endpointId);
            // Stored so a later task for the same endpoint in this batch uses this agent instead
            // of creating a second one.
            batchAgents.put(endpointId, agent);
        }
        return agent;
    }

    private void sleep(long millis) {
        // A zero delay skips sleeping, so the first attempt runs at once.
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            }
            catch (InterruptedException ignore) {
            }
        }
    }

    /**
     * Batched task to execute on an Agent.
     */
    public interface BatchedAgentTask {
        void run(Agent agent, String serverWebUrl, UCDLicenseType licenseType, boolean validateAgentIp,
                boolean skipCollectPropertiesForExistingAgents);
        String getEndpointId();
        boolean isOfflineTask();
    }
}
