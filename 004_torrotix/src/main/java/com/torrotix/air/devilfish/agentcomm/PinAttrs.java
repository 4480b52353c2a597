package com.torrotix.air.devilfish.agentcomm;

import io.netty.util.AttributeKey;
import io.netty.util.AttributeMap;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Channel attributes that describe the TLS peer, set by the public key pin handler once the TLS
 * handshake is complete. All are null before that.
 */
public final class PinAttrs {

    public static final AttributeKey<X509Certificate> PeerCertificate =
            AttributeKey.valueOf(PinAttrs.class, "PeerCertificate");

    public static X509Certificate getPeerCertificate(AttributeMap chOrCtx) {
        return chOrCtx.attr(PeerCertificate).get();
    }

    public static void setPeerCertificate(AttributeMap chOrCtx, X509Certificate cert) {
        chOrCtx.attr(PeerCertificate).set(cert);
    }

    /**
     * @return the subject of the peer certificate, or null
     */
    public static X500Principal getPeerIdentity(AttributeMap chOrCtx) {
        X509Certificate cert = getPeerCertificate(chOrCtx);
        return (cert == null) ? null : cert.getSubjectX500Principal();
    }

    /**
     * @return the subject name of the peer certificate, e.g. "CN=ucd-agent-a1", or null
     */
    public static String getPeerName(AttributeMap chOrCtx) {
        X500Principal identity = getPeerIdentity(chOrCtx);
        return (identity == null) ? null : identity.getName();
    }

    public static PublicKey getPeerPublicKey(AttributeMap chOrCtx) {
        X509Certificate cert = getPeerCertificate(chOrCtx);
        return (cert == null) ? null : cert.getPublicKey();
    }

    private PinAttrs() {
    }
}
