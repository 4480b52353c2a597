/*
 * Authentication failure subtype for a disabled resource, so callers can catch it apart from other
 * failures; it only passes message and cause on.
 */
package com.torrotix.security.authentication;

public class ResourceDisabledAuthenticationException extends AuthenticationException {
    private static final long serialVersionUID = -1756361432212556844L;

    public ResourceDisabledAuthenticationException(String in) {
        super(in);
    }
    
    public ResourceDisabledAuthenticationException(String in, Throwable cause) {
        super(in, cause);
    }
}
