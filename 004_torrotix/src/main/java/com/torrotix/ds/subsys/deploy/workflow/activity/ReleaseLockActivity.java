/*
 * Releases a named lock held by the current request as one workflow step. The lock name is stored
 * as an activity property when the step is built, and it may contain property references. execute
 * resolves that name against the execution context and records the resolved name as a runtime
 * property. It then takes the request id from the first of three runtime properties that is set
 * and releases the lock through the LockManager singleton. This runs as the system user, in a
 * transaction of its own. Faults go to an ActivityFaultHandler that logs through this class's
 * logger.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.locking.LockManager;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.UUID;

import org.apache.log4j.Logger;

public class ReleaseLockActivity extends Activity {

    private final static Logger log = Logger.getLogger(ReleaseLockActivity.class);
    private final static long serialVersionUID = 0L;

    public static final String LOCK_NAME = "lockName";
    public static final String TRACE_LOCK_NAME = "traceLockName";

    private final ActivityFaultHandler faultHandler;

    public ReleaseLockActivity(UUID rid) {
        super(rid);
        this.faultHandler = new ActivityFaultHandler(log);
    }

    /**
     * Gets a fresh random id as a string; the lock name is kept as given and is only resolved in
     * execute.
     */
    public ReleaseLockActivity(String lockName) {
        super(UUID.randomUUID().toString());

        this.faultHandler = new ActivityFaultHandler(log);

        setProperty(LOCK_NAME, lockName);
    }

    public String getLockName() {
        return getProperty(LOCK_NAME);
    }

    @Override
    public ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        TxManager txman = UDTxManagerLookup.get();
        // forceBegin is paired with forceEnd in the finally block, so the transaction always ends
        // even when resolving or releasing throws.
        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            ActivityPropertyHelper activityPropertyHelper = new ActivityPropertyHelper(executionContext);
            String lockName;
            try {
                // Resolution fails with IllegalArgumentException when the name needs secure
                // properties; it is rethrown as a translatable error for the step.
                lockName = activityPropertyHelper.getInsecureOnlyResolvedProperty(getLockName());
            } catch (IllegalArgumentException e) {
                throw new TranslatableException("Can not resolve secure properties for release lock step.", e);
            }
            executionContext.setRuntimeProperty(TRACE_LOCK_NAME, lockName); // needed for tracing

            LockManager lockManager = getLockManager();

            // Precedence is component request id, then application request id, then process
            // request id; at least one must hold UUID text or the parse below throws.
            String requestId = executionContext.getRuntimeProperty("activity.comp.request.id");
            if (requestId == null) {
                requestId = executionContext.getRuntimeProperty("activity.app.request.id");
            }
            if (requestId == null) {
                requestId = executionContext.getRuntimeProperty("process.request.id");
            }

            lockManager.releaseLock(lockName, UUID.fromString(requestId));
            // Commit happens only after a successful release; on an exception the finally block
            // ends the transaction without it.
            txman.commit();
        } finally {
            UserLookup.setUser(null);
            txman.forceEnd();
        }
        return ExecutionStatus.CLOSED;
    }

    private LockManager getLockManager() {
        return LockManager.getInstance();
    }

    @Override
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        return faultHandler.handleFault(executionContext, fault);
    }
}
