package com.torrotix.ds.rcl.authorized;

import com.ibm.rcl.ibmratl.LicenseException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.rcl.MultiLicenseRCLConnection;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 
 * This service manages operations to license and unlicense agents. It interacts
 * automatically with the RCLConnection and the licensing table, as well as
 * providing methods to queue up licensing or unlicensing operations.
 * 
 */
public class AuthorizedAgentLicenseService {

    /**
     * Services are keyed by the license type's feature string, so each feature string has at most
     * one service.
     */
    private static Map<String, AuthorizedAgentLicenseService> instances = new HashMap<>();
    private static final Logger log = Logger.getLogger(AuthorizedAgentLicenseService.class);

    // The amount of time to wait between servicing the licensing operation
    // queue
    private static final long THREAD_SLEEP = Long
            .getLong("com.torrotix.ds.subsys.license.authorized.serviceThreadSleep", 1000L);

    // The length of time to wait for a licensing operation to appear in the
    // queue before restarting the collection cycle (which can
    // affect the interruptibility of the service). Setting this too low may
    // lead to degraded performance, since draining the remaining queue
    // contents in one pass is more efficient than waiting for single
    // operations.
    private static final long QUEUE_POLL_TIMEOUT = Long
            .getLong("com.torrotix.ds.subsys.license.authorized.serviceQueuePollTimeout", 300000L);

    // The maximum number of operations that can be stored in the
    // licensingOperationsToDo queue. If more operations are tried to
    // be queued after it is full, the queueOperation() method will throw an
    // IllegalStateException.
    private static final int MAX_OP_QUEUE_SIZE = Integer
            .getInteger("com.torrotix.ds.subsys.license.authorized.serviceMaxOpQueueSize", 100000);

    private Thread thread;
    /**
     * Volatile because start() and stop() write it on the caller's thread while the service thread
     * reads it in its loop.
     */
    private volatile boolean running;
    private UCDLicenseType allowedType;
    private BlockingQueue<LicensingOperation> licensingOperationsToDo;
    /**
     * Only the service thread reads or replaces this. It holds the previous cycle's leftovers,
     * which the next collection uses instead of waiting on the queue.
     */
    private List<LicensingOperation> deferredOperations;

    private MultiLicenseRCLConnection connection;

    /**
     * Get the current service instance.
     * 
     * @param type
     *            The corresponding UCD type to get the instance from
     * @return The service
     * @throws IllegalStateException
     *             If no service has been initialized for the type
     */
    public static AuthorizedAgentLicenseService getInstance(UCDLicenseType type) {
        if (!instances.containsKey(type.getFeatureString())) {
            throw new IllegalStateException(
                    String.format("The AuthorizedAgentLicenseService for %s has not been initialized.", type.getFeatureString()));
        }
        return instances.get(type.getFeatureString());
    }

    /**
     * Set the instance of the current service. This method is primarily
     * intended for unit testing.
     * 
     * @param replacement
     *            The service to replace the current one with.
     */
    public static void setInstance(UCDLicenseType type, AuthorizedAgentLicenseService replacement) {
        instances.put(type.getFeatureString(), replacement);
    }

    /**
     * Initializes the AuthorizedAgentLicenseService, allowing it to start
     * processing licensing operations.
     * 
     * Only one service can exist per license type at a time, and calling this
     * method when an existing service for the type is present will result in
     * an error.
     * 
     * @return The newly constructed service
     */
    public static AuthorizedAgentLicenseService initService(UCDLicenseType type) {
        // A second initService for the same feature string is rejected, so an already running
        // service is never replaced or orphaned by this method.
        if (instances.containsKey(type.getFeatureString())) {
            throw new IllegalStateException(
                    String.format("The AuthorizedAgentLicenseService for %s has already been initialized.", type.getFeatureString()));
        }

        MultiLicenseRCLConnection rclConnection = new MultiLicenseRCLConnection(type.getFeatureString(),
                SystemConfiguration.getInstance().getServerUniqueId());
        AuthorizedAgentLicenseService instance = new AuthorizedAgentLicenseService(type, rclConnection);
        // The thread is started before the instance is registered, so getInstance never returns a
        // service that has not started.
        instance.start();

        setInstance(type, instance);
        return instance;
    }

