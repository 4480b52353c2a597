package com.torrotix.commons.util.crypto.algs;

import java.security.GeneralSecurityException;

/**
 * A way of turning a string into an encoded string that names the algorithm that made it: every
 * encoded string starts with the algorithm's prefix "{id}".
 */
public interface CryptStringAlgorithm {

    /**
     * The id in this algorithm's prefix; letters, digits, '-' and '_' only.
     */
    String getId();

    /**
     * Returns the encoded form of s, starting with this algorithm's prefix.
     */
    String encode(String s) throws GeneralSecurityException;

    /**
     * Returns the string that encode turned into s.
     */
    String decode(String s) throws GeneralSecurityException;

    /**
     * False for one-way algorithms (secure hashes), whose decode always throws.
     */
    boolean isDecodeSupported();

    /**
     * True when encoded is what this algorithm makes of plain.
     */
    boolean validate(String plain, String encoded) throws GeneralSecurityException;
}
