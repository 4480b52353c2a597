package com.torrotix.security.persistence;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.TableFilter;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.token.VerbToUrl;

import java.util.Collection;
import java.util.List;

/**
 * Creation, deletion, listing and persisting declare AirSecurityException. The lookups by id,
 * token, filter and user with description declare no checked exception, so callers handle failure
 * differently.
 */
public interface AuthTokenFactory {

    /**
     * Create and persist an AuthToken for the given SecurityUser and with the given expiration time.
     */
    public AuthToken createAuthToken(SecurityUser user, long expirationTime, String description, String sysUser, String host) throws AirSecurityException;
    /**
     * Overload that also takes VerbToUrl entries for the token. createTransientAuthToken takes the
     * same arguments, and persistTransientAuthToken stores its result later.
     */
    public AuthToken createAuthToken(SecurityUser user, long expirationTime, String description, String sysUser, String host, Collection<VerbToUrl> verbToUrls) throws AirSecurityException;
    
    /**
     * Delete the given AuthToken.
     */
    public void deleteAuthToken(AuthToken token) throws AirSecurityException;

    /**
     * Delete the AuthToken with the given token value.
     */
    public void deleteAuthTokenByToken(String token) throws AirSecurityException;

    /**
     * Deletes all expired auth tokens.
     */
    public void deleteExpiredAuthTokens() throws AirSecurityException;

    /**
     * Deletes a batch of expired auth tokens.
     * @return The number of tokens deleted in the batch.
     */
    public int deleteExpiredAuthTokenBatch() throws AirSecurityException;
    
    /**
     * Get all of the AuthTokens for all Users.
     */
    public List<AuthToken> getAllAuthTokens() throws AirSecurityException;
    
    /**
     * Get the AuthToken with the given ID.
     */
    public AuthToken getAuthTokenById(String id);

    /**
     * Get the AuthToken with the given uuid.
     */
    public AuthToken getAuthTokenByToken(String uuid);

    /**
     * Get a List of AuthTokens by the given filter criteria
     */
    public QueryResult<AuthToken> getAuthTokensByFilter(TableFilter filter);

    /**
     * Get the token for the user and the description
     */
    public AuthToken getTokenForUserAndDescription(SecurityUser user, String tokenDescription);

    /**
     * Create a transient auth token for the given SecurityUser and with the given expiration time.
     */
    public AuthToken createTransientAuthToken(SecurityUser user, long expirationTime, String description, String sysUser, String host, Collection<VerbToUrl> verbToUrls) throws AirSecurityException;
   
    /**
     * Persist a transient auth token. 
     */
    public void persistTransientAuthToken(AuthToken token) throws AirSecurityException;
}
