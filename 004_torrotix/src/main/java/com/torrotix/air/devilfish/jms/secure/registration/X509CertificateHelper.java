package com.torrotix.air.devilfish.jms.secure.registration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Formatter;

/**
 * Descriptions of a certificate for people to compare.
 */
public class X509CertificateHelper {

    private final X509Certificate certificate;

    public X509CertificateHelper(X509Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * @return the MD5 digest of the encoded public key as colon-separated upper-case hex, e.g.
     *      "3F:A0:...", or null when there is no certificate
     */
    public String getMD5PublicKeyFingerPrint() {
        if (certificate == null) {
            return null;
        }
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(certificate.getPublicKey().getEncoded());
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (Formatter fmt = new Formatter()) {
            for (byte b : digest) {
                fmt.format(":%02X", b);
            }
            return fmt.toString().substring(1);
        }
    }
}
