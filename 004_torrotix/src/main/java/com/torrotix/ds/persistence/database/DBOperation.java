package com.torrotix.ds.persistence.database;

import com.torrotix.persistence.hibernate.TxManager;

import org.hibernate.Session;
import org.hibernate.StaleStateException;
import org.hibernate.exception.LockAcquisitionException;

/**
 * The unit of work run by DBOperator. transaction() may run several times for one operation, once
 * per attempt, and only the final outcome reaches the callbacks.
 */
public interface DBOperation {

    /**
     * Holds no state of its own. Every call looks up the current transaction manager, so a context
     * only works on the thread running the attempt.
     */
    public static class TxContext {

        public Session getSession() {
            return getTxManager().getSession();
        }

        public void queuePostCommitWork(Runnable r) {
            getTxManager().queuePostCommitWork(r);
        }

        public void flush() {
            getSession().flush();
        }

        protected TxManager getTxManager() {
            return UDTxManagerLookup.get();
        }

    }

    /**
     * The actual database operation.
     *
     * @param context The context instance for the current transaction
     */
    void transaction(TxContext context) throws Exception;

    /**
     * Called if the {@link #transaction(TxContext)} succeeds and the database instance is successfully commited.
     */
    void transactionSuccess() throws Exception;

    /**
     * Called if the {@link #transaction(TxContext)} fails or if the results cannot be successfully committed.
     */
    void transactionFailure(Throwable cause);

    /**
     * Check if the database operation should be retried given the provided cause.
     *
     * @param cause The cause of the failure of the database transaction
     */
    default boolean retryOnFailure(Throwable cause) {
        // Only the exception's own type is checked. The cause chain is not walked, so one of these
        // types wrapped in another exception is terminal.
        if (cause instanceof RetryTransactionException) {
            return true;
        }

        if (cause instanceof StaleStateException) {
            return true;
        }

        if (cause instanceof LockAcquisitionException) {
            return true;
        }

        return false;
    }

}
