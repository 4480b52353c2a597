/*
 * Issues and reads opaque upload tokens by sealing the bytes of an UploadTokenContent in a
 * secure-data Envelope under the secret named by secretAlias. A token is five base64url parts
 * joined by dots: alias bytes in UTF-8, ciphertext, an 8-byte timestamp, IV and MAC. encrypt
 * builds an EnvelopeCodec, encodes, and hands the envelope fields to buildToken; decrypt splits
 * that string in the same order and rebuilds the envelope before decoding. Both paths look up the
 * secret on every call and share one suite and skew setting, so a change to either must be made in
 * both.
 */
package com.torrotix.ds.subsys.deploy.logs;

import com.torrotix.air.securedata.Base64URLCodec;
import com.torrotix.air.securedata.Envelope;
import com.torrotix.air.securedata.EnvelopeCodec;
import com.torrotix.air.securedata.SecretContainer;
import com.torrotix.air.securedata.SecretSource;
import com.torrotix.air.securedata.SecretUnavailableException;
import com.torrotix.commons.util.IO;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

public class UploadTokenEngine {

    private static final String SUITE = "AES:128-HMAC:SHA256";
    private static final long DISABLE_SKEW_CHECK  = 0;

    private String secretAlias;
    private SecretSource secretSource;
    private Base64URLCodec base64;

    public UploadTokenEngine(String secretAlias, SecretSource secretSource) {
        this.secretAlias = secretAlias;
        this.secretSource = secretSource;
        this.base64 = new Base64URLCodec();
    }

    /**
     * Fails fast with a RuntimeException when the alias resolves to no container, to null or
     * zero-length secret bytes, or throws SecretUnavailableException; the last case reuses the "no
     * secret" message.
     */
    public void testSecretAlias() {
        SecretContainer secret = secretSource.getSecret(secretAlias);
        if (secret == null) {
            throw new RuntimeException("no secret for alias: " + secretAlias);
        }
        try {
            byte[] bytes = secret.getSecret();
            if (bytes == null || bytes.length == 0) {
                throw new RuntimeException("secret is empty: " + secretAlias);
            }
        }
        catch (SecretUnavailableException e) {
            throw new RuntimeException("no secret for alias: " + secretAlias);
        }
    }

    /**
     * Unlike decodeToken, a GeneralSecurityException from sealing is rethrown unchecked, so
     * callers need no checked handling here.
     */
    public String encodeToken(UploadTokenContent content) {
        try {
            return encrypt(content.toBytes());
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public UploadTokenContent decodeToken(String token)
            throws GeneralSecurityException {
        UploadTokenContent content = new UploadTokenContent();
        // decrypt yields null for a null token or a wrong part count, and that null is passed
        // straight to fromBytes.
        content.fromBytes(decrypt(token));
        return content;
    }

    private byte[] decrypt(String token) throws GeneralSecurityException {
        if (token == null) {
            return null;
        }
        // The URL-safe base64 alphabet has no '.', so splitting on dots recovers exactly the five
        // encoded fields; any other count is rejected.
        String[] parts = token.split("\\.");
        if (parts.length != 5) {
            System.out.println("missing parts");
            return null;
        }

        byte[] keyIdBytes = base64.decodeFromString(parts[0]);
        byte[] encBytes = base64.decodeFromString(parts[1]);
        byte[] timestampBytes = base64.decodeFromString(parts[2]);
        byte[] iv = base64.decodeFromString(parts[3]);
        byte[] macBytes = base64.decodeFromString(parts[4]);

        // The secret is found by secretAlias, not by the key id carried in the token. A token
        // sealed under another alias does not decode here.
        SecretContainer secret = secretSource.getSecret(secretAlias);

        Envelope env = new Envelope(encBytes);
        env.getHeader().setCryptoSuite(SUITE);
        env.getHeader().setInitializationVector(iv);
        // Reads the 8 bytes big-endian, matching buildToken; a timestamp part shorter than 8 bytes
        // raises BufferUnderflowException.
        env.getHeader().setTimestamp(ByteBuffer.wrap(timestampBytes).getLong());
        env.setHMAC(macBytes);

        EnvelopeCodec codec = EnvelopeCodec.builder()
                .setCryptoSuite(SUITE)
                .setMaxTimestampSkew(DISABLE_SKEW_CHECK)
                .setSecret(secret)
                .build();
        // Checks the MAC and decrypts in place, so getBody below returns the plaintext rather than
        // the ciphertext the envelope was built with.
        codec.decodeBody(env);

        return env.getBody();
    }

    private String encrypt(byte[] body) throws GeneralSecurityException {
        SecretContainer secret = secretSource.getSecret(secretAlias);

        Envelope env = new Envelope(body);
        EnvelopeCodec codec = EnvelopeCodec.builder()
                .setCryptoSuite(SUITE)
                .setMaxTimestampSkew(DISABLE_SKEW_CHECK)
                .setSecret(secret)
                .build();
        codec.encodeBody(env);

        // After encodeBody the envelope holds the ciphertext, and its header and MAC hold the
        // timestamp, IV and tag; all are read back here to form the token.
        return buildToken(secretAlias, env.getBody(),
                env.getHeader().getTimestamp(),
                env.getHeader().getInitializationVector(), env.getHMAC());
    }

    private String buildToken(String secretId, byte[] body,
            long timestamp, byte[] iv, byte[] mac) {
        // ByteBuffer writes big-endian by default, so a timestamp of 1 becomes seven zero bytes
        // followed by 0x01, the layout decrypt expects.
        byte[] timestampBytes = new byte[8];
        ByteBuffer.wrap(timestampBytes).putLong(timestamp);
        return base64.encodeToString(secretId.getBytes(IO.utf8()))
                + "."
                + base64.encodeToString(body)
                + "."
                + base64.encodeToString(timestampBytes)
                + "."
                + base64.encodeToString(iv)
                + "."
                + base64.encodeToString(mac);
    }
}
