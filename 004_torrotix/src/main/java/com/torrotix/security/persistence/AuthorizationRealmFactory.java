/*
 * Declares persistence for authorization realms: an existence check and lookup by name, lookup by
 * id, a full listing, creation with a module name, and deletion and ghosting as separate
 * operations. Only create, delete and ghost declare AirSecurityException.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;

import java.util.List;

public interface AuthorizationRealmFactory {

    public boolean authorizationRealmExists(String name);
    public AuthorizationRealm createAuthorizationRealm(String name, String moduleName) throws AirSecurityException;
    public AuthorizationRealm getAuthorizationRealmById(String id);
    public AuthorizationRealm getAuthorizationRealmByName(String name);
    public List<AuthorizationRealm> getAllAuthorizationRealms(); 
    public void deleteAuthorizationRealm(AuthorizationRealm authRealm) throws AirSecurityException;
    public void ghostAuthorizationRealm(AuthorizationRealm authRealm) throws AirSecurityException;
}