    /**
     * The package-private constructor is used to prevent service
     * initialization outside of the initService() method. Instead, use this to
     * get an instance of the service for testing.
     */
    /* package */AuthorizedAgentLicenseService(UCDLicenseType type, MultiLicenseRCLConnection connection) {
        this.allowedType = type;
        // The bound makes add() in queueOperation throw IllegalStateException once
        // MAX_OP_QUEUE_SIZE operations are waiting, rather than blocking the caller.
        this.licensingOperationsToDo = new LinkedBlockingQueue<>(MAX_OP_QUEUE_SIZE);
        this.deferredOperations = new ArrayList<>();

        this.connection = connection;
    }

    /**
     * Start the service if the {@link #thread} field has not been initialized.
     * 
     * @throws IllegalStateException
     *             If the service is already running
     */
    public synchronized void start() {
        log.debug("Starting AuthorizedAgentLicenseService");

        // stop() never clears the thread field, so a stopped service cannot be started again and
        // must be rebuilt through the constructor.
        if (this.thread != null) {
            throw new IllegalStateException("AuthorizedAgentLicenseService already started");
        }
        this.running = true;

        thread = new Thread(() -> {
            try {
                while (running) {
                    try {
                        serviceAllLicenseRequests();
                    } // If an unexpected error occurs while trying to process
                    // all the requests, log it and then keep trying to
                    // execute. Doing otherwise could result in the agent
                    // licensing service failing completely.
                    catch (Throwable t) {
                        log.error("Unexpected error while trying to service licensing requests: " + t.getMessage(), t);
                    }

                    // Interrupting this sleep is how stop() ends the loop without waiting a full
                    // THREAD_SLEEP.
                    Thread.sleep(THREAD_SLEEP);
                }
            }
            // The only (expected) situation where an InterruptedException
            // would be thrown is on stop(), at which point the
            // thread can exit the while (running) loop. So just swallow the
            // exception.
            catch (InterruptedException e) {
            }
        });
        thread.setName("AuthorizedAgentLicenseService-" + this.connection.getFeatureName());
        // A daemon thread does not keep the JVM alive when the rest of the server shuts down.
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (this.thread == null) {
            throw new IllegalStateException("AuthorizedAgentLicenseService not started");
        }

        // running is cleared before the interrupt, so a cycle that wakes from the interrupt sees
        // the flag and does not start another pass. The interrupt also cuts short a poll that
        // could otherwise last QUEUE_POLL_TIMEOUT.
        running = false;
        thread.interrupt();
        try {
            // join waits for any batch in progress to finish, so no license change is still
            // running after stop() returns.
            thread.join();
        }
        catch (InterruptedException e) {
        }

        log.debug("AuthorizedAgentLicenseService stopped.");
    }

    /**
     * Queue an agent up to be licensed.
     * 
     * @param agentId
     *            The agent's UUID
     */
    public void queueLicenseAgentOperation(UUID agentId) {
        queueOperation(new LicenseAgentOperation(agentId));
    }

    /**
     * Queue an agent up to be unlicensed.
     * 
     * @param agentId
     *            The agent's UUID
     */
    public void queueUnlicenseAgentOperation(UUID agentId) {
        queueOperation(new UnlicenseAgentOperation(agentId));
    }

    /**
     * Collect and service all properly authorized requests to license or
     * unlicense an agent. Requests will not be processed if they would cause
     * some agents to be unable to be licensed (this can happen either if
     * licenses have been checked in since the server was started, or if the
     * amount of licensed agents currently ALREADY exceeds the amount of checked
     * out RCL licenses.)
     * 
     * If the current check-in attempt would cause more licenses to be in use
     * than have been checked out, the most recently queued unprocessed
     * licensing operations will be dropped and an error will be logged to the
     * licensing_history table (which will be displayed in the UI). These
     * operations may also be retried later.
     * 
     * This method gets called on a thread belonging to this service, so it does
     * not need to be synchronized.
     * 
     * @throws InterruptedException
     *             If interrupted while servicing requests. This will normally
     *             only occur if the service is stopped during the request
     *             collection period.
     */
    protected void serviceAllLicenseRequests() throws InterruptedException {
        List<LicensingOperation> actionableOperations = collectOperations();
        // Leftovers replace the deferred list rather than adding to it. Anything not returned here
        // is either done or already logged as failed.
        deferredOperations = serviceLicenseRequests(actionableOperations);
    }

