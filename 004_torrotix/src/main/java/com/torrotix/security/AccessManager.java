package com.torrotix.security;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Class to authenticate users with some authentication mechanism.
 */
public interface AccessManager {
    /**
     * Method to verify a user.
     * 
     * @param callbackHandler
     *            an object that will have username and password added to it later.
     * @returns a user authenticated by the provided credentials
     * @throws LoginException
     *             if the user could not be logged in or authenticated.
     * @deprecated Use {@link #authenticate(CallbackHandler, String)} to limit 
     *     authentication to a specific realm
     */
    @Deprecated
    SecurityUser authenticate(CallbackHandler callbackHandler) throws LoginException;
    
    /** 
     * Method to verify a user against a specific realm.
     * 
     * @param callbackHandler
     *            an object that will have username and password added to it later.
     * @param username 
     *            the name of the user who logs in
     * @throws LoginException if the user could not be logged in or authenticated.
     */
    SecurityUser authenticate(CallbackHandler callbackHandler, String username) throws LoginException;
}
