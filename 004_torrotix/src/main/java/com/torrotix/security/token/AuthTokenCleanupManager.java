package com.torrotix.security.token;

import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;

import org.apache.log4j.Logger;

/**
 * Retires the auth tokens that the server handed out for one piece of work (a plugin step, a
 * discovery run) once that work has ended. A token given here expires at once, so it no longer
 * authenticates anything, and the periodic cleanup (AuthTokenCleanupService) deletes it with the
 * other expired tokens.
 */
public class AuthTokenCleanupManager {
    private static final Logger log = Logger.getLogger(AuthTokenCleanupManager.class);

    private static final AuthTokenCleanupManager instance = new AuthTokenCleanupManager();

    public static AuthTokenCleanupManager getInstance() {
        return instance;
    }

    private AuthTokenCleanupManager() {
    }

    /**
     * Expires the token with the given value in the caller's transaction. The caller must be a
     * user allowed to manage the token (its owner or a security administrator). An unknown token
     * is ignored.
     *
     * @param token the raw token value
     */
    public void addAuthTokenToDelete(String token) {
        AuthToken authToken = SecurityConfiguration.getAuthTokenFactory().getAuthTokenByToken(token);
        if (authToken != null) {
            long now = System.currentTimeMillis();
            if (authToken.getExpiration() == null || authToken.getExpiration() >= now) {
                // isExpired is strict, so the token is set to have ended a millisecond ago
                authToken.setExpiration(now - 1);
            }
        }
        else if (log.isDebugEnabled()) {
            log.debug("No auth token to delete for the given value");
        }
    }
}