    /**
     * Service a batch of operations, given in the operations parameter. Any
     * operations that could not be completed will be in the returned value. The
     * operations will be contextually deduped, any extra licenses will be
     * released, and a log of the operation will be emitted to the
     * licensing_history table.
     * 
     * This method is separate from {@link #serviceAllLicenseRequests()} to
     * support more granular testing of the licensing operation processing
     * behavior.
     * 
     * @param operations
     *            The operations to service
     * @return A list of the operations that could not be completed due to
     *         excessive licensing usage
     */
    protected List<LicensingOperation> serviceLicenseRequests(List<LicensingOperation> operations) {
        // Deduping comes first so each agent is counted once when working out how many licenses
        // are needed.
        List<LicensingOperation> actionableOperations = dedupeOperations(operations);

        int licensesNeeded = determineTotalLicensesNeeded(actionableOperations);
        int licensesAchieved;
        LicenseException licenseExceptionEncountered = null;
        try {
            licensesAchieved = connection.attemptToChangeLicenseNumber(licensesNeeded);
        }
        catch (LicenseException e) {
            // A failed checkout is treated as zero licenses. The shortfall then equals the total
            // needed, so every LICENSE operation in the batch is dropped, while UNLICENSE
            // operations still run.
            licensesAchieved = 0;
            licenseExceptionEncountered = e;
            log.info("Unexpected exception while checking out " + allowedType.getFeatureString() + " licenses:", e);
        }

        if (licensesAchieved < licensesNeeded) {
            log.info(String.format("Could not check out enough licenses. Some agents may not be able to be licensed. " +
                    "(type: %s, needed: %s, achieved: %s)", allowedType.getFeatureString(), licensesNeeded, licensesAchieved));
            StringBuilder licenseLogMessage = new StringBuilder();

            // The English text is the translation key. The arguments are filled in after
            // translation, so the translated text must keep the same three %s slots.
            String translatedLogMessage = TranslateUtil.getInstance()
                    .getValue("Could not check out enough licenses. Some agents may not be able to be licensed. " +
                            "(type: %s, needed: %s, achieved: %s)");
            licenseLogMessage.append(String.format(translatedLogMessage, allowedType.getFeatureString(), licensesNeeded, licensesAchieved));
            if (licenseExceptionEncountered != null) {
                licenseLogMessage.append("\r\n").append(licenseExceptionEncountered.getMessage());
                licenseLogMessage.append("\r\n").append(licenseExceptionEncountered.getLicenseError());
            }

            // The log entry is committed in its own transaction, before any agent is changed, so
            // it is recorded even if applying the operations later fails.
            TxManager txman = UDTxManagerLookup.get();
            txman.begin();
            try {
                FactoryLookup.getLicenseFactory().createLicenseLogEntry(licenseLogMessage.toString());
                txman.commit();
            }
            finally {
                txman.end();
            }

            // For example, 12 needed and 10 achieved drops the last 2 LICENSE operations in the
            // batch.
            removeExcessLicenseOperations(actionableOperations, licensesNeeded - licensesAchieved);
        }

        // The achieved count, not the needed count, caps how many agents can end up licensed.
        List<LicensingOperation> unresolvedOperations = affectOperations(actionableOperations, licensesAchieved);
        return unresolvedOperations;
    }

    /**
     * Add an operation into the pipeline that will be performed on the next
     * servicing cycle. This method is thread safe, but throws an
     * IllegalStateException if the queue is full.
     * 
     * @param op
     *            The operation to queue
     */
    private void queueOperation(LicensingOperation op) {
        // The queue is bounded, which enforces a limit on the number of
        // outstanding licensing operations.
        licensingOperationsToDo.add(op);
    }

