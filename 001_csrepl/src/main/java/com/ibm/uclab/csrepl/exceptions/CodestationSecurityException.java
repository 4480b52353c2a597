package com.ibm.uclab.csrepl.exceptions;

/**
 * The current user may not perform an operation on the artifact store (HTTP 403).
 */
public class CodestationSecurityException extends SecurityException {
    private static final long serialVersionUID = 1L;

    public CodestationSecurityException(String message) {
        super(message);
    }
}
