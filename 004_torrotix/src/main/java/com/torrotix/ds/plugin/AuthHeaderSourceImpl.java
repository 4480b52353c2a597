/*
 * Supplies an HTTP Authorization header for plugin command log uploads, built from an auth token
 * minted for one user. getHeaderValue caches the header and mints a new one-hour token once half
 * of the current token's lifetime has passed, recording each token string it creates.
 * destroyTokens later deletes every recorded token. Both methods are synchronized on the instance,
 * and each runs its token work in its own transaction while the current user is switched to the
 * system user and afterwards set to the nobody user.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.devilfish.apps.plugin.PluginCommandLogUpload;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

class AuthHeaderSourceImpl implements PluginCommandLogUpload.AuthHeaderSource, Serializable {

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;
    
    /**
     * Id of the user the tokens are created for, resolved to a user object on every refresh.
     */
    private String userId;
    
    /**
     * Cached header value; it is null until the first call, which forces a token to be created.
     */
    private String headerToken;
    
    // in milliseconds
    private long expiration;
    
    /**
     * Every token string created by this instance, kept so destroyTokens can delete them all.
     */
    private List<String> tokens;
    
    /**
     * Constructor
     */
    AuthHeaderSourceImpl(String userId) {
        this.userId = userId;
        tokens = new ArrayList<String>();
    }
    
    /**
     * @see com.torrotix.air.devilfish.apps.plugin.PluginCommandLogUpload.AuthHeaderSource#getHeaderName()
     */
    public String getHeaderName() {
        return "Authorization";
    }

    /**
     * @see com.torrotix.air.devilfish.apps.plugin.PluginCommandLogUpload.AuthHeaderSource#getHeaderValue()
     */
    public synchronized String getHeaderValue() {
        // refresh the token if it's within half its lifetime
        long duration = 1000 * 60 * 60; // 1 hour
        long now = System.currentTimeMillis();
        
        // Example: a token made at now=0 expires at 3,600,000 ms; from 1,800,000 ms on, now >=
        // 3,600,000 - 1,800,000 holds and a new token is minted. On the first call, expiration is
        // still 0 but the null header already triggers creation.
        if (headerToken == null || now >= (this.expiration - (duration / 2))) {
            
            // get a new token
            long expiration = now + duration; 
            TxManager txman = UDTxManagerLookup.get();
            txman.begin();
            AuthToken token;

            try {
                // Token creation runs as the system user; the finally block then sets the nobody
                // user, not whichever user was current before.
                UserLookup.setUser(UserLookup.getSystemUser());
                try {
                    token = SecurityConfiguration.getAuthTokenFactory().createAuthToken(
                        SecurityConfiguration.getUserFactory().getUserById(userId), 
                        expiration, 
                        "Log upload token",
                        null, null);
                }
                finally {
                    UserLookup.setUser(UserLookup.getNobodyUser());
                }
                
                // The new token is committed first; a fresh transaction is then opened and
                // committed around recording it, and end() in the finally closes any transaction
                // left open if a step throws.
                txman.commitAndBegin();
                tokens.add(token.getToken());
                txman.commit();
            }
            finally {
                txman.end();
            }
            
            // The credential is the token prefixed with "PasswordIsAuthToken:", encoded as UTF-8
            // bytes and Base64, and sent under the Basic scheme.
            String tokenString = "PasswordIsAuthToken:" + token.getToken();
            headerToken = "Basic " + new Base64().encodeAsString(tokenString.getBytes(IO.utf8()));
            
            // The expiration field is set only after the header is built, so a failure above
            // leaves the previous header and expiration in place.
            this.expiration = expiration;
        }
        
        // return the current token
        return headerToken;
    }

    /**
     * Destroy the tokens created by this header source
     */
    public synchronized void destroyTokens() {
        // Deletes all recorded tokens in a single transaction as the system user; if any delete
        // throws, commit is skipped and end() still closes the transaction.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                for (String token : tokens) {
                    SecurityConfiguration.getAuthTokenFactory().deleteAuthTokenByToken(token);
                }
            }
            finally {
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            
            txman.commit();
        }
        finally {
            txman.end();
        }
    }
}
