/*
 * Authenticates a user from HTTP header values supplied through a CallbackHandler, then on commit
 * finds or creates the persisted user and brings its group memberships in line with each
 * authorization realm of the authentication realm. JAAS calls initialize, then login, then commit
 * or abort, and finally logout. Login stores the header values and the callbacks of each
 * authorization realm in fields that commit later reads. Each realm's callbacks are handled in the
 * same call as the header callbacks. They are then passed back to that realm's module to look up
 * the user's groups.
 */
package com.torrotix.security.authentication.sso;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.HttpHeaderCallback;
import com.torrotix.security.authentication.ldap.LdapAuthenticationProperties;
import com.torrotix.security.authentication.ldap.LdapUtil;
import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.event.eventType.UserCreatedEvent;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This login module performs Single Sign-On authentication by reading the user name
 * (and optionally email and full name) from configured HTTP headers.
 */

public class SingleSignOnLoginModule implements LoginModule {
    
    private static final Logger log = Logger.getLogger(SingleSignOnLoginModule.class);
    
    /**
     * Subject from initialize; commit adds the user principal to it and logout removes it.
     */
    private Subject subject;
    
    private CallbackHandler callbackHandler;
    
    /**
     * Set by login once a non-empty user name is read; while false, commit does nothing and abort
     * returns false.
     */
    private boolean succeeded = false;
    
    /**
     * Set by commit; abort uses it to tell a commit that never ran here from a failure elsewhere,
     * and calls logout only in the latter case.
     */
    private boolean commitSucceeded = false;

    /**
     * Header values captured by login and handed to createUserAsNeeded by commit.
     */
    private String username;
    
    private SecurityUser user;
    
    /**
     * Stays null when no email header name is configured, since no callback is then created for
     * it.
     */
    private String userEmail;
    
    private String fullName;
    
    /**
     * Taken from the options under key AuthenticationRealm; its properties give the header names
     * and its authorization realms drive both callback collection and group sync.
     */
    private AuthenticationRealm realm;
    
    private SingleSignOnAuthenticationProperties props;
    
    private LdapAuthenticationProperties ldap;
    
    // allow callbacks to persist for authorization module usage
    private Callback[] authorizationCallbacks;
    
    // callbacks of each authorization realm, kept for its group lookup
    private Map<AuthorizationRealm, Callback[]> realmCallbacks = new HashMap<>();
    
    private LdapUtil util = new LdapUtil();
        
    /**
     * @see javax.security.auth.spi.LoginModule#initialize(javax.security.auth.Subject, 
     *          javax.security.auth.callback.CallbackHandler, 
     *          java.util.Map, java.util.Map)
     */
    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;        

