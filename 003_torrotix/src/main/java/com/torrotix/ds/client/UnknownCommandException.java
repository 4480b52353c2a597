package com.torrotix.ds.client;

/**
 * The command named on the command line is not in the server's configuration.
 */
public class UnknownCommandException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnknownCommandException(String message) {
        super(message);
    }
}
