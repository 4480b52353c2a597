package com.torrotix.commons.util.crypto.algs;

import com.torrotix.commons.util.crypto.SecureEquals;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

/**
 * The prefix handling, text conversions and validation shared by the algorithms.
 */
public abstract class AbstractCryptStringAlgorithm implements CryptStringAlgorithm {

    public String getPrefix() {
        return "{" + getId() + "}";
    }

    /**
     * Decodes encoded and compares the result with plain in constant time. One-way algorithms
     * override this.
     */
    public boolean validate(String plain, String encoded) throws GeneralSecurityException {
        return SecureEquals.secureEquals(plain, decode(encoded));
    }

    protected String addPrefix(String body) {
        return getPrefix() + body;
    }

    /**
     * Returns what follows this algorithm's prefix; throws when encoded does not start with it.
     */
    protected String removePrefix(String encoded) throws GeneralSecurityException {
        String prefix = getPrefix();
        if (encoded == null || !encoded.startsWith(prefix)) {
            throw new GeneralSecurityException("Value was not encoded by algorithm " + getId());
        }
        return encoded.substring(prefix.length());
    }

    protected static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    protected static String fromBytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    protected static String toBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Throws when s is not Base64.
     */
    protected static byte[] fromBase64(String s) throws GeneralSecurityException {
        try {
            return Base64.getDecoder().decode(s);
        }
        catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Malformed encoded value: " + e.getMessage(), e);
        }
    }
}
