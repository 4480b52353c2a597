package com.torrotix.commons.util;

import java.io.IOException;

/**
 * Thrown when a path given from outside would reach beyond the directory it is meant to stay in.
 */
public class UnsafePathException extends IOException {

    private static final long serialVersionUID = 1L;

    public UnsafePathException(String message) {
        super(message);
    }
}