    /**
     * If the licensing attempt would exceed the amount of valid licenses, this
     * method will drop licensing requests until the licensing attempt would not
     * go over-capacity. This ensures that some of the licensing operations
     * succeed even if only a few more licenses could be checked out.
     * 
     * The most recently added agent licensing operations are dropped first.
     * They are logged as failed, and then they are removed from the operations
     * parameter.
     * 
     * The operations parameter itself IS modified directly.
     * 
     * @param operations
     *            The lists of operations to work against
     * @param numberToRemove
     *            The number of operations to remove
     */
    private void removeExcessLicenseOperations(List<LicensingOperation> operations, int numberToRemove) {
        int leftToRemove = numberToRemove;
        // The walk runs from the end of the list, so the operations collected last are dropped
        // first. Non-LICENSE operations are skipped and do not count toward the removal.
        int i = operations.size();

        // The loop also stops when the list runs out, so fewer than numberToRemove operations may
        // be dropped.
        while (leftToRemove > 0 && i > 0) {
            i--;
            LicensingOperation op = operations.get(i);
            // While the operation check might technically not be needed, since
            // the validate check-in licensing operation behavior should never
            // create the situation here that license usage goes above
            // availability, this check is useful for unit testing.
            if (op.getType() == LicensingOperation.Type.LICENSE) {
                // Removing at i while walking backward leaves the indices still to be visited
                // unchanged.
                operations.remove(i);
                logFailure(op, "Not enough licenses could be checked out to license this agent.");
                leftToRemove--;
            }
        }
    }

    /**
     * Collect up any undeferred operations from the operation queue and return
     * them in a list, to be used later. This way licensing operations can be
     * resolved in batches and deduped if necessary.
     * 
     * If deferredOperations is not empty, it will be used as the old operation
     * queue.
     * 
     * This method MIGHT block if the licensingOperationsToDo queue is empty at
     * the start of processing. It will wait for a limited time until there is
     * at least one operation in the queue.
     * 
     * @return The operations to perform.
     * @throws InterruptedException
     *             If the thread was interrupted while waiting for the queue.
     */
    private List<LicensingOperation> collectOperations() throws InterruptedException {
        List<LicensingOperation> operations = new ArrayList<>();

        // Deferred operations are placed ahead of newly queued ones. During dedupe, a newer queued
        // operation for the same agent therefore replaces a deferred one.
        if (!this.deferredOperations.isEmpty()) {
            for (LicensingOperation operation : this.deferredOperations) {
                operations.add(operation);
            }
        }
        else {
            // At the start of every processing cycle, wait until the queue is
            // non-empty so that we can process as many requests at once as
            // possible. We do this to allow the deduping and operation
            // resolution steps to work against as large of a candidate pool
            // as possible.
            // If the queue remains empty for the amount of time defined by
            // QUEUE_POLL_TIMEOUT, abort this collection cycle and return an
            // empty list.
            LicensingOperation firstOp = licensingOperationsToDo.poll(QUEUE_POLL_TIMEOUT, TimeUnit.MILLISECONDS);
            // On timeout the list stays empty. An empty batch is still serviced, and it then
            // requests exactly as many licenses as there are agents already licensed.
            if (firstOp != null) {
                operations.add(firstOp);
            }
        }

        // Drain the remaining contents of the operation queue into the
        // collected operations so that we don't leave any requests
        // un-fulfilled. If there are a small number of requests in the queue
        // (like 1, when the server is not under heavy load), this won't cause
        // a performance penalty (and should not block). If there are a large
        // number of them, this will prevent repeated accesses to the queue's
        // contents.
        while (!licensingOperationsToDo.isEmpty()) {
            // Operations are removed from the queue only in this method, so once isEmpty() is
            // false, take() returns at once rather than blocking.
            LicensingOperation op = licensingOperationsToDo.take();
            operations.add(op);
        }

        return operations;
    }

