/*
 * Stand-in for the licence-server client library of this package, which no reachable
 * registry serves. Only the members the project calls are here. No licence server is reachable
 * through it: every licence request fails, whatever key, setting or date is given.
 */
package com.ibm.rcl.ibmratl;

/**
 * The licence server has fewer licences free than were asked for.
 */
public class LicenseNotAvailableException extends LicenseException {

    private static final long serialVersionUID = 1L;

    public LicenseNotAvailableException(String message) {
        super(message);
    }
}
