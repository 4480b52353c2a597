/*
 * Answers every AuthorizationRealmFactory call as if no realm exists. authorizationRealmExists is
 * false, creation and the id and name lookups return null, getAllAuthorizationRealms returns null,
 * and delete and ghost change nothing. Subclasses override the members they need.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.persistence.AuthorizationRealmFactory;

import java.util.List;

public class AuthorizationRealmFactoryAdapter
        implements AuthorizationRealmFactory {

    @Override
    public boolean authorizationRealmExists(String name) {
        return false;
    }

    @Override
    public AuthorizationRealm createAuthorizationRealm(String name, String moduleName)
        throws AirSecurityException {
        return null;
    }

    /**
     * Neither this removal nor ghostAuthorizationRealm throws AirSecurityException here, even for
     * a null realm.
     */
    @Override
    public void deleteAuthorizationRealm(AuthorizationRealm authorizationRealm)
        throws AirSecurityException {
    }

    @Override
    public List<AuthorizationRealm> getAllAuthorizationRealms() {
        return null;
    }

    @Override
    public AuthorizationRealm getAuthorizationRealmById(String id) {
        return null;
    }

    @Override
    public AuthorizationRealm getAuthorizationRealmByName(String name) {
        return null;
    }

    @Override
    public void ghostAuthorizationRealm(AuthorizationRealm authorizationRealm)
            throws AirSecurityException {
    }

}
