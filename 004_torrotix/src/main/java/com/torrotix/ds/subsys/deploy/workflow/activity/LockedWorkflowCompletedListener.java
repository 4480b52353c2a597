package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.locking.LockManager;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.EventObject;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 *  Releases locks that were held during the execution of the workflow
 */
public class LockedWorkflowCompletedListener
    extends WorkflowEventListener {

    /** The serial version ID. */
    private static final long serialVersionUID = 0L;

    /** The logger */
    private static final Logger log =
            Logger.getLogger(LockedWorkflowCompletedListener.class);

    /**
     * Constructor for LockedWorkflowCompletedListener.
     */
    public LockedWorkflowCompletedListener() {
        // This leaves ActivityID unset. releaseLocks then fails in UUID.fromString, and
        // onCompleted only logs the error.
        super();
    }

    /**
     * Constructor for LockedWorkflowCompletedListener.
     *
     * @param id The ID of the activity that acquired the locks.
     */
    public LockedWorkflowCompletedListener(UUID id) {
        super();
        // The id is stored as the ActivityID property, and releaseLocks frees every lock held
        // under that acquirer id.
        Check.nonNull(id, "activity");
        this.setProperty("ActivityID", id.toString());
    }

    /**
     * Releases locks held by the workflow
     * @throws Exception if there was a problem releasing locks
     */
    private void releaseLocks() throws Exception {
        LockManager udLockManager = getUDLockManager();
        UUID acquirer = UUID.fromString(this.getProperty("ActivityID"));
        udLockManager.releaseLocksForAcquirer(acquirer);
    }

    /**
     * Get TorroTix lock manager
     */
    private LockManager getUDLockManager() {
        return LockManager.getInstance();
    }

    @Override
    public void onCompleted(EventObject e) {
         // Failures are logged and not rethrown, so completion handling continues. The commit is
         // skipped on error, and the transaction always ends.
         TxManager txman = UDTxManagerLookup.get();
         txman.forceBegin();
         try {
            releaseLocks();
            txman.commit();
         }
         catch (Exception ex) {
             log.error("Error releasing locks", ex);
         }
         finally {
             txman.forceEnd();
         }
    }
}
