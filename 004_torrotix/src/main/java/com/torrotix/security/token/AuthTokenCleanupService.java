/*
 * Periodically deletes expired auth tokens: start() schedules an AuthTokenCleanupTask on a daemon
 * Timer, with both the first delay and the repeat interval read from system properties, and stop()
 * cancels that timer.
 */
package com.torrotix.security.token;

import java.util.Timer;

public class AuthTokenCleanupService {
    public static final String TOKEN_CHECK_PERIOD_PROPERTY =
            "com.torrotix.security.token.AuthTokenCleanupService.checkPeriod";

    public static final String UD_TOKEN_CHECK_PERIOD_PROPERTY =
            "com.torrotix.ds.security.auth_token.DeleteExpiredAuthTokensService.checkPeriod";

    final Timer timer = new Timer("DeleteExpiredAuthTokens", true);

    public void start() {
        timer.scheduleAtFixedRate(new AuthTokenCleanupTask(),
                getCheckPeriod(), getCheckPeriod());
    }

    public void stop() {
        timer.cancel();
    }

    /**
     * Milliseconds; the first property wins, then the second, then 60000 (one minute).
     */
    private long getCheckPeriod() {
        return Long.getLong(
                TOKEN_CHECK_PERIOD_PROPERTY, Long.getLong(UD_TOKEN_CHECK_PERIOD_PROPERTY, 60 * 1000));
    }
}
