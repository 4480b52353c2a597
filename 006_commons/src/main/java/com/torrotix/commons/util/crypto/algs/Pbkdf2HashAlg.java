package com.torrotix.commons.util.crypto.algs;

import com.torrotix.commons.util.crypto.SecureEquals;
import com.torrotix.commons.util.crypto.SecureRandomHelper;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A salted one-way hash for passwords: PBKDF2 with HMAC-SHA256. The encoded form is
 * "{pbkdf2-sha256}iterations:salt:hash", salt and hash in Base64; the salt is fresh for every
 * value, so equal strings hash differently and only validate can tell them apart.
 */
public class Pbkdf2HashAlg extends AbstractCryptStringAlgorithm {

    public static final String ID = "pbkdf2-sha256";

    private static final String KDF = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 65536;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isDecodeSupported() {
        return false;
    }

    @Override
    public String decode(String s) throws GeneralSecurityException {
        throw new UnsupportedOperationException("It is not possible to reverse a secure hash");
    }

    @Override
    public String encode(String s) throws GeneralSecurityException {
        byte[] salt = new byte[SALT_BYTES];
        SecureRandomHelper.getSecureRandom().nextBytes(salt);
        byte[] hash = pbkdf2(s.toCharArray(), salt, ITERATIONS, HASH_BITS);

        return addPrefix(ITERATIONS + ":" + toBase64(salt) + ":" + toBase64(hash));
    }

    /**
     * Hashes plain with the salt and iteration count recorded in encoded and compares the hashes
     * in constant time.
     */
    @Override
    public boolean validate(String plain, String encoded) throws GeneralSecurityException {
        String[] parts = removePrefix(encoded).split(":");
        if (parts.length != 3) {
            throw new GeneralSecurityException("Malformed hash");
        }
        int iterations;
        try {
            iterations = Integer.parseInt(parts[0]);
        }
        catch (NumberFormatException e) {
            throw new GeneralSecurityException("Malformed hash", e);
        }
        byte[] salt = fromBase64(parts[1]);
        byte[] expected = fromBase64(parts[2]);

        return SecureEquals.secureEquals(expected,
                pbkdf2(plain.toCharArray(), salt, iterations, HASH_BITS));
    }

    /**
     * PBKDF2 with HMAC-SHA256 of the password; PbeAlg derives its keys with it too.
     */
    static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bits)
            throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bits);
        try {
            return SecretKeyFactory.getInstance(KDF).generateSecret(spec).getEncoded();
        }
        finally {
            spec.clearPassword();
        }
    }
}
