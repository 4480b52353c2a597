package com.torrotix.vfs.common;

import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;

/**
 * A content digest: the algorithm name and the digest bytes. Its text form is
 * "algorithm:hex", e.g. "SHA-256:9f86d0...", which hashForString reads back.
 */
public final class Hash {

    private final String algorithm;
    private final byte[] bytes;

    public Hash(String algorithm, byte[] bytes) {
        if (algorithm == null || bytes == null) {
            throw new IllegalArgumentException("A hash needs an algorithm and bytes");
        }
        this.algorithm = algorithm;
        this.bytes = bytes.clone();
    }

    /**
     * Completes the digest (which resets it) and wraps the result.
     */
    public static Hash hashForMessageDigest(java.security.MessageDigest digest) {
        return new Hash(digest.getAlgorithm(), digest.digest());
    }

    /**
     * Reads the text form written by toString.
     * @throws IllegalArgumentException for text not of the form "algorithm:hex"
     */
    public static Hash hashForString(String text) {
        int colon = text == null ? -1 : text.lastIndexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("Not a hash: " + text);
        }
        String hex = text.substring(colon + 1);
        if (hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
            throw new IllegalArgumentException("Not a hash: " + text);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new Hash(text.substring(0, colon), bytes);
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Hash)) {
            return false;
        }
        Hash other = (Hash) o;
        return algorithm.equalsIgnoreCase(other.algorithm) && Arrays.equals(bytes, other.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return algorithm + ":" + Hex.encodeHexString(bytes);
    }
}
