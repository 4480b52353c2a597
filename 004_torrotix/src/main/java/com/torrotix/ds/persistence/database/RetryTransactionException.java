/*
 * An unchecked exception that marks a transaction as one to retry. It adds no state or behaviour,
 * and each constructor passes its arguments straight to RuntimeException.
 */
package com.torrotix.ds.persistence.database;

public class RetryTransactionException extends RuntimeException {
    private static final long serialVersionUID = 4052182138114598749L;

    /**
     * Leaves both message and cause null.
     */
    public RetryTransactionException() {
        // nothing to do
    }

    public RetryTransactionException(String message) {
        super(message);
    }

    public RetryTransactionException(Throwable cause) {
        super(cause);
    }

    public RetryTransactionException(String message, Throwable cause) {
        super(message, cause);
    }

    public RetryTransactionException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
