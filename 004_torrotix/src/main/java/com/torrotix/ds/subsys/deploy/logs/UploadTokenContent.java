/*
 * Holds a reference ID and an optional credentials hash, and converts them to and from UTF-8 bytes
 * of the form referenceId|base64url(hash), or just referenceId when there is no hash.
 */
package com.torrotix.ds.subsys.deploy.logs;

import com.torrotix.air.securedata.Base64URLCodec;
import com.torrotix.commons.util.IO;

public class UploadTokenContent {
    private String referenceId;
    private byte[] credentialsHash;

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        // Forbidding '|' keeps the first pipe an unambiguous separator when fromBytes splits the
        // text.
        if (referenceId.indexOf('|') != -1) {
            throw new IllegalArgumentException("referenceId contains '|' character");
        }

        this.referenceId = referenceId;
    }

    public byte[] getCredentialsHash() {
        return credentialsHash;
    }

    public void setCredentialsHash(byte[] credentialsHash) {
        this.credentialsHash = credentialsHash;
    }

    public byte[] toBytes() {
        if (getCredentialsHash() != null) {
            String hash = new Base64URLCodec().encodeToString(getCredentialsHash());

            return (getReferenceId() + "|" + hash).getBytes(IO.utf8());
        }
        else {

            return getReferenceId().getBytes(IO.utf8());
        }
    }

    /**
     * Splits at the first '|' only and decodes everything after it as the hash; text with no pipe
     * sets only the reference ID and leaves any earlier hash unchanged.
     */
    public void fromBytes(byte[] bytes) {
        String s = new String(bytes, IO.utf8());
        int pipe = s.indexOf('|');

        if (pipe != -1) {
            setReferenceId(s.substring(0, pipe));

            String hash = s.substring(pipe + 1);

            setCredentialsHash(new Base64URLCodec().decodeFromString(hash));
        }
        else {
            setReferenceId(s);
        }
    }
}
