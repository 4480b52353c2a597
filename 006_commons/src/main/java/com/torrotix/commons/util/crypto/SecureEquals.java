package com.torrotix.commons.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Comparisons of secrets whose time does not depend on where the values first differ, so a caller
 * cannot learn a secret by timing repeated guesses.
 */
public class SecureEquals {

    public static boolean secureEquals(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }

    /**
     * Compares the UTF-8 bytes of the two strings.
     */
    public static boolean secureEquals(String a, String b) {
        return secureEquals(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private SecureEquals() {
    }
}
