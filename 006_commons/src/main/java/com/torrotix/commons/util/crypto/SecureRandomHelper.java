package com.torrotix.commons.util.crypto;

import java.security.SecureRandom;

/**
 * One shared, self-seeded SecureRandom for the whole process.
 */
public class SecureRandomHelper {

    private static final SecureRandom secureRandom = new SecureRandom();

    public static SecureRandom getSecureRandom() {
        return secureRandom;
    }

    private SecureRandomHelper() {
    }
}
