/*
 * Stand-in for the client library of a cloud-pattern server (this package), which no reachable
 * registry serves. Only the members the project calls are here. It reaches no real server: it
 * connects only to the stand-in cloud server, which serves a JSON file (see StandInCloudService).
 */
package com.ibm.ccl.iwd.internal.exceptions;

/**
 * The server refused the request for the user.
 */
public class ForbiddenAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public ForbiddenAccessException(String message) {
        super(message);
    }
}
