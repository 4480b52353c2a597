package com.torrotix.air.securedata;

import com.torrotix.commons.util.crypto.SecureEquals;
import com.torrotix.commons.util.crypto.SecureRandomHelper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals and opens envelope bodies with one secret: the body is encrypted (AES/CBC) and the suite,
 * timestamp, IV and cipher text are authenticated with an HMAC. The encryption and MAC keys are
 * derived from the secret, so one secret serves both.
 * <p>
 * A suite is written "&lt;cipher&gt;:&lt;key bits&gt;-HMAC:&lt;hash&gt;", for example
 * "AES:128-HMAC:SHA256".
 */
public class EnvelopeCodec {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String cryptoSuite;
        private long maxTimestampSkew;
        private SecretContainer secret;

        private Builder() {
        }

        public Builder setCryptoSuite(String cryptoSuite) {
            this.cryptoSuite = cryptoSuite;
            return this;
        }

        /**
         * @param maxTimestampSkew the largest difference, in milliseconds, between an envelope's
         *        timestamp and the time it is opened; 0 turns the check off
         */
        public Builder setMaxTimestampSkew(long maxTimestampSkew) {
            this.maxTimestampSkew = maxTimestampSkew;
            return this;
        }

        public Builder setSecret(SecretContainer secret) {
            this.secret = secret;
            return this;
        }

        /**
         * @throws NoSuchAlgorithmException if the suite is missing or not understood
         * @throws SecretUnavailableException if there is no secret or it is empty
         */
        public EnvelopeCodec build() throws GeneralSecurityException {
            if (secret == null) {
                throw new SecretUnavailableException("No secret given");
            }
            byte[] secretBytes = secret.getSecret();
            if (secretBytes == null || secretBytes.length == 0) {
                throw new SecretUnavailableException("The secret is empty");
            }
            return new EnvelopeCodec(cryptoSuite, maxTimestampSkew, secretBytes);
        }
    }

    private static final int IV_LENGTH = 16;

    private final String suite;
    private final long maxTimestampSkew;
    private final String cipherName;
    private final String macName;
    private final SecretKeySpec encKey;
    private final SecretKeySpec macKey;

    private EnvelopeCodec(String suite, long maxTimestampSkew, byte[] secret)
            throws GeneralSecurityException {
        this.suite = suite;
        this.maxTimestampSkew = maxTimestampSkew;

        String[] parts = suite == null ? new String[0] : suite.split("-");
        String[] cipherPart = parts.length == 2 ? parts[0].split(":") : new String[0];
        String[] macPart = parts.length == 2 ? parts[1].split(":") : new String[0];
        if (cipherPart.length != 2 || macPart.length != 2 || !"AES".equals(cipherPart[0])
                || !"HMAC".equals(macPart[0])) {
            throw new NoSuchAlgorithmException("Unsupported crypto suite: " + suite);
        }
        int keyBits;
        try {
            keyBits = Integer.parseInt(cipherPart[1]);
        }
        catch (NumberFormatException e) {
            throw new NoSuchAlgorithmException("Unsupported crypto suite: " + suite);
        }
        if (keyBits != 128 && keyBits != 192 && keyBits != 256) {
            throw new NoSuchAlgorithmException("Unsupported key length: " + suite);
        }
        this.cipherName = "AES/CBC/PKCS5Padding";
        this.macName = "Hmac" + macPart[1];

        // fails with NoSuchAlgorithmException for a hash the platform does not have
        Mac derive = Mac.getInstance(macName);
        derive.init(new SecretKeySpec(secret, macName));
        byte[] encBytes = derive.doFinal("enc".getBytes(StandardCharsets.UTF_8));
        if (encBytes.length < keyBits / Byte.SIZE) {
            throw new NoSuchAlgorithmException("Hash too short for the key length: " + suite);
        }
        this.encKey = new SecretKeySpec(Arrays.copyOf(encBytes, keyBits / Byte.SIZE), "AES");
        this.macKey = new SecretKeySpec(derive.doFinal("mac".getBytes(StandardCharsets.UTF_8)), macName);
    }

    /**
     * Encrypts the envelope's body in place and fills in its header and MAC.
     */
    public void encodeBody(Envelope env) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        SecureRandomHelper.getSecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(cipherName);
        cipher.init(Cipher.ENCRYPT_MODE, encKey, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(env.getBody());

        Envelope.Header header = env.getHeader();
        header.setCryptoSuite(suite);
        header.setInitializationVector(iv);
        header.setTimestamp(System.currentTimeMillis());
        env.setBody(encrypted);
        env.setHMAC(mac(header, encrypted));
    }

    /**
     * Checks the envelope's MAC and timestamp and decrypts its body in place.
     *
     * @throws SignatureException if the envelope was not sealed with this secret and suite, was
     *         changed, or is too old or too new
     */
    public void decodeBody(Envelope env) throws GeneralSecurityException {
        Envelope.Header header = env.getHeader();
        if (!suite.equals(header.getCryptoSuite())) {
            throw new NoSuchAlgorithmException("Envelope crypto suite " + header.getCryptoSuite()
                + " does not match " + suite);
        }
        if (env.getBody() == null || env.getHMAC() == null || header.getInitializationVector() == null) {
            throw new SignatureException("Incomplete envelope");
        }
        if (!SecureEquals.secureEquals(mac(header, env.getBody()), env.getHMAC())) {
            throw new SignatureException("Envelope MAC does not match");
        }
        if (maxTimestampSkew > 0
                && Math.abs(System.currentTimeMillis() - header.getTimestamp()) > maxTimestampSkew) {
            throw new SignatureException("Envelope timestamp is out of range");
        }

        Cipher cipher = Cipher.getInstance(cipherName);
        cipher.init(Cipher.DECRYPT_MODE, encKey, new IvParameterSpec(header.getInitializationVector()));
        env.setBody(cipher.doFinal(env.getBody()));
    }

    private byte[] mac(Envelope.Header header, byte[] body) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(macName);
        mac.init(macKey);
        mac.update(suite.getBytes(StandardCharsets.UTF_8));
        mac.update(ByteBuffer.allocate(Long.BYTES).putLong(header.getTimestamp()).array());
        mac.update(header.getInitializationVector());
        return mac.doFinal(body);
    }
}
