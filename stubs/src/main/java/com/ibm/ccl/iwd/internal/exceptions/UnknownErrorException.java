/*
 * Stand-in for the client library of a cloud-pattern server (this package), which no reachable
 * registry serves. Only the members the project calls are here. It reaches no server: it connects
 * only to a "stand-in cloud", a JSON file named by a file: URL (see StandInCloudService).
 */
package com.ibm.ccl.iwd.internal.exceptions;

/**
 * The server answered in a way the client does not understand.
 */
public class UnknownErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnknownErrorException(String message) {
        super(message);
    }
}
