package com.torrotix.commons.util.crypto;

import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;
import com.torrotix.commons.util.crypto.algs.PbeAlg;
import com.torrotix.commons.util.crypto.algs.Pbkdf2HashAlg;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encrypts, decrypts and hashes strings through registered algorithms. Every encoded string starts
 * with "{id}", the id of the algorithm that made it, so decrypt and validate find the algorithm
 * from the value itself.
 *
 * No key is built in: encrypt needs a default algorithm (setDefaultCryptAlg) and encryptPBE a
 * password (setPBEPassword), each given by the application from its own key store; until then
 * they throw GeneralSecurityException. Hashing needs no key.
 */
public class CryptStringUtil {

    /**
     * "{id}" followed by at least one character.
     */
    private static final Pattern ENCODED = Pattern.compile("^\\{([A-Za-z0-9_-]+)\\}.", Pattern.DOTALL);

    private static final Map<String, CryptStringAlgorithm> algorithms =
        new ConcurrentHashMap<String, CryptStringAlgorithm>();

    private static final CryptStringUtil defaultInstance = new CryptStringUtil();

    private volatile CryptStringAlgorithm defaultCryptAlg = null;
    private volatile CryptStringAlgorithm pbeAlg = null;
    private final CryptStringAlgorithm hashAlg = new Pbkdf2HashAlg();

    private CryptStringUtil() {
        registerCryptStringAlgorithm(hashAlg);
    }

    public static CryptStringUtil getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * Makes decrypt and validate handle values with this algorithm's id, replacing any algorithm
     * registered under the same id.
     */
    public static void registerCryptStringAlgorithm(CryptStringAlgorithm alg) {
        algorithms.put(alg.getId(), alg);
    }

    /**
     * The algorithm encrypt uses. It should also be registered, so that its values decrypt.
     */
    public void setDefaultCryptAlg(CryptStringAlgorithm alg) {
        defaultCryptAlg = alg;
    }

    /**
     * Sets the password that encryptPBE encrypts with, and registers it for decrypt.
     */
    public void setPBEPassword(char[] password) {
        CryptStringAlgorithm alg = new PbeAlg(password);
        registerCryptStringAlgorithm(alg);
        pbeAlg = alg;
    }

    /**
     * Encrypts with the password set by setPBEPassword; decrypt reverses it.
     */
    public String encryptPBE(String s) throws GeneralSecurityException {
        CryptStringAlgorithm alg = pbeAlg;
        if (alg == null) {
            throw new GeneralSecurityException("No password set for password-based encryption");
        }
        return alg.encode(s);
    }

    /**
     * Encrypts with the default algorithm; null stays null.
     */
    public static String encrypt(String s) throws GeneralSecurityException {
        if (s == null) {
            return null;
        }
        CryptStringAlgorithm alg = defaultInstance.defaultCryptAlg;
        if (alg == null) {
            throw new GeneralSecurityException("No default encryption algorithm set");
        }
        return alg.encode(s);
    }

    /**
     * Decrypts with the registered algorithm whose id the value starts with. A value without such
     * an id (plain text, or one made by an algorithm this process has not registered) is returned
     * unchanged, so a caller can tell that it was not decrypted; null stays null. Throws when the
     * algorithm cannot decrypt the value.
     */
    public static String decrypt(String s) throws GeneralSecurityException {
        CryptStringAlgorithm alg = getAlgorithm(s);
        if (alg == null) {
            return s;
        }
        return alg.decode(s);
    }

    /**
     * True when s has the encoded form "{id}...", whether or not an algorithm with that id is
     * registered here.
     */
    public static boolean isEncrypted(String s) {
        return s != null && ENCODED.matcher(s).find();
    }

    /**
     * A salted one-way hash of s, for validate.
     */
    public static String hash(String s) throws GeneralSecurityException {
        return defaultInstance.hashAlg.encode(s);
    }

    /**
     * True when encoded (a hash, or an encrypted value) was made from plain. False when either is
     * null or encoded is not in encoded form; throws when no algorithm with its id is registered.
     */
    public static boolean validate(String plain, String encoded) throws GeneralSecurityException {
        if (plain == null || !isEncrypted(encoded)) {
            return false;
        }
        CryptStringAlgorithm alg = getAlgorithm(encoded);
        if (alg == null) {
            throw new GeneralSecurityException("No algorithm registered for " + getId(encoded));
        }
        return alg.validate(plain, encoded);
    }

    private static CryptStringAlgorithm getAlgorithm(String s) {
        String id = getId(s);
        return id == null ? null : algorithms.get(id);
    }

    private static String getId(String s) {
        if (s == null) {
            return null;
        }
        Matcher m = ENCODED.matcher(s);
        return m.find() ? m.group(1) : null;
    }
}
