/*
 * Exercises CryptStringUtil's static API once registerKey has registered a Crypt1Alg holding a
 * fresh AES key and made it the default instance's algorithm. The tests cover the encrypt and
 * decrypt round trip, refusal of a value made under an unregistered key, plain text passing
 * through decrypt unchanged, salted password hashing, and decrypting a password-based encryption.
 * All tests share the static default instance, so the @BeforeClass setup has to run before any of
 * them.
 */
package com.torrotix.commons.util.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.util.crypto.algs.Crypt1Alg;

import java.security.GeneralSecurityException;
import java.util.Collections;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.BeforeClass;
import org.junit.Test;

public class CryptStringUtilTest {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Each call makes a new random 128-bit AES key, so the key used in
     * valueUnderUnknownKeyIsRefused never matches the registered one.
     */
    private static SecretKey newKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        return generator.generateKey();
    }

    @BeforeClass
    public static void registerKey() throws GeneralSecurityException {
        // The algorithm is registered in the static registry and also set as the default
        // instance's algorithm before any test encrypts.
        Crypt1Alg alg = new Crypt1Alg("Current", TRANSFORMATION, Collections.singletonMap("current", newKey()));
        CryptStringUtil.registerCryptStringAlgorithm(alg);
        CryptStringUtil.getDefaultInstance().setDefaultCryptAlg(alg);
    }

    @Test
    public void encryptThenDecrypt() throws GeneralSecurityException {
        String encrypted = CryptStringUtil.encrypt("secret value");

        assertTrue(CryptStringUtil.isEncrypted(encrypted));
        assertFalse(encrypted.contains("secret value"));
        // Two encryptions of the same text are expected to differ.
        assertNotEquals(encrypted, CryptStringUtil.encrypt("secret value"));
        assertEquals("secret value", CryptStringUtil.decrypt(encrypted));
    }

    @Test(expected = GeneralSecurityException.class)
    public void valueUnderUnknownKeyIsRefused() throws GeneralSecurityException {
        // This value is encoded by an algorithm that was never registered, with its own key, and
        // decrypt is expected to throw GeneralSecurityException.
        String foreign = new Crypt1Alg("other", TRANSFORMATION, Collections.singletonMap("other", newKey()))
            .encode("secret value");

        CryptStringUtil.decrypt(foreign);
    }

    @Test
    public void plainTextDecryptsToItself() throws GeneralSecurityException {
        assertFalse(CryptStringUtil.isEncrypted("plain"));
        assertEquals("plain", CryptStringUtil.decrypt("plain"));
    }

    @Test
    public void hashValidatesOnlyItsPassword() throws GeneralSecurityException {
        String hash = CryptStringUtil.hash("password1");

        // The two hashes of one password differ, yet each must validate that password and no
        // other.
        assertNotEquals(hash, CryptStringUtil.hash("password1"));
        assertTrue(CryptStringUtil.validate("password1", hash));
        assertFalse(CryptStringUtil.validate("password2", hash));
    }

    @Test
    public void passwordBasedEncryptionDecrypts() throws GeneralSecurityException {
        // This changes the shared default instance for the rest of the run, because the instance
        // is static.
        CryptStringUtil.getDefaultInstance().setPBEPassword("installation secret".toCharArray());
        String encrypted = CryptStringUtil.getDefaultInstance().encryptPBE("id|1700000000000");

        // The static decrypt is expected to recognise the password-based form without being told
        // which method produced it.
        assertEquals("id|1700000000000", CryptStringUtil.decrypt(encrypted));
    }
}
