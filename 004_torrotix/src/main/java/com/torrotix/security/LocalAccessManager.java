/*
 * Authenticates a user through the named JAAS login context and then applies per-realm lockout. A
 * failed login adds a failed attempt to every user with the given name in any realm. A successful
 * login is refused when the user's count has reached the realm's allowed attempts; otherwise the
 * count is reset.
 */
package com.torrotix.security;

import com.torrotix.security.persistence.AuthenticationRealmFactory;
import com.torrotix.security.persistence.UserFactory;

import java.security.Principal;
import java.util.List;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

/**
 * The local access manager performs authentication locally
 * through a JAAS login context.
 */
public class LocalAccessManager
implements AccessManager {
    private static final Logger log = Logger.getLogger(LocalAccessManager.class);

    public static final String API_LOGIN_CONTEXT_NAME = "APIAuthentication";
    
    /**
     *  The login context to use.
     */
    private final String loginContextName;

    /**
     * Constructor.
     */
    public LocalAccessManager(String loginContextName) {
        this.loginContextName = loginContextName;
    }
    
    /**
     * @see com.torrotix.security.AccessManager#authenticate(
     *                javax.security.auth.callback.CallbackHandler)
     */
    @Override
    @Deprecated
    public SecurityUser authenticate(CallbackHandler callbackHandler) 
    throws LoginException {
        // No username is passed, so failed logins through this form are never counted toward
        // lockout.
        return authenticate(callbackHandler, null);
    }
    
    @Override
    public SecurityUser authenticate(CallbackHandler callbackHandler, String username)
    throws LoginException {
        LoginContext loginContext = new LoginContext(loginContextName, callbackHandler);
        SecurityUser user = null;
     
        try {
           // A failure is counted first and then rethrown unchanged, so callers still see the
           // original LoginException.
           loginContext.login();
        } catch (LoginException e){
            if(username != null){
                addFailedLoginAttempt(username);
            }
            throw e;
        }
        Set<Principal> principals = loginContext.getSubject().getPrincipals();
        // extract the SecurityUser object
        for (Principal principal : principals) {
            if (principal instanceof SecurityUser) {
                user = (SecurityUser) principal; 
            }
        }
        if (user != null) {
            String authRealmId = user.getAuthenticationRealmId();

            AuthenticationRealmFactory authFactory = SecurityConfiguration.getAuthenticationRealmFactory();
            AuthenticationRealm realm = authFactory.getAuthenticationRealmById(authRealmId);

            int allowedAttempts = realm.getAllowedAttempts();
            int failedAttempts = user.getFailedAttempts();

            // An allowed-attempts value of zero or less turns lockout off. With a limit of 3, a
            // user with 3 recorded failures is refused even after entering the correct password.
            if (failedAttempts >= allowedAttempts && allowedAttempts > 0) {
                throw new LoginException("User " + user.getId() + " is locked out");
            }
            else {
                // The user is reloaded by id through the user factory, and that instance's count
                // is cleared rather than the principal's.
                clearFailedLoginAttempts(user.getId());
            }
        }
        else {
            // When no SecurityUser principal is found, the method returns null instead of
            // throwing.
            log.info("Login failed");
        }
        return user;
    }
    
    private void clearFailedLoginAttempts(String userId){
        SecurityUser user = SecurityConfiguration.getUserFactory().getUserById(userId);
        if(user != null){
            user.clearFailedAttempts();
        }
    }
    
    private void addFailedLoginAttempt(String userName){
        
        AuthenticationRealmFactory realmFactory = SecurityConfiguration.getAuthenticationRealmFactory();
        UserFactory userFactory = SecurityConfiguration.getUserFactory();
        List<AuthenticationRealm> realms = realmFactory.getAllAuthenticationRealms();
        
        for(AuthenticationRealm realm : realms){
            // The same name may exist in several realms, and each matching user gets a failed
            // attempt added.
            SecurityUser user = userFactory.getUserByName(realm, userName);
            if(user != null){
                user.addFailedAttempt();
            }
        }
    }
}
