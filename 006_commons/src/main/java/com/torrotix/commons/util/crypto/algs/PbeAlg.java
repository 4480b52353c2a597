/*
 * Encrypts and decrypts strings with a password. encode draws a fresh random salt, derives an AES
 * key from the password and that salt through Pbkdf2HashAlg.pbkdf2, encrypts with a random IV that
 * the cipher picks, and writes salt, IV and ciphertext after the prefix. decode reverses these
 * steps, rebuilding the key from the stored salt.
 */
package com.torrotix.commons.util.crypto.algs;

import com.torrotix.commons.util.crypto.SecureRandomHelper;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption: an AES-128 key derived from a password and a fresh salt with PBKDF2
 * (HMAC-SHA256, as in Pbkdf2HashAlg), then AES/CBC/PKCS5Padding with a fresh IV. The encoded
 * form is "{pbe}salt:iv:ciphertext", all three in Base64.
 */
public class PbeAlg extends AbstractCryptStringAlgorithm {

    public static final String ID = "pbe";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Changing ITERATIONS or KEY_BITS derives different keys, so values encoded before the change
     * no longer decode.
     */
    private static final int ITERATIONS = 65536;
    private static final int SALT_BYTES = 16;
    private static final int KEY_BITS = 128;

    private final char[] password;

    public PbeAlg(char[] password) {
        // The private copy keeps later changes to the caller's array from changing the key.
        this.password = password.clone();
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isDecodeSupported() {
        return true;
    }

    @Override
    public String encode(String s) throws GeneralSecurityException {
        byte[] salt = new byte[SALT_BYTES];
        SecureRandomHelper.getSecureRandom().nextBytes(salt);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the cipher makes one from the SecureRandom; getIV is read only after
        // init for that reason.
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(salt), SecureRandomHelper.getSecureRandom());
        byte[] encrypted = cipher.doFinal(toBytes(s));

        return addPrefix(toBase64(salt) + ":" + toBase64(cipher.getIV()) + ":" + toBase64(encrypted));
    }

    /**
     * Throws when the value does not decrypt with this password.
     */
    @Override
    public String decode(String s) throws GeneralSecurityException {
        String[] parts = removePrefix(s).split(":");
        // Base64 has no ':', so only a well-formed body splits into exactly three parts.
        if (parts.length != 3) {
            throw new GeneralSecurityException("Malformed encrypted value");
        }
        byte[] salt = fromBase64(parts[0]);
        byte[] iv = fromBase64(parts[1]);
        byte[] encrypted = fromBase64(parts[2]);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // A wrong password gives a wrong key, and doFinal then throws rather than returning
        // garbage.
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(salt), new IvParameterSpec(iv));

        return fromBytes(cipher.doFinal(encrypted));
    }

    private SecretKey deriveKey(byte[] salt) throws GeneralSecurityException {
        return new SecretKeySpec(Pbkdf2HashAlg.pbkdf2(password, salt, ITERATIONS, KEY_BITS), "AES");
    }
}
