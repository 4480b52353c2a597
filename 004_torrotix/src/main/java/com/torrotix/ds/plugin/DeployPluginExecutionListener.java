/*
 * Queues a plugin's authentication token for deletion once the plugin command completes, fails or
 * is cancelled. Each of those three callbacks runs one private routine, which does nothing for a
 * null token. Otherwise it opens a transaction, acts as the admin user while handing the token to
 * the cleanup manager, then commits.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.devilfish.apps.plugin.PluginExecutionListener;
import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.token.AuthTokenCleanupManager;

import java.util.Properties;

/**
 * Deletes the authentication token when the plugin has been fully executed,
 * cancelled or failed.
 */
public abstract class DeployPluginExecutionListener
        implements PluginExecutionListener {

    private static final long serialVersionUID = 7810241480136896084L;

    /**
     * May be null, in which case no cleanup is attempted.
     */
    protected String authToken;

    public DeployPluginExecutionListener(
            String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    @Override
    public void pluginCommandCancelled(SaDialogue dialogue, Properties response) {
        deleteAuthToken();
    }

    @Override
    public void pluginCommandCompleted(SaDialogue dialogue, Properties response) {
        deleteAuthToken();
    }

    /**
     * An exec acknowledgement leaves the token in place, so it can still be used.
     */
    @Override
    public void pluginCommandExecAckReceived(SaDialogue dialogue) {
    }

    @Override
    public void pluginCommandFailed(SaDialogue dialogue, Properties response) {
        deleteAuthToken();
    }

    private void deleteAuthToken() {
        // delete the authToken for plugins that have fully executed,
        // failed or cancelled
        if (authToken != null) {
            TxManager txman = UDTxManagerLookup.get();
            txman.forceBegin();
            try {
                try {
                    // The user is reset to null in the inner finally, before the commit, even if
                    // queuing throws.
                    UserLookup.setUser(UserLookup.getAdminUser());
                    AuthTokenCleanupManager.getInstance()
                            .addAuthTokenToDelete(authToken);
                }
                finally {
                    UserLookup.setUser(null);
                }
                // The commit is skipped if queuing throws, but forceEnd below still runs.
                txman.commit();
            }
            finally {
                txman.forceEnd();
            }
        }
    }
}
