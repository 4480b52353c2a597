/*
 * Logs a user in against the server's own user store as a JAAS login module, in the order
 * initialize, login, then commit or abort, and later logout. Login collects the name and password
 * through the callback handler, optionally restores the stored spelling of the name, and asks the
 * user factory for a matching, enabled, live user. The found user is kept in a field and becomes a
 * principal of the subject only at commit. The two flags record how far that sequence got, so
 * abort and logout undo just what was done.
 */
package com.torrotix.security.authentication.internal;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.UserFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.log4j.Logger;

/**
 * Login module of the internal authentication realm: the user and the hash of its password are
 * kept in the server's database. A user name of {@link UserFactory#AUTH_TOKEN_USER} logs in with
 * the auth token given as password instead; the user factory refuses unknown and expired tokens
 * and tokens bound to another host or system user.
 */
public class InternalLoginModule implements LoginModule {

    private static final Logger log = Logger.getLogger(InternalLoginModule.class);

    private Subject subject;
    private CallbackHandler callbackHandler;
    private AuthenticationRealm realm;
    private InternalAuthenticationProperties props;

    private SecurityUser user;
    private boolean succeeded = false;
    private boolean commitSucceeded = false;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        // The realm comes from the option named "AuthenticationRealm", and the realm's properties
        // decide, among other things, whether names ignore case.
        this.realm = (AuthenticationRealm) options.get("AuthenticationRealm");
        this.props = new InternalAuthenticationProperties(realm);
    }

    @Override
    public boolean login() throws LoginException {
        if (callbackHandler == null) {
            throw new LoginException("No CallbackHandler Specified");
        }
        NameCallback nameCallback = new NameCallback("username: ");
        PasswordCallback passwordCallback = new PasswordCallback("password: ", false);
        try {
            callbackHandler.handle(new Callback[] { nameCallback, passwordCallback });
        }
        catch (IOException e) {
            throw new LoginException(e.toString());
        }
        catch (UnsupportedCallbackException e) {
            throw new LoginException("Error: Callback " + e.getCallback().toString() + " Not Available");
        }
        String name = nameCallback.getName();
        char[] passwordChars = passwordCallback.getPassword();
        // Only the callback's copy is cleared here; the local array still holds the password for
        // the lookup below.
        passwordCallback.clearPassword();
        // An empty or missing name or password fails before any lookup, so the factory never sees
        // blank credentials.
        if (name == null || name.length() == 0 || passwordChars == null || passwordChars.length == 0) {
            throw new FailedLoginException("User name and password are required");
        }
        String password = new String(passwordChars);

        UserFactory userFactory = SecurityConfiguration.getUserFactory();
        // The token user name is matched exactly, so case folding is skipped for it.
        if (props.isCaseInsensitive() && !UserFactory.AUTH_TOKEN_USER.equals(name)) {
            name = findUserName(userFactory, name);
        }
        SecurityUser found;
        try {
            found = userFactory.getUserByNameAndPassword(realm, name, password);
        }
        catch (GeneralSecurityException e) {
            // A security error becomes a general LoginException with its cause kept, while a
            // rejected argument is reported as a failed login.
            throw (LoginException) new LoginException(e.getMessage()).initCause(e);
        }
        catch (IllegalArgumentException e) {
            throw new FailedLoginException(e.getMessage());
        }
        if (found == null) {
            throw new FailedLoginException("Invalid user name or password");
        }
        // Right credentials are still refused for a disabled or ghosted user.
        if (!found.isEnabled() || found.isGhosted()) {
            throw new FailedLoginException("User " + found.getName() + " is disabled");
        }
        log.debug("Authenticated " + found.getName() + " in realm " + realm.getName());
        user = found;
        succeeded = true;
        return true;
    }

    /**
     * The stored spelling of a name, for a realm whose names ignore case.
     */
    private String findUserName(UserFactory userFactory, String name) {
        // Returns the first user whose name equals the given one ignoring case. For example,
        // "ALICE" becomes "alice" if that user is stored, and an unmatched name is returned
        // unchanged so the lookup simply finds nothing.
        for (SecurityUser candidate : userFactory.getAllUsersInRealm(realm)) {
            if (candidate.getName().equalsIgnoreCase(name)) {
                return candidate.getName();
            }
        }
        return name;
    }

    @Override
    public boolean commit() throws LoginException {
        // False tells the login context to ignore this module when its own login did not succeed.
        if (!succeeded) {
            return false;
        }
        // The last login date is stamped only here, so a login that fails overall leaves it
        // untouched.
        user.setLastLoginDate(System.currentTimeMillis());
        subject.getPrincipals().add(user);
        commitSucceeded = true;
        return true;
    }

    @Override
    public boolean abort() throws LoginException {
        if (!succeeded) {
            return false;
        }
        // After a commit, the principal must be removed from the subject again; before it,
        // clearing the state is enough.
        if (commitSucceeded) {
            logout();
        }
        else {
            succeeded = false;
            user = null;
        }
        return true;
    }

    @Override
    public boolean logout() throws LoginException {
        // The user is removed only if one is held, and the flags are then reset so the module can
        // be used for a new login.
        if (user != null) {
            subject.getPrincipals().remove(user);
        }
        user = null;
        succeeded = false;
        commitSucceeded = false;
        return true;
    }
}
