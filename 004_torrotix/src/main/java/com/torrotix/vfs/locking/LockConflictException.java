package com.torrotix.vfs.locking;

/**
 * Another change to the same repository is in progress.
 */
public class LockConflictException extends Exception {
    private static final long serialVersionUID = 1L;

    public LockConflictException(String message) {
        super(message);
    }
}
