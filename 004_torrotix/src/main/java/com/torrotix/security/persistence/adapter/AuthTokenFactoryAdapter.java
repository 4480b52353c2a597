/*
 * Satisfies AuthTokenFactory with no backing store. Every token creation and lookup returns null,
 * the filtered query returns null rather than an empty QueryResult, and the delete and persist
 * methods do nothing. Because nothing is held between calls, a token passed to
 * persistTransientAuthToken is never found afterwards by getAuthTokenByToken or getAuthTokenById.
 * Subclasses override just the calls they support.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.TableFilter;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.security.token.VerbToUrl;

import java.util.Collection;
import java.util.List;

public class AuthTokenFactoryAdapter implements AuthTokenFactory {

    /**
     * None of the three creation overloads reads the user, expiration time, host or verb-to-URL
     * collection; each returns null and none throws AirSecurityException.
     */
    @Override
    public AuthToken createAuthToken(SecurityUser user, long expirationTime, String description,
            String sysUser, String host) throws AirSecurityException {
        return null;
    }

    @Override
    public AuthToken createTransientAuthToken(SecurityUser user, long expirationTime,
            String description, String sysUser, String host,
            Collection<VerbToUrl> verbUrls) throws AirSecurityException {
        return null;
    }

    @Override
    public AuthToken createAuthToken(SecurityUser user, long expirationTime, String description,
            String sysUser, String host, Collection<VerbToUrl> verbUrls)
            throws AirSecurityException {
        return null;
    }
    
    @Override
    public void deleteAuthToken(AuthToken token) throws AirSecurityException {}

    @Override
    public void deleteAuthTokenByToken(String token) throws AirSecurityException {}

    @Override
    public void deleteExpiredAuthTokens() throws AirSecurityException {}
    
    /**
     * Reports zero tokens removed, so a loop that repeats the batch delete until it returns zero
     * stops after its first call.
     */
    @Override
    public int deleteExpiredAuthTokenBatch() throws AirSecurityException {return 0;}

    @Override
    public List<AuthToken> getAllAuthTokens() throws AirSecurityException {
        return null;
    }

    @Override
    public AuthToken getAuthTokenById(String id) {
        return null;
    }

    @Override
    public AuthToken getAuthTokenByToken(String token) {
        return null;
    }

    @Override
    public QueryResult<AuthToken> getAuthTokensByFilter(TableFilter filter) {
        return null;
    }

    @Override
    public AuthToken getTokenForUserAndDescription(SecurityUser user, String description) {
        return null;
    }

    @Override
    public void persistTransientAuthToken(AuthToken authToken) throws AirSecurityException {

    }
}
