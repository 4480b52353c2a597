package com.torrotix.ds.persistence;

/**
 * Thrown when an object is to be created under a name that another object of its kind already
 * has.
 */
public class DuplicateNameException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DuplicateNameException(String message) {
        super(message);
    }
}
