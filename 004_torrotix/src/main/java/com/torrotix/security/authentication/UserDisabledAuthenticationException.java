/*
 * Authentication failure subtype for a disabled user, so callers can handle it separately; its
 * constructors only pass message and cause on.
 */
package com.torrotix.security.authentication;

public class UserDisabledAuthenticationException extends AuthenticationException {
    private static final long serialVersionUID = 175285911798666077L;

    public UserDisabledAuthenticationException(String in) {
        super(in);
    }
    
    public UserDisabledAuthenticationException(String in, Throwable cause) {
        super(in, cause);
    }
}
