package com.ibm.uclab.csrepl.exceptions;

import java.io.IOException;

/**
 * A peer refused the credentials of this node (HTTP 401).
 */
public class AuthenticationException extends IOException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }
}
