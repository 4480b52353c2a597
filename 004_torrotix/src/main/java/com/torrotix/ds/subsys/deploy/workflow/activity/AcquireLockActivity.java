/*
 * Requests a named lock asynchronously and parks the step until the lock manager answers. execute
 * resolves the lock name from insecure properties only and records it under TRACE_LOCK_NAME. It
 * then queues post-commit work that asks LockManager for the lock with two continuations,
 * registers a completion listener keyed by request id, and returns EXECUTING. The workflow later
 * resumes at lockAcquired, which closes the step, or at lockFailure, which throws an exception
 * naming the traced lock.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.locking.LockManager;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Attempts to acquire a named lock.
 */
public class AcquireLockActivity extends Activity {
    private static final Logger log = Logger.getLogger(AcquireLockActivity.class);
    
    private static final long serialVersionUID = 0L;
    
    public static final String LOCK_NAME = "lockName";
    public static final String TRACE_LOCK_NAME = "traceLockName";

    private final ActivityFaultHandler faultHandler =
        new ActivityFaultHandler(log);

    public AcquireLockActivity(UUID id) {
        super(id);
    }

    /**
     * The lock name is kept as a property and may contain property references, which are resolved
     * at execute time.
     */
    public AcquireLockActivity(String lockName) {
        super(UUID.randomUUID().toString());
        setProperty(LOCK_NAME, lockName);
    }
    
    public String getLockName() {
        return getProperty(LOCK_NAME);
    }
    
    /**
     * Invoked through the continuation named "lockAcquired"; the strings passed to continueAt must
     * match these method names.
     */
    public synchronized ExecutionStatus lockAcquired(ExecutionContext executionContext) {
        return ExecutionStatus.CLOSED;
    }
    
    /**
     * Throwing sends the step down the workflow's fault path; the message uses the name stored by
     * execute.
     */
    public synchronized ExecutionStatus lockFailure(ExecutionContext executionContext) throws Exception {
        throw new Exception(
            "Failure Trying to acquire lock " +
             executionContext.getRuntimeProperty(TRACE_LOCK_NAME));
    }

    public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        // Both continuations are created before any lock request so the callbacks can resume at
        // either one.
        final Continuation lockAcquiredSignal = createLockAcquiredContinuation(executionContext);
        final Continuation lockFailureSignal = createLockFailureContinuation(executionContext);

        // Use the first request id found: component, application, then process request
        String id = executionContext.getRuntimeProperty("activity.comp.request.id");
        if (id == null) {
            id = executionContext.getRuntimeProperty("activity.app.request.id");
        }
        // If none of the three ids is set, requestId stays null and UUID.fromString throws when
        // the listener is registered below.
        if (id == null) {
            id = executionContext.getRuntimeProperty("process.request.id");
        }
        final String requestId = id;
        
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        final String lockName;
        try {
            ActivityPropertyHelper propertyHelper = new ActivityPropertyHelper(executionContext);
            try {
                lockName = propertyHelper.getInsecureOnlyResolvedProperty(getLockName());
            }
            catch (IllegalArgumentException e) {
                throw new TranslatableException("Can not resolve secure properties for " +
                    "acquire lock step.", e);
            }
            executionContext.setRuntimeProperty(TRACE_LOCK_NAME, lockName);
            
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }

        final WorkflowRuntime runtime = executionContext.getRuntime();
        
        // The lock request runs only after the current transaction commits. Any exception from it
        // is logged and the workflow resumes at the failure continuation, so the step is not left
        // waiting.
        executionContext.queuePostCommitWork(new Runnable()  {
            @Override
            public void run() {
                try {
                    LockManager.getInstance().acquireLock(
                        lockName,
                        UUID.fromString(requestId),
                        lockAcquiredSignal,
                        lockFailureSignal);
                }
                catch (Exception e) {
                    log.error("Lock request call failed", e);
                    runtime.continueWorkflow(lockFailureSignal);
                }
            }
            
        });
        
        executionContext 
            .getWorkflow()
            .addWorkflowEventListener(new LockedWorkflowCompletedListener(UUID.fromString(requestId)));
        
        // The step stays open until one of the two continuations resumes it.
        return ExecutionStatus.EXECUTING;
    }
    
    private Continuation createLockAcquiredContinuation(ExecutionContext executionContext)
    throws Exception {
        return executionContext.continueAt("lockAcquired");
    }
    
    private Continuation createLockFailureContinuation(ExecutionContext executionContext)
    throws Exception {
        return executionContext.continueAt("lockFailure");
    }
    
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }
}
