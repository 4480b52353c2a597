package com.torrotix.air.net;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Keys and trust from one key store file: the server's key pair, and the certificates of the peers
 * it trusts. The key store is read when first asked for, so a server without TLS connectors
 * never needs one. A file ending in .p12 or .pfx is read as PKCS12, any other as JKS.
 */
public class SocketFactoryStrategySecure implements SocketFactoryStrategy {

    private final String keystorePath;
    private final String keystorePasswordCrypt;
    private final boolean mutualAuth;
    private KeyStore keyStore;

    /**
     * @param keystorePasswordCrypt the key store's password, encrypted as CryptStringUtil does
     *        (text that is not encrypted is used as it is)
     */
    public SocketFactoryStrategySecure(String keystorePath, String keystorePasswordCrypt, boolean mutualAuth) {
        this.keystorePath = keystorePath;
        this.keystorePasswordCrypt = keystorePasswordCrypt;
        this.mutualAuth = mutualAuth;
    }

    public KeyManager[] getKeyManagers() throws GeneralSecurityException, IOException {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(getKeyStore(), getPassword());
        return factory.getKeyManagers();
    }

    public TrustManager[] getTrustManagers() throws GeneralSecurityException, IOException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(getKeyStore());
        return factory.getTrustManagers();
    }

    public boolean isMutualAuth() {
        return mutualAuth;
    }

    private synchronized KeyStore getKeyStore() throws GeneralSecurityException, IOException {
        if (keyStore == null) {
            if (keystorePath == null) {
                throw new IOException("No key store configured");
            }
            String lower = keystorePath.toLowerCase();
            KeyStore store = KeyStore.getInstance(lower.endsWith(".p12") || lower.endsWith(".pfx") ? "PKCS12" : "JKS");
            InputStream in = new FileInputStream(keystorePath);
            try {
                store.load(in, getPassword());
            }
            finally {
                in.close();
            }
            keyStore = store;
        }
        return keyStore;
    }

    private char[] getPassword() throws GeneralSecurityException {
        String password = CryptStringUtil.decrypt(keystorePasswordCrypt);
        return password == null ? null : password.toCharArray();
    }
}
