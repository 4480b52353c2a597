/*
 * Pairs an X.509 certificate with its key pair and, for TLS, builds a KeyManagerFactory from them.
 * It does this through a fresh in-memory JKS key store that holds one private-key entry.
 */
package com.torrotix.air.devilfish.jms.secure.registration;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;

/**
 * A certificate with the key pair whose public key it carries: an identity for TLS.
 */
public class CertificateKeyPair {

    private final X509Certificate certificate;
    private final KeyPair keyPair;

    public CertificateKeyPair(X509Certificate certificate, KeyPair keyPair) {
        certificate.getClass();
        keyPair.getClass();

        this.certificate = certificate;
        this.keyPair = keyPair;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    /**
     * @return key managers that present this certificate and key
     */
    public KeyManagerFactory getKeyManagerFactory() throws GeneralSecurityException {
        // An empty password protects the in-memory entry; the same array must reach both
        // setKeyEntry and kmf.init, or the key cannot be recovered.
        char[] password = new char[0];
        KeyStore ks = KeyStore.getInstance("JKS");
        try {
            // Loading from null makes an empty, usable key store; setKeyEntry throws
            // KeyStoreException on a store that was never loaded.
            ks.load(null, null);
        }
        catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
        // The chain holds only this certificate, so the key managers present it alone, with no
        // issuing certificates.
        ks.setKeyEntry("key", keyPair.getPrivate(), password, new Certificate[] { certificate });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        return kmf;
    }
}
