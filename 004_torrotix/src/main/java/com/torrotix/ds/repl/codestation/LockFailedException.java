package com.torrotix.ds.repl.codestation;

/**
 * A pointer store lock could not be acquired.
 */
public class LockFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LockFailedException(String message) {
        super(message);
    }
}
