package com.torrotix.air.net;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * Where the server's TLS sockets get their keys and trust from.
 */
public interface SocketFactoryStrategy {

    /**
     * @return the key managers holding the server's own key and certificate
     */
    public KeyManager[] getKeyManagers() throws GeneralSecurityException, IOException;

    /**
     * @return the trust managers that decide which peers are trusted
     */
    public TrustManager[] getTrustManagers() throws GeneralSecurityException, IOException;

    /**
     * @return true if peers must present a trusted certificate of their own
     */
    public boolean isMutualAuth();
}
