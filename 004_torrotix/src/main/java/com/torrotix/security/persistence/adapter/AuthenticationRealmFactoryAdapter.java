/*
 * Provides an AuthenticationRealmFactory in which no realm exists. The existence check answers
 * false, creation and every lookup return null, and ghosting is a no-op. These answers agree, so
 * code that calls authenticationRealmExists before getAuthenticationRealmByName sees the same
 * absent realm from both. A subclass overrides whichever calls it implements.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.persistence.AuthenticationRealmFactory;

import java.util.Collection;
import java.util.List;

public class AuthenticationRealmFactoryAdapter implements AuthenticationRealmFactory {

    @Override
    public boolean authenticationRealmExists(String name) {
        return false;
    }

    @Override
    public AuthenticationRealm createAuthenticationRealm(String name,
                                                         String moduleName,
                                                         AuthorizationRealm authorizationRealm)
        throws AirSecurityException {
        return null;
    }

    /**
     * Ignores the collection of authorization realms just as the single-realm overload ignores its
     * one realm; a null, empty or full collection gives the same null result.
     */
    @Override
    public AuthenticationRealm createAuthenticationRealm(String name,
                                                         String moduleName,
                                                         Collection<AuthorizationRealm> authorizationRealms)
        throws AirSecurityException {
        return null;
    }

    @Override
    public List<AuthenticationRealm> getAllAuthenticationRealms() {
        return null;
    }

    @Override
    public AuthenticationRealm getAuthenticationRealmById(String id) {
        return null;
    }
    
    @Override
    public AuthenticationRealm getAuthenticationRealmByIdWithoutSecurity(String id) {
        return null;
    }

    @Override
    public AuthenticationRealm getAuthenticationRealmByName(String name) {
        return null;
    }

    /**
     * The enabled and disabled lists are both null, not complementary empty lists, so callers
     * combining them must check each for null.
     */
    @Override
    public List<AuthenticationRealm> getDisabledAuthenticationRealms() {
        return null;
    }

    @Override
    public List<AuthenticationRealm> getEnabledAuthenticationRealms() {
        return null;
    }

    @Override
    public void ghostAuthenticationRealm(AuthenticationRealm authenticationRealm)
            throws AirSecurityException {
    }
}
