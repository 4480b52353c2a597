/*
 * Concatenates length characters from randomChar, which draws from one shared static Random.
 */
package com.torrotix.security.crypto;

import com.torrotix.commons.util.crypto.SecureRandomHelper;

import java.util.Random;

public class RandomPasswordGenerator {
    
    private static Random random = SecureRandomHelper.getSecureRandom();

    public static String randomPassword(int length) {
        String password = "";
        // A length of zero or less skips the loop and returns an empty string.
        for (int i = 0; i < length; i++) {
            password = password + randomChar();
        }
        return password;
    }

    private static char randomChar() {
        // draw until the value is a digit or an ASCII letter
        int c = random.nextInt(123);
        // Rejects 0–47, 58–64 and 91–96; 62 of the 123 values pass, so it takes about two draws
        // per character.
        while ((c < 48) 
                || (c >= 58 && c <= 64) 
                || (c >= 91 && c <= 96)) {
            c = random.nextInt(123);
        }
        return (char) c;
    }
}
