/*
 * Timer task that deletes expired auth tokens in batches as the system user, commits each batch in
 * its own transaction, and switches to the nobody user afterwards.
 */
package com.torrotix.security.token;

import com.torrotix.ds.security.UserLookup;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.security.persistence.hibernate.HibernateTransactionUtil;

import java.util.TimerTask;

import org.apache.log4j.Logger;

public class AuthTokenCleanupTask extends TimerTask {
    private static final Logger log = Logger.getLogger(AuthTokenCleanupTask.class);

    @Override
    public void run() {
        HibernateTransactionUtil.beginTransaction();
        AuthTokenFactory authTokenFactory = SecurityConfiguration.getAuthTokenFactory();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                // Each non-empty batch is committed and a fresh transaction opened, so batches
                // already deleted stay committed if a later one fails.
                while (authTokenFactory.deleteExpiredAuthTokenBatch() > 0) {
                    HibernateTransactionUtil.commitTransaction();
                    HibernateTransactionUtil.endTransaction();
                    HibernateTransactionUtil.beginTransaction();
                }
            } catch (Exception e) {
                // The exception is logged and not rethrown, because an exception escaping a
                // TimerTask would stop the timer thread and end all later cleanups.
                log.error("Error deleting expired auth tokens", e);
            } finally {
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
            // Commits the transaction left open after the last batch or after the error.
            HibernateTransactionUtil.commitTransaction();
        } finally {
            HibernateTransactionUtil.endTransaction();
        }
    }
}
