/*
 * Base for one-way string hash algorithms. It reports decoding as unsupported, makes decode and
 * usesAlg throw UnsupportedOperationException, and builds random salts from the SecureRandom given
 * through setSecureRandom, which must be set before randomSalt runs.
 */
package com.torrotix.commons.util.crypto.algs.hash;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.crypto.algs.AbstractCryptStringAlgorithm;
import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

@BridgeMethodsAdded
public abstract class AbstractHashAlgorithm 
    extends AbstractCryptStringAlgorithm 
    implements CryptStringAlgorithm {
    
    protected static int SALT_128_bit = 16;
    protected static int SALT_160_bit = 20;
    /**
     * Salt sizes are byte counts: 16 times 2 gives 32 bytes for 256 bits, and doubling again gives
     * 64 bytes for 512 bits.
     */
    protected static int SALT_256_bit = SALT_128_bit * 2;
    protected static int SALT_512_bit = SALT_256_bit * 2;
    
    private SecureRandom secureRandom = null;
    
    public final boolean isDecodeSupported() {
        return false;
    }
    
    public final String decode(String s) throws GeneralSecurityException {
        throw new UnsupportedOperationException(
            "It is not possible to reverse a secure hash");
    }

    public boolean usesAlg(String e) {
        throw new UnsupportedOperationException(
            "It is not possible to determine if a secure hash uses a given algorithm");
    }
    
    /**
     * Fills a new array of bytesLen bytes through getSecureRandom, so a subclass that overrides
     * the getter changes the source of the salt.
     */
    protected byte[] randomSalt(int bytesLen) {
        SecureRandom sr = getSecureRandom();

        byte[] salt = new byte[bytesLen];
        sr.nextBytes(salt);

        return(salt);
    }
    
    public SecureRandom getSecureRandom() {
        return secureRandom;
    }
    
    public void setSecureRandom(SecureRandom s) {
        secureRandom = s;
    }
}
