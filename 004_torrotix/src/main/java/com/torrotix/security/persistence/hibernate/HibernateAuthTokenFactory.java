/*
 * Stores, finds and removes authentication tokens through the current Hibernate session, and most
 * operations are guarded by SecurityHelper checks. Creation has two steps:
 * createTransientAuthToken checks the caller and builds the token in memory, then
 * persistTransientAuthToken saves it, and createAuthToken runs both in that order. Lookups by raw
 * token go through AuthToken.hash, so only the hashed value is ever queried. getAuthTokenById,
 * getAuthTokenByToken and deleteAuthToken accept either a security manager or the token's own
 * user, while listing all tokens and expiry cleanup require security-management rights.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.util.HibernateTableFilter;
import com.torrotix.commons.web.util.TableFilter;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.security.token.VerbToUrl;

import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate AuthToken implementation of {@link AuthTokenFactory}.
 */
public class HibernateAuthTokenFactory extends HibernateBaseFactory implements AuthTokenFactory {

    /** Logger */
    private static final Logger log =
        Logger.getLogger(HibernateAuthTokenFactory.class);


    /**
     * @see com.torrotix.security.persistence.AuthTokenFactory#createAuthToken(
     *      com.torrotix.security.SecurityUser, long, java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    @Override
    public AuthToken createAuthToken(SecurityUser user,
            long expiration, String description, String sysUser, String host)
            throws AirSecurityException {
        // Delegates with a null verb-to-URL collection, so this overload also builds and saves the
        // token; what a null collection means is left to the AuthToken constructor.
        return createAuthToken(user, expiration, description, sysUser, host, null);
    }

    @Override
    public AuthToken createAuthToken(SecurityUser user,
            long expiration, String description, String sysUser,
            String host, Collection<VerbToUrl> verbToUrls) {
        // Building and saving are separate steps so a token can also be created only in memory;
        // here they run back to back, and both steps repeat the same permission check on the
        // token's user.
        AuthToken token = createTransientAuthToken(user, expiration, description, sysUser, host, verbToUrls);
        persistTransientAuthToken(token);
        return token;
    }

    @Override
    public AuthToken createTransientAuthToken(SecurityUser user,
            long expiration, String description, String sysUser,
            String host, Collection<VerbToUrl> verbToUrls)
            throws AirSecurityException {
        // We check if the current user is allowed to manage security or creating
        // token for himself
        new SecurityHelper().
            assertCurrentUserCanManageSecurityOrIsUser(user);

        SecurityConfiguration secConfig = SecurityConfiguration.getInstance();
        // System users are refused even when the caller has security-management rights, because
        // this check runs after the permission check has passed.
        if (secConfig.isSystemUserId(user.getId())) {
            throw new AirSecurityException(
                    "Cannot create authentication tokens for system users");
        }

        AuthToken token = null;
        // The constructor can fail with a GeneralSecurityException or a JSONException; both are
        // wrapped in AirSecurityException with the same message, so callers see a single exception
        // type.
        try {
            token = new AuthToken(user, expiration,
                    description, sysUser, host, verbToUrls);
        }
        catch (GeneralSecurityException e) {
            throw new AirSecurityException("Error creating auth token", e);
        }
        catch (JSONException e) {
            throw new AirSecurityException("Error creating auth token", e);
        }
        return token;
    }


    @Override
    public void persistTransientAuthToken(AuthToken token)
            throws AirSecurityException {
        // We check if the current user is allowed to manage security or creating
        // token for himself
        new SecurityHelper().
            assertCurrentUserCanManageSecurityOrIsUser(token.getUser());

        // The permission check above is repeated here because the token may have been built by
        // another caller; save attaches it to the current session.
        getSession().save(token);
    }


    /**
     * @see com.torrotix.security.persistence.AuthTokenFactory#deleteAuthToken(com.torrotix.security.AuthToken)
     */
    @Override
    public void deleteAuthToken(AuthToken token)
            throws AirSecurityException {
        // We check if the current user is allowed to manage security or owns
        // the token
        new SecurityHelper().
            assertCurrentUserCanManageSecurityOrIsUser(token.getUser());

        getSession().delete(token);
    }


    /**
     * @see com.torrotix.security.persistence.AuthTokenFactory#deleteAuthTokenByToken(java.lang.String)
     */
    @Override
    public void deleteAuthTokenByToken(String tokenString)
            throws AirSecurityException {
        // An unknown token string, or one whose hashing fails, yields null here, and the method
        // then returns without error.
        AuthToken token = getAuthTokenByToken(tokenString);
        if (token != null) {
            deleteAuthToken(token);
        }
    }


    /**
     * @see com.torrotix.security.persistence.AuthTokenFactory#deleteExpiredAuthTokens()
     */
    @Override
    public void deleteExpiredAuthTokens() throws AirSecurityException {
        new SecurityHelper().
            assertCurrentUserCanManageSecurity();

        // A single bulk HQL delete removes every row whose expiration, in epoch milliseconds, is
        // before now; token instances already loaded in the session are not updated by it.
        Query deleteQuery = getSession().
                createQuery("delete from AuthToken where expiration < :now");
        deleteQuery.setParameter("now", System.currentTimeMillis());
        deleteQuery.executeUpdate();
    }

