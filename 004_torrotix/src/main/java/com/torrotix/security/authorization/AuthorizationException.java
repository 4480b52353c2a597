/*
 * Authorization failure type that is a LoginException, so it can leave JAAS login methods
 * unchanged; the constructors taking a Throwable record it as the cause.
 */
package com.torrotix.security.authorization;

import javax.security.auth.login.LoginException;

public class AuthorizationException extends LoginException {

    private static final long serialVersionUID = 1L;

    public AuthorizationException() {
        super();
    }
    
    public AuthorizationException(String msg) {
        super(msg);
    }
    
    public AuthorizationException(Throwable t) {
        // LoginException offers no cause constructor, so the message is copied from the throwable
        // and the cause attached through initCause.
        super(t.getMessage());
        this.initCause(t);
    }
    
    public AuthorizationException(String msg, Throwable t) {
        super(msg);
        this.initCause(t);
    }
}
