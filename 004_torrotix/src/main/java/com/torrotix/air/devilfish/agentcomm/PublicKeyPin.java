package com.torrotix.air.devilfish.agentcomm;

/**
 * Storage of one pinned public key: the certificate that carries the key (PEM text) and the times
 * (epoch milliseconds) at which the key and the certificate were last changed.
 */
public interface PublicKeyPin {
    String getPinnedPublicKeyCertificate();
    void setPinnedPublicKeyCertificate(String pinnedPublicKeyCertificate);

    long getPinnedPublicKeyModifiedDate();
    void setPinnedPublicKeyModifiedDate(long pinnedPublicKeyModifiedDate);

    long getPinnedPublicKeyCertificateModifiedDate();
    void setPinnedPublicKeyCertificateModifiedDate(long pinnedPublicKeyCertificateModifiedDate);
}
