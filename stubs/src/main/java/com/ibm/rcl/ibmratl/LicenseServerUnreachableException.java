/*
 * Stand-in for the licence-server client library of this package, which no reachable
 * registry serves. Only the members the project calls are here. No licence server is reachable
 * through it: every licence request fails, whatever key, setting or date is given.
 */
package com.ibm.rcl.ibmratl;

/**
 * No licence server answered.
 */
public class LicenseServerUnreachableException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public LicenseServerUnreachableException(String message) {
        super(message);
    }
}