    /**
     * @see com.torrotix.security.persistence.AuthTokenFactory#
     *      deleteExpiredAuthTokenBatch()
     */
    @Override
    public int deleteExpiredAuthTokenBatch() throws AirSecurityException {
        new SecurityHelper().
            assertCurrentUserCanManageSecurity();

        // Only ids are selected, ordered so that successive batches walk the expired rows in a
        // stable order.
        Query selectQuery = getSession().
                createQuery("select id from AuthToken where " +
                            "expiration < :now order by id");
        selectQuery.setParameter("now", System.currentTimeMillis());
        // Caps each call at 1000 rows; with 2500 expired tokens and each batch committed in
        // between, successive calls return 1000, 1000, 500 and then 0, so a caller can loop until
        // the result is 0.
        selectQuery.setMaxResults(1000);
        List<String> ids = selectQuery.list();
        for (String id : ids) {
            // Each row is reloaded with LockOptions.UPGRADE, a pessimistic row lock, so a
            // concurrent cleaner waits on the row; a null means the row was gone by the time of
            // this fetch.
            AuthToken authToken = (AuthToken) getSession().
                    get(AuthToken.class, id, LockOptions.UPGRADE);
            if (authToken != null) {
                getSession().delete(authToken);
            }
        }

        // Returns the number of ids selected, which also counts any row that was already gone when
        // fetched.
        return ids.size();
    }

    /**
     * @see com.torrotix.security.persistence.AuthTokenFactory#getAllAuthTokens()
     */
    @Override
    public List<AuthToken> getAllAuthTokens() throws AirSecurityException {
        new SecurityHelper().
            assertCurrentUserCanManageSecurity();

        // DISTINCT_ROOT_ENTITY collapses repeated tokens that joined collections can produce in
        // the result rows.
        Criteria criteria = getSession().createCriteria(AuthToken.class).
            setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return criteria.list();
    }


    /**
     * @see com.torrotix.security.persistence.AuthTokenFactory#getAuthTokenById(java.lang.String)
     */
    @Override
    public AuthToken getAuthTokenById(String id) {
        // A null id fails at once with NullPointerException instead of reaching the session.
        if (id == null) {
            throw new NullPointerException("id");
        }

        // The permission check can only run after loading, because the owning user is known only
        // from the token; an unknown id returns null without any check.
        AuthToken token = (AuthToken) getSession().
                get(AuthToken.class, id);
        // we want to check user security on just this one token at hand
        if (token != null) {
            SecurityUser user = token.getUser();
            new SecurityHelper().
                assertCurrentUserCanManageSecurityOrIsUser(user);
        }
        return token;
    }


    /**
     * @param tokenString The raw token string.
     * @return The security token, or null if not found.
     * @see com.torrotix.security.persistence.AuthTokenFactory#getAuthTokenByToken(java.lang.String)
     */
    @Override
    public AuthToken getAuthTokenByToken(String tokenString) {
        String hashedToken = null;
        try {
            // Tokens are stored only as hashes, so the raw string is hashed and the query matches
            // on the hash.
            hashedToken = AuthToken.hash(tokenString);
        }
        catch (GeneralSecurityException e) {
            // A hashing failure is only logged; hashedToken stays null, the query is skipped and
            // the method returns null as if the token were not found.
            log.error("Error retrieving auth token", e);
        }

        AuthToken token = null;
        if (hashedToken != null) {
            Criteria criteria = getSession().createCriteria(AuthToken.class);
            criteria.add(Restrictions.eq("hash", hashedToken)); // NON-NLS
            // Limiting the query to one row keeps uniqueResult from throwing when more than one
            // token shares the hash.
            criteria.setMaxResults(1);
            token = (AuthToken) criteria.uniqueResult();
            // we want to check user security on just this one token at hand
            if (token != null) {
                // As in getAuthTokenById, a found token is returned only if the caller manages
                // security or is the token's user.
                SecurityUser user = token.getUser();
                new SecurityHelper().
                    assertCurrentUserCanManageSecurityOrIsUser(user);
            }
        }
        return token;
    }


    @Override
    public QueryResult<AuthToken> getAuthTokensByFilter(TableFilter filter) {
        // The TableFilter is wrapped for AuthToken; the wrapper builds the Criteria and then
        // produces the QueryResult from it, and this method makes no permission check.
        HibernateTableFilter<AuthToken> hibFilter =
                new HibernateTableFilter<AuthToken>(filter,
                                                          AuthToken.class);
        Criteria criteria = hibFilter.createCriteria();
        return hibFilter.getResult(criteria);
    }


    @Override
    public AuthToken getTokenForUserAndDescription(SecurityUser user, String description) {
        Criteria criteria = getSession().createCriteria(AuthToken.class);
        criteria.add(Restrictions.eq("user", user));
        criteria.add(Restrictions.eq("description", description));
        // Only tokens whose expiration is later than the current time in milliseconds match, so an
        // expired token with the same user and description gives null; if several live tokens
        // match, one of them is returned.
        criteria.add(Restrictions.gt("expiration", System.currentTimeMillis()));
        criteria.setMaxResults(1);

        return (AuthToken) criteria.uniqueResult();
    }
}
