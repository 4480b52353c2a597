package com.torrotix.commons.util.crypto.algs;

import com.torrotix.commons.util.crypto.SecureRandomHelper;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Symmetric encryption with keys held by alias. It encrypts with the key of its current alias and
 * decrypts with whichever of its keys the encoded value names, so values encrypted under an older
 * key still decrypt. The encoded form is "{crypt1}alias:iv:ciphertext", the last two in Base64;
 * the IV is fresh for every value (empty for a transformation without one).
 */
public class Crypt1Alg extends AbstractCryptStringAlgorithm {

    public static final String ID = "crypt1";

    private final String keyAlias;
    private final String transformation;
    private final Map<String, SecretKey> keys = new HashMap<String, SecretKey>();

    /**
     * Aliases are matched ignoring case, as key stores do.
     *
     * @param keyAlias  the alias of the key that encrypts
     * @param transformation  the javax.crypto transformation, for example "AES/CBC/PKCS5Padding"
     * @param keys  every key that may decrypt, by alias
     */
    public Crypt1Alg(String keyAlias, String transformation, Map<String, SecretKey> keys) {
        this.keyAlias = normalize(keyAlias);
        this.transformation = transformation;
        for (Map.Entry<String, SecretKey> entry : keys.entrySet()) {
            this.keys.put(normalize(entry.getKey()), entry.getValue());
        }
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
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(keyAlias), SecureRandomHelper.getSecureRandom());
        byte[] encrypted = cipher.doFinal(toBytes(s));
        byte[] iv = cipher.getIV();
        if (iv == null) {
            iv = new byte[0];
        }

        return addPrefix(keyAlias + ":" + toBase64(iv) + ":" + toBase64(encrypted));
    }

    /**
     * Throws when the value was encrypted under an alias this algorithm has no key for, or does
     * not decrypt with that key.
     */
    @Override
    public String decode(String s) throws GeneralSecurityException {
        String body = removePrefix(s);
        // Base64 has no ':', so the last two separators end the alias.
        int ctSep = body.lastIndexOf(':');
        int ivSep = ctSep < 0 ? -1 : body.lastIndexOf(':', ctSep - 1);
        if (ivSep < 0) {
            throw new GeneralSecurityException("Malformed encrypted value");
        }
        String alias = body.substring(0, ivSep);
        byte[] iv = fromBase64(body.substring(ivSep + 1, ctSep));
        byte[] encrypted = fromBase64(body.substring(ctSep + 1));

        Cipher cipher = Cipher.getInstance(transformation);
        if (iv.length == 0) {
            cipher.init(Cipher.DECRYPT_MODE, getKey(alias));
        }
        else {
            cipher.init(Cipher.DECRYPT_MODE, getKey(alias), new IvParameterSpec(iv));
        }

        return fromBytes(cipher.doFinal(encrypted));
    }

    private SecretKey getKey(String alias) throws GeneralSecurityException {
        SecretKey key = keys.get(normalize(alias));
        if (key == null) {
            throw new GeneralSecurityException("No encryption key with alias " + alias);
        }
        return key;
    }

    private static String normalize(String alias) {
        return alias.toLowerCase(Locale.US);
    }
}
