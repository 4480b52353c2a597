package com.torrotix.security.authentication;

import com.torrotix.security.AirSecurityException;

/**
 * A failure to establish who the user is: rejected credentials, or a thread already bound to
 * another user.
 */
public class AuthenticationException extends AirSecurityException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