    /**
     * Filter out duplicate licensing operations that resolve to the same
     * agent. Only the latest operation for each agent is kept; earlier ones
     * are dropped.
     * 
     * ValidateLicense operations are filtered out and only specific agent
     * operations are kept.
     * 
     * Dropped duplicate operations are logged as failed.
     * 
     * @param operations
     *            The operations to be deduped
     * @return The deduped operations
     */
    private List<LicensingOperation> dedupeOperations(List<LicensingOperation> operations) {
        // Use an operation map to make sure that the latest request for an
        // agent is used. LinkedHashMap is used to be able to later
        // convert the map into an ordered list without losing changes
        LinkedHashMap<UUID, LicensingOperation> actionableOperations = new LinkedHashMap<>();

        // Re-putting a key in a LinkedHashMap keeps the key's first position. An agent's surviving
        // operation therefore sits where that agent first appeared in the batch, which decides
        // what removeExcessLicenseOperations drops.
        for (LicensingOperation op : operations) {
            // We throw out ValidateLicense operations because they add
            // additional processing without contributing to the processing
            // result. Only specific agent based operations should be used.
            if (op.getType() == LicensingOperation.Type.VALIDATE) {
                continue;
            }

            UUID agentId = op.getAgentId();
            if (actionableOperations.containsKey(agentId)) {
                // The operation being replaced is the one logged as failed. The newer operation
                // takes its place in the map.
                logFailure(actionableOperations.get(agentId),
                        "Another operation for that agent was submitted before this one could be processed");
            }

            actionableOperations.put(agentId, op);
        }

        List<LicensingOperation> result = new ArrayList<>();
        for (LicensingOperation operation : actionableOperations.values()) {
            result.add(operation);
        }

        return result;
    }

    /**
     * Determine how many agent licenses will be being in use after all the
     * operations are processed. This is used as the number of licenses to
     * request from the RCL connection.
     * 
     * @param operations
     *            The operations that will be processed
     * @return The number of check-out licenses that will be in use after the
     *         operations process
     */
    private int determineTotalLicensesNeeded(Collection<LicensingOperation> operations) {
        List<UUID> agentIds = new ArrayList<>();
        for (LicensingOperation op : operations) {
            agentIds.add(op.getAgentId());
        }

        TxManager txman = UDTxManagerLookup.get();
        List<Agent> agents;
        Integer alreadyLicensedAgentsCount;

        txman.begin();
        try {
            agents = getAgentFactory().getAgentsForIds(agentIds);
            // Agents and the licensed count are read in one transaction, so the delta below is
            // applied to a consistent snapshot.
            alreadyLicensedAgentsCount = getAgentFactory().getNumberOfAgentsWithLicense(allowedType, false).intValue();
        }
        finally {
            txman.end();
        }

        Map<UUID, Agent> agentIndex = indexAgentsById(agents);

        // Iterate through the operation set and calculate the delta of licensed
        // agents that we will have after processing is done
        int delta = 0;

        for (LicensingOperation op : operations) {
            Agent agent = agentIndex.get(op.getAgentId());
            LicensingOperation.Type opType = op.getType();

            // If an agent is not licensed and the op is a license op, increase
            // the number of checked out agents. This assumes the agent is not
            // requesting the other license type because the operations will be
            // deduped to only keep the latest one.
            if (agent.getLicenseType() != allowedType && opType == LicensingOperation.Type.LICENSE) {
                delta++;
            }
            // If an agent is licensed and the op is an unlicense op, decrease
            // the number of checked out agents.
            else if ((agent.getLicenseType() == allowedType && opType == LicensingOperation.Type.UNLICENSE)) {
                delta--;
            }
        }

        // We don't care if the number of needed seats if less than zero, if
        // it's less than zero we just want 0 seats.
        return Math.max(alreadyLicensedAgentsCount + delta, 0);
    }

