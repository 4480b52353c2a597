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
     * @param cbh
     *            an object that will have username and password added to it later.
     * @returns a user authenticated by the provided credentials
     * @throws LoginException
     *             if the user could not be logged in or authenticated.
     * @deprecated Use {@link #authenticate(CallbackHandler, String)} to limit 
     *     authentication to a specific realm
     */
    @Deprecated
    SecurityUser authenticate(CallbackHandler cbh) throws LoginException;
    
    /** 
     * Method to verify a user against a specific realm.
     * 
     * @param cbh
     *            an object that will have username and password added to it later.
     * @param realmName 
     *            the name of the realm to authenticate against
     * @throws LoginException if the user could not be logged in or authenticated.
     */
    SecurityUser authenticate(CallbackHandler cbh, String realmName) throws LoginException;
}
