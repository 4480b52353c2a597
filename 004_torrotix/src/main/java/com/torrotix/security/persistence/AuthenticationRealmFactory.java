/*
 * Declares persistence for authentication realms: an existence check by name, creation bound to
 * authorization realms, lookups by id or name, and listings of all, enabled or disabled realms.
 * Creation and ghosting declare AirSecurityException; lookups do not.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;

import java.util.Collection;
import java.util.List;

public interface AuthenticationRealmFactory {

    public boolean authenticationRealmExists(String authenticationRealmName);
    public AuthenticationRealm createAuthenticationRealm(String name, String moduleName, AuthorizationRealm authRealm) throws AirSecurityException;
    /**
     * Takes a collection of authorization realms where the other overload takes exactly one.
     */
    public AuthenticationRealm createAuthenticationRealm(String name, String moduleName, Collection<AuthorizationRealm> authRealms) throws AirSecurityException;
    public List<AuthenticationRealm> getAllAuthenticationRealms();
    public List<AuthenticationRealm> getDisabledAuthenticationRealms();
    public List<AuthenticationRealm> getEnabledAuthenticationRealms();
    public AuthenticationRealm getAuthenticationRealmByIdWithoutSecurity(String id);
    public AuthenticationRealm getAuthenticationRealmById(String id);
    public AuthenticationRealm getAuthenticationRealmByName(String name);
    public void ghostAuthenticationRealm(AuthenticationRealm realm) throws AirSecurityException;
}
