package com.torrotix.air.devilfish.agentcomm;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import org.apache.log4j.Logger;

/**
 * Checks and updates one public key pin. A peer passes the check when the public key of the
 * certificate it presents equals the pinned key; a renewed certificate with the same key passes.
 * With checking disabled every check passes, but a missing pin is still recorded.
 */
public class PublicKeyPinHelper {
    private static final Logger log = Logger.getLogger(PublicKeyPinHelper.class);

    private static final String PEM_BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String PEM_END = "-----END CERTIFICATE-----";

    private final PublicKeyPin pin;
    private final boolean checkEnabled;

    public PublicKeyPinHelper(PublicKeyPin pin, boolean checkEnabled) {
        pin.getClass();

        this.pin = pin;
        this.checkEnabled = checkEnabled;
    }

    /**
     * @return the pinned certificate, or null when nothing is pinned
     */
    public X509Certificate getCertificate() throws CertificateException {
        String pem = pin.getPinnedPublicKeyCertificate();
        if (pem == null || pem.trim().isEmpty()) {
            return null;
        }
        return decode(pem);
    }

    /**
     * True when the certificate's public key equals the pinned key. Nothing pinned fails the
     * check. The pin is not changed.
     */
    public boolean checkPinnedPublicKey(X509Certificate cert) throws CertificateException {
        if (!checkEnabled) {
            return true;
        }
        X509Certificate pinned = getCertificate();
        if (pinned == null) {
            log.error("No public key is pinned: subject=" + cert.getSubjectX500Principal());
            return false;
        }
        boolean match = sameKey(pinned, cert);
        if (!match) {
            log.error("Public key does not match the pinned public key: subject="
                    + cert.getSubjectX500Principal());
        }
        return match;
    }

    /**
     * Pins the certificate when nothing is pinned yet (first use wins) and passes. Otherwise
     * passes only when the key matches; a matching key with a new certificate updates the pinned
     * certificate.
     */
    public boolean checkOrSetPinnedPublicKeyAndCertificate(X509Certificate cert) throws CertificateException {
        X509Certificate pinned = getCertificate();
        if (pinned == null) {
            replacePinnedPublicKeyAndCertificate(cert);
            return true;
        }
        if (sameKey(pinned, cert)) {
            if (!Arrays.equals(pinned.getEncoded(), cert.getEncoded())) {
                pin.setPinnedPublicKeyCertificate(encode(cert));
                pin.setPinnedPublicKeyCertificateModifiedDate(System.currentTimeMillis());
            }
            return true;
        }
        if (!checkEnabled) {
            return true;
        }
        log.error("Public key does not match the pinned public key: subject="
                + cert.getSubjectX500Principal());
        return false;
    }

    /**
     * Pins the certificate and its key whatever was pinned before. Only the dates of what
     * actually changed are moved to now.
     */
    public void replacePinnedPublicKeyAndCertificate(X509Certificate cert) throws CertificateException {
        X509Certificate pinned = getCertificate();
        long now = System.currentTimeMillis();
        if (pinned == null || !sameKey(pinned, cert)) {
            pin.setPinnedPublicKeyModifiedDate(now);
        }
        if (pinned == null || !Arrays.equals(pinned.getEncoded(), cert.getEncoded())) {
            pin.setPinnedPublicKeyCertificate(encode(cert));
            pin.setPinnedPublicKeyCertificateModifiedDate(now);
        }
    }

    private static boolean sameKey(X509Certificate a, X509Certificate b) {
        return Arrays.equals(a.getPublicKey().getEncoded(), b.getPublicKey().getEncoded());
    }

    /**
     * PEM text of a certificate, with base64 lines of 64 characters.
     */
    static String encode(X509Certificate cert) throws CertificateEncodingException {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(cert.getEncoded());
        return PEM_BEGIN + "\n" + body + "\n" + PEM_END + "\n";
    }

    static X509Certificate decode(String pem) throws CertificateException {
        String body = pem.replace(PEM_BEGIN, "").replace(PEM_END, "");
        byte[] der;
        try {
            der = Base64.getMimeDecoder().decode(body);
        }
        catch (IllegalArgumentException e) {
            throw new CertificateException("invalid pinned certificate text", e);
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }
}
