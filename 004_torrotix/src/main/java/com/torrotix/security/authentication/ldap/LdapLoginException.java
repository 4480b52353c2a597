/*
 * LoginException subtype for LDAP login failures. LoginException has no constructor taking a
 * cause, so the Throwable constructors attach it through initCause.
 */
package com.torrotix.security.authentication.ldap;

import javax.security.auth.login.LoginException;

public class LdapLoginException extends LoginException {
    private static final long serialVersionUID = -48417562788412061L;

    public LdapLoginException() {
        super();
    }

    public LdapLoginException(String msg) {
        super(msg);
    }

    /**
     * The message is copied from t, so t must not be null.
     */
    public LdapLoginException(Throwable t) {
        super(t.getMessage());
        initCause(t);
    }

    public LdapLoginException(String msg, Throwable t) {
        super(msg);
        initCause(t);
    }
}
