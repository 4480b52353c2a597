/*
 * Uses a minimal salted SHA-256 subclass to check that AbstractHashAlgorithm's random salts have
 * the requested byte length and that decoding a hash is refused. Each test sets a SecureRandom on
 * the algorithm before anything salts.
 */
package com.torrotix.commons.util.crypto.algs.hash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.junit.Test;

public class AbstractHashAlgorithmTest {

    /**
     * A salted SHA-256: "{sha256-test}" + Base64(salt) + ":" + Base64(hash).
     */
    private static class Sha256Alg extends AbstractHashAlgorithm {
        @Override
        public String getId() {
            return "sha256-test";
        }

        @Override
        public String encode(String s) throws GeneralSecurityException {
            // The salt is fed to the digest before the password bytes and is stored next to the
            // hash in the encoded text.
            byte[] salt = randomSalt(SALT_256_bit);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return addPrefix(toBase64(salt) + ":" + toBase64(digest.digest(toBytes(s))));
        }
    }

    @Test
    public void saltHasRequestedLength() throws GeneralSecurityException {
        Sha256Alg alg = new Sha256Alg();
        alg.setSecureRandom(new SecureRandom());

        // SALT_256_bit is expected to give 32 bytes and SALT_160_bit 20, which is the bit count
        // divided by 8.
        assertEquals(32, alg.randomSalt(AbstractHashAlgorithm.SALT_256_bit).length);
        assertEquals(20, alg.randomSalt(AbstractHashAlgorithm.SALT_160_bit).length);
    }

    @Test
    public void refusesToDecode() throws GeneralSecurityException {
        Sha256Alg alg = new Sha256Alg();
        alg.setSecureRandom(new SecureRandom());
        String hash = alg.encode("password");

        // The algorithm must report that it cannot decode, and decode must throw
        // UnsupportedOperationException.
        assertFalse(alg.isDecodeSupported());
        try {
            alg.decode(hash);
            fail("a hash was decoded");
        }
        catch (UnsupportedOperationException expected) {
        }
    }
}