    /**
     * Execute the operations and update the agents' license types.
     * 
     * License operations will only be processed if there are licenses
     * available, which are determined by the value in numberCheckedOut.
     * Licensing operations that cannot be processed due to a lack of licensing
     * seats will be returned from this method.
     * 
     * @param operations
     *            The operations to perform
     * @param numberCheckedOut
     *            The number of remaining RCL license seats available
     * @return Any operations which could not be performed due to license
     *         scarcity, plus a validate operation if seats are left over.
     */
    private List<LicensingOperation> affectOperations(Collection<LicensingOperation> operations, int numberCheckedOut) {

        List<UUID> agentIds = new ArrayList<>();

        List<LicensingOperation> addLicenseOperations = new ArrayList<>();

        List<UUID> unlicenseAgentIds = new ArrayList<>();
        List<LicensingOperation> unlicenseOperations = new ArrayList<>();

        List<LicensingOperation> unresolvedOperations = new ArrayList<>();

        for (LicensingOperation operation : operations) {
            UUID agentId = operation.getAgentId();
            agentIds.add(agentId);

            if (operation.getType() == LicensingOperation.Type.LICENSE) {
                addLicenseOperations.add(operation);
            }
            else if (operation.getType() == LicensingOperation.Type.UNLICENSE) {
                unlicenseOperations.add(operation);
                unlicenseAgentIds.add(operation.getAgentId());
            }
        }

        // Unlicensing is committed first so the seats it frees are included in the licensed count
        // read below.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            getAgentFactory().setLicenseType(unlicenseAgentIds, UCDLicenseType.NONE);
            txman.commit();
        }
        finally {
            txman.end();
        }
        logSuccess(unlicenseOperations);

        // The number of agents that remain after this round of licensing and
        // will count toward the number of licensed agents we are allowed.
        int runningTotal;
        List<LicensingOperation> successfulOperations = new LinkedList<>();

        txman.begin();
        try {
            List<Agent> agents = getAgentFactory().getAgentsForIds(agentIds);
            // This count is taken after the unlicense commit, so it already reflects the seats
            // just released.
            runningTotal = getAgentFactory().getNumberOfAgentsWithLicense(allowedType, false).intValue();

            Map<UUID, Agent> agentIndex = indexAgentsById(agents);

            List<UUID> agentsToUpdate = new ArrayList<>();

            for (LicensingOperation operation : addLicenseOperations) {
                UUID candidateId = operation.getAgentId();
                Agent candidate = agentIndex.get(candidateId);

                // If the agent is already licensed, consider the operation
                // successful because the desired end state was achieved.
                if (candidate.getLicenseType() == allowedType) {
                    successfulOperations.add(operation);
                }
                // If we are using fewer agent seats than we are up to and there
                // are license seats left over, mark this operation as
                // successful (so it won't be returned), and modify the database
                // afterwards to reflect this agent's licensing status.
                else if (candidate.getLicenseType() != allowedType && runningTotal < numberCheckedOut) {
                    agentsToUpdate.add(candidateId);
                    runningTotal++;
                    successfulOperations.add(operation);
                }
                else {
                    unresolvedOperations.add(operation);
                }
            }

            // All new licenses are written in one update, in the same transaction as the count
            // that allowed them.
            getAgentFactory().setLicenseType(agentsToUpdate, allowedType);
            txman.commit();
        }
        finally {
            txman.end();
        }

        // Success is logged only after the commit, so a failed transaction never logs success.
        logSuccess(successfulOperations);

        // If there are licensing seats left over even after the changes were
        // made, queue up a validate operation for the next cycle.
        if (runningTotal < numberCheckedOut) {
            LicensingOperation validate = new ValidateLicensesOperation();
            if (log.isDebugEnabled()) {
                String logLine = "Licenses left over - queuing up a %s operation to try to resolve." +
                        "(checked out: %s, used: %s)";
                log.debug(String.format(logLine, validate.getType().name(), numberCheckedOut, runningTotal));
            }

            unresolvedOperations.add(validate);
        }

        return unresolvedOperations;
    }

    private void logSuccess(Collection<LicensingOperation> operations) {
        if (log.isTraceEnabled()) {
            for (LicensingOperation operation : operations) {
                log.trace(String.format("Licensing operation succeeded (type: %s, agentId: %s)", operation.getType(), operation.getAgentId()));
            }
        }
    }

    private void logFailure(LicensingOperation operation, String message) {
        log.info(String.format("Licensing operation failed (type: %s, agentId: %s, info: %s)",
                operation.getType(), operation.getAgentId(), message));
    }

    private Map<UUID, Agent> indexAgentsById(Collection<Agent> agents) {
        // If two agents share an id, the later one in the collection wins.
        Map<UUID, Agent> agentIndex = new HashMap<>(agents.size());
        for (Agent agent : agents) {
            agentIndex.put(agent.getId(), agent);
        }

        return agentIndex;
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

}
