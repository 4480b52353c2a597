/*
 * Runs a JAAS login for an HTTP request and returns the SecurityUser that the login modules placed
 * among the subject's principals.
 */
package com.torrotix.security.authentication;

import com.torrotix.security.SecurityUser;

import java.security.Principal;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Uses JAAS to authenticate an http request.
 */
public class JaasHttpAuthenticator {
    private static final Logger logger = Logger.getLogger(JaasHttpAuthenticator.class);

    /**
     * Authenticates a user
     */
    public SecurityUser authenticate(HttpServletRequest request, String name, String pass) throws AuthenticationException {
        SecurityUser result = null;
        
        try {
            final CallbackHandler callbackHandler = new HttpLoginCallbackHandler(request, name, pass);
            // The simple class name is the application name passed to the JAAS Configuration, such
            // as LoginConfiguration, which builds entries from the enabled realms.
            final LoginContext loginContext = new LoginContext(getClass().getSimpleName(), callbackHandler);
            loginContext.login();
            
            final Set<Principal> principals = loginContext.getSubject().getPrincipals();
            // The first SecurityUser met in the principal set is taken; any others are ignored.
            for (Principal principal : principals) {
                if (principal instanceof SecurityUser) {
                    result = (SecurityUser) principal;
                    break;
                }
            }
            
            // The login produced no SecurityUser principal.
            if (result == null) {
                throw new LoginException("User Principal not found after login");
            }
        }
        catch (LoginException e) {
            // Both login failures and the missing-principal case reach callers as
            // AuthenticationException, with the LoginException as cause.
            throw new AuthenticationException(e.getMessage(), e);
        }

        return result;
    }
}
