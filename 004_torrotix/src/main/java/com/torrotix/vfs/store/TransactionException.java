package com.torrotix.vfs.store;

/**
 * A change to the file repository could not be made; nothing of it was kept.
 */
public class TransactionException extends Exception {
    private static final long serialVersionUID = 1L;

    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