        // The options must hold this entry: SingleSignOnAuthenticationProperties reads properties
        // from the realm directly, so a missing realm fails here.
        realm = (AuthenticationRealm) options.get("AuthenticationRealm");
        props = new SingleSignOnAuthenticationProperties(realm);
        ldap = new LdapAuthenticationProperties(realm);
    }

    /**
     * @see javax.security.auth.spi.LoginModule#login()
     */
    @Override
    public boolean login() throws LoginException {
        if (callbackHandler == null) {
           throw new LoginException("No CallbackHandler Specified");
        }
        
        List<Callback> callbacks = new ArrayList<>();
        // The user header callback is always added first, even when its header name is blank.
        HttpHeaderCallback userCallback = new HttpHeaderCallback(props.getUserHeaderName());        
        callbacks.add(userCallback);
        
        HttpHeaderCallback emailCallback = null;
        // Email and full name callbacks are added only for non-blank header names; otherwise the
        // local stays null and the value is never read.
        if (!StringUtils.isBlank(props.getEmailHeaderName())) {
            emailCallback = new HttpHeaderCallback(props.getEmailHeaderName());
            callbacks.add(emailCallback);
        }
        
        HttpHeaderCallback fullNameCallback = null;
        if (!StringUtils.isBlank(props.getFullNameHeaderName())) {
            fullNameCallback = new HttpHeaderCallback(props.getFullNameHeaderName());
            callbacks.add(fullNameCallback);
        }
        
        // add callbacks needed by associated authorization modules
        Set<AuthorizationRealm> authorizationRealms = realm.getAuthorizationRealms();
        for (AuthorizationRealm authorizationRealm : authorizationRealms) {
            // A fresh module is created per realm here and again in getUserGroups, so nothing held
            // by this instance carries over to the group lookup.
            AuthorizationModule authorizationModule = authorizationRealm.newAuthorizationModule();
            // This field is reassigned for every authorization realm. Each realm's callbacks are
            // also kept per realm, and those are what createUserAsNeeded passes on.
            authorizationCallbacks  = authorizationModule.getCallbacks(authorizationRealm);
            // Null callback arrays are stored too, giving that realm the same null at lookup as an
            // absent key would.
            realmCallbacks.put(authorizationRealm, authorizationCallbacks);
            if (authorizationCallbacks != null) {
                Collections.addAll(callbacks, authorizationCallbacks);
            }
        }
        
        // Get login info from callbacks
        try {
            final Callback[] callbackArray = callbacks.toArray(new Callback[0]);

            // One handle call fills every callback, header and authorization alike, so the arrays
            // kept in realmCallbacks hold their handled values for commit.
            callbackHandler.handle(callbackArray);
            
            username = userCallback.getHeaderValue();
            // A missing header (null) or an empty value both reject the login.
            if ((username == null) || (username.length() == 0)) {
                throw new LoginException("User header not found for Single Sign-On Authentication");
            }
            
            if (emailCallback != null) {
                userEmail = emailCallback.getHeaderValue();
            }
            
            if (fullNameCallback != null) {
                fullName = fullNameCallback.getHeaderValue();
            }
            
            this.succeeded = true;
            return this.succeeded;
        }
        catch (Exception e) {
            // Every failure, including the missing-user-header exception above, is rethrown as a
            // new LoginException with only the message, and succeeded stays false.
            throw new LoginException(e.getMessage());
        }
      
    }

    /**
     * @see javax.security.auth.spi.LoginModule#commit()
     */
    @Override
    public boolean commit() throws LoginException {
        boolean result = false;
        
        // Only a successful login leads to a user; otherwise the subject is untouched and false is
        // returned.
        if (this.succeeded == true) {
            commitSucceeded = true;
            
            // A LoginException from user lookup or creation propagates out of commit.
            user = this.createUserAsNeeded(realm, username, fullName, userEmail);
            user.setLastLoginDate(System.currentTimeMillis());
            
            subject.getPrincipals().add(user);
            result = true;
        }
        
        return result;
    }
    
    /**
     * @see javax.security.auth.spi.LoginModule#abort()
     */
    @Override
    public boolean abort() {
        // Returns false when login never succeeded; if login succeeded but commit did not run,
        // only succeeded is reset; if both succeeded, logout undoes the principal.
        boolean result = true;
        
        if (!this.succeeded) {
            result = false;
        }
        else if (this.succeeded == true && !this.commitSucceeded) {
            this.succeeded = false;
        } 
        else {
            // overall authentication succeeded and commit succeeded,
            // but someone else's commit failed
            logout();
        }        
        return result;
    }
    
    /**
     * @see javax.security.auth.spi.LoginModule#logout()
     */
    @Override
    public boolean logout() {
        // Removes this module's user from the subject and resets both flags. It always reports success.
        if (this.user != null) {
            this.subject.getPrincipals().remove(this.user);
        }
        this.succeeded = false;
        this.commitSucceeded = false;
        
        return true;
    }
    
    
    /**
     * Loads the user by realm and name or creates and saves a new one, copies header values onto
     * it, then adds it to groups its realms report and removes it from groups of those realms that
     * are no longer reported.
     */
    protected SecurityUser createUserAsNeeded(AuthenticationRealm realm,
                                              String userName,
                                              String name,
                                              String email)
            throws LoginException {
        
        SecurityUser user = null;
        UserFactory manager = SecurityConfiguration.getUserFactory();
        
        // A new user is created with null as the third argument, saved in the current Hibernate
        // session, and announced by an event only when listeners are registered.
        if (!manager.userExists(realm, userName, false)) {
            try {
                log.debug("Creating SSO user '" + userName + "'.");
                user = manager.createUser(realm, userName, null);
                HibernateSecurityConfig.getInstance().getSessionLookup().getSession().save(user);
                if (SecurityConfiguration.getInstance().hasEventListeners()) {
                    new UserCreatedEvent(user).fire();
                }
            }
            catch (AirSecurityException e) {
                // Creation failures surface as LoginException with the original message only.
                throw new LoginException(e.getMessage());
            }
        }
        else {
            // userExists reported the user, so a null here means lookup and existence check
            // disagree.
            user = manager.getUserByName(realm, userName);
            
            // this should never happen
            if (user == null) {
                throw new LoginException("Inconsistent persistence of user '" + userName + 
                        "'. User was found but " +
                        "user object could not be retrieved. Please try authentication again.");
            }
            
            log.debug("SSO user '" + user.getName() + "' already exists as GUID '" + 
                    user.getId() + "'.");
        }

        
        // update full user name from the SSO header, if given
        if (name != null || user.getActualName() == null) {
            user.setActualName(name);
        }
        
        // update user email from the SSO header, if given
        if (email != null || user.getEmail() == null) {
            // Same rule as the name: a non-null header email replaces the stored one, a null one
            // keeps it.
            user.setEmail(email);
        }
        
        // Make sure user is part of approved groups and not in forbidden groups
        List<Group> extraGroups = user.getGroups();
        
        Set<AuthorizationRealm> authorizationRealms = realm.getAuthorizationRealms();
        for (AuthorizationRealm authorizationRealm : authorizationRealms) {
        
            // Uses the callbacks filled in during login() for this realm.
            Group[] groups = this.getUserGroups(authorizationRealm, user, userName, realmCallbacks.get(authorizationRealm));
            
            // A realm returning null contributes no groups, so nothing is confirmed for it.
            if (groups != null) {
                for (Group group : groups) {
                    log.debug("User " + user.getName() + " should be in group " + group.getName());
                    if (extraGroups != null) {
                        // Removal relies on Group equality to match the reported group with the
                        // user's existing one.
                        extraGroups.remove(group);
                    }
                    
                    // Adds only missing memberships, so a user already in the group is not added
                    // twice, and saves the change to the group right away.
                    if (!group.containsUser(user)) {
                        log.debug("Adding SSO user '" + user.getName() + "' to group '" + 
                                group.getName() + "'.");
                        group.addUser(user);
                        // update the group immediately
                        HibernateSecurityConfig.getInstance().getSessionLookup().getSession().update(group);
                    }
                }
            }
        }
        
        // Remove user from any groups that they are no longer a part of
        if (extraGroups != null) {
            for (Group group : extraGroups) {
                // only if the group belongs to one of our authorization realms
                if (authorizationRealms.contains(group.getAuthorizationRealm())) {
                    log.debug("User " + user.getName() + " is being removed from group " + group.getName());
                    group.removeUser(user);
                    // update the group immediately
                    HibernateSecurityConfig.getInstance().getSessionLookup().getSession().update(group);
                }
            }
        }
        
        return user;
    }
    
    protected Group[] getUserGroups(AuthorizationRealm authorizationRealm, 
                                    SecurityUser user, 
                                    String userName,
                                    Callback[] callbacks) 
            throws LoginException {
        // Determine which groups the user belongs to (if any)
        // using the realm's authorization module.
        Map<String, Object> context = new HashMap<>();
        // The user name is passed to the module in the context map under key "UserName".
        context.put("UserName", userName);
        AuthorizationModule authorizationModule = authorizationRealm.newAuthorizationModule();
        return authorizationModule.getUserGroups(user,
                                                authorizationRealm,
                                                context,
                                                callbacks);
        
    }
}
