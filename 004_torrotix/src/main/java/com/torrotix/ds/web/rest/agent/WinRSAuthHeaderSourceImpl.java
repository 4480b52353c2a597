/*
 * Holds one auth token and turns it into an HTTP Basic Authorization header for plugin log
 * uploads; destroyTokens deletes that token from the token store in its own transaction.
 * WinRSUploadUrlSourceImpl hashes the same header into the upload URL.
 */
package com.torrotix.ds.web.rest.agent;

import com.torrotix.air.devilfish.apps.plugin.PluginCommandLogUpload;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityConfiguration;

import java.io.Serializable;

import org.apache.commons.codec.binary.Base64;

/**
 * Supplies a Basic auth header built from a single auth token
 */
class WinRSAuthHeaderSourceImpl implements PluginCommandLogUpload.AuthHeaderSource, Serializable {

    private static final long serialVersionUID = 1L;

    private String authToken;

    WinRSAuthHeaderSourceImpl(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public String getHeaderName() {
        return "Authorization";
    }

    @Override
    public synchronized String getHeaderValue() {
        // A token t yields "Basic " followed by the Base64 of the UTF-8 bytes of
        // "PasswordIsAuthToken:t".
        return "Basic " + new Base64().encodeAsString(("PasswordIsAuthToken:" + authToken).getBytes(IO.utf8()));
    }

    @Override
    public synchronized void destroyTokens() {
        TxManager txman = UDTxManagerLookup.get();

        txman.begin();
        try {
            SecurityConfiguration.getAuthTokenFactory().deleteAuthTokenByToken(authToken);
            txman.commit();
        }
        finally {
            // Runs even when the delete or the commit throws.
            txman.end();
        }
    }
}
